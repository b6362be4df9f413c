/*
 * Handles broadcasts by matching the intent's action string in onReceive. The avatar action
 * downloads the signed-in user's large avatar through Volley when no cached or local copy exists.
 * The delete action starts a background cleanup of cached files, and a static flag skips new
 * cleanups while one is marked running. Connectivity, restart and register-callback actions are
 * passed to other helpers. Any other action is treated as a push message and posts a notification;
 * tapping it broadcasts the click action back to onReceive, which opens the supervise, main or
 * splash screen.
 */
package com.qualatec.android.xdoolii.umeng;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonBig;
import com.qualatec.android.xdoolii.ui.SplashActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.SuperviseActivity;
import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.utils.ActivityUtils;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.message.PushAgent;

public final class DefaultPushDataReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "DefaultPushDataReceiver";
	
	/**
	 * Static, so it is shared by every receiver instance. It is set in onPreExecute and cleared in
	 * onPostExecute, and checkSpace returns at once while it is true.
	 */
	private static boolean mChecking = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Utils.logh(LOG_TAG, "default receiver has get message.");
		String action = intent.getAction();
		Utils.logh(LOG_TAG, "action: " + action);

		if ("tuanduibao.action.avatar.DOWNLOAD_USER_AVATAR".equals(action)) {
			GlobalData gd = MainApp.getInstance().getGlobalData();
			final ImageDataPersonBig avatar = new ImageDataPersonBig(context,
					gd.getUserData().getID(), gd.getUserData().getIMG());
			// The network fetch starts only when neither the cache nor local storage has the
			// image.
			Drawable dwb = avatar.getImageCacheOrLocal();
			if (dwb == null) {
				avatar.getImageContainerByListener(new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Utils.logh(LOG_TAG, "onErrorResponse !!!"
								+ avatar.getImageName());
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer img, boolean arg1) {
						Bitmap bmp = img.getBitmap();
						Utils.logh(LOG_TAG, "onResponse !!!"
								+ avatar.getImageName() + " bitmap: " + bmp);
						// Volley's ImageLoader can call onResponse first with a null bitmap while
						// the request is still pending, so only a real bitmap is saved.
						if (bmp != null) {
							avatar.saveBitmapSync(bmp);
						}
					}

				});
			} else {
				Utils.logh(LOG_TAG, "avatar has exists !!!");
			}
		} else if ("tuanduibao.action.local.DELETE_DOWNLOAD".equals(action)) {
			// Defaults to false when the extra is absent; true makes checkSpace pass the smaller
			// size thresholds.
			boolean force = intent.getBooleanExtra(
					"tdb_delete_doload_force", false);
			checkSpace(context, force);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Utils.ConnectionCheck(context);
		} else if ("tuanduibao.action.app.RSTART_FORCE_CLOSE".equals(action)) {
			context.startActivity(new Intent(context, SplashActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if ("tuanduibao.action.umeng.REGISTER_CALLBACK".equals(action)) {

			PushAgent mPushAgent = PushAgent.getInstance(context);

			UmengServiceProxy.addTagAndAlias(context, mPushAgent);
		} else if (UmengPushConst.ACTION_PUSH_NOTIFICATION_CLICK
				.equals(action)) {

			Utils.logh(
					LOG_TAG,
					"dispatcher:isstartFromPush? "
							+ intent.getBooleanExtra(
									UmengPushConst.FLAG_STARTED_FROM_PUSH,
									false));
			// The PushData serialized by getAssociatedIntent when the notification was built.
			PushData pd = (PushData) intent
					.getSerializableExtra(UmengPushConst.EXTRA_PUSHDATA);

			// Event-task messages go to SuperviseActivity only when that screen is in front.
			// Otherwise a running TuanDuiBaoActivity receives the intent, and if it isn't running
			// the app starts from SplashActivity.
			if (pd.getType() == PushData.MessageType.TYPE_EVENTTASK
					&& ActivityUtils.isActivityFront(context,
							SuperviseActivity.class)) {
				Utils.logh(LOG_TAG, "TYPE_EVENTTASK >>>> ");
				// The received intent is reused, so the target activity gets the same pushdata and
				// started-from-push extras.
				intent.setClass(context, SuperviseActivity.class);
			} else if (ActivityUtils.isSingleTaskAtivityRunning(context,
					TuanDuiBaoActivity.class)) {
				intent.setClass(context, TuanDuiBaoActivity.class);
			} else {
				intent.setClass(context, SplashActivity.class);
			}
			// A receiver's context is not an activity, so starting one from it needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Utils.logh(
					LOG_TAG,
					"running: "
							+ ActivityUtils.isSingleTaskAtivityRunning(context,
									TuanDuiBaoActivity.class) + " front: "
							+ ActivityUtils.isActivityFront(context,
									TuanDuiBaoActivity.class));
			PushData pd = (PushData) intent
					.getSerializableExtra(UmengPushConst.EXTRA_PUSHDATA);
			NotificationManager mNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// typeid serves as both the PendingIntent request code and the notification id, so a
			// new message of the same type replaces the one already shown. Comment messages take
			// the praise type's value, so comments and praises share one notification slot.
			int typeid = pd.getType().getTypeValue();
			if (pd.getType() == PushData.MessageType.TYPE_COMMENT) {
				typeid = PushData.MessageType.TYPE_PARISE.getTypeValue();
			}

			// With the same request code, FLAG_UPDATE_CURRENT swaps in the newest PushData extras,
			// so a tap opens the latest message of that slot.
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(context, typeid, getAssociatedIntent(context,
							pd), PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);

			// This uri is only logged; setSound below builds the same raw resource uri again.
			Uri uri = Uri.parse("android.resource://" + context.getPackageName()
					+ "/" + R.raw.chime);

			Utils.logh(LOG_TAG, "nofity " + uri);

			builder.setSmallIcon(R.drawable.notification_icon)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.ic_launcher))
					.setContentTitle(pd.getTitle())
					.setContentText(
							Utils.getTransferContent(context, pd.getContent()))
					.setTicker(pd.getTitle())
					.setSound(
							Uri.parse("android.resource://"
									+ context.getPackageName() + "/"
									+ R.raw.chime)).setAutoCancel(true)
					.setContentIntent(pendingIntent);
			// Auto-cancel removes the notification once it is tapped.
			mNM.notify(typeid, builder.build());
		}

	}

	/**
	 * Called only with the delete action. The force flag picks the smaller thresholds.
	 */
	private void checkSpace(final Context context, final boolean force) {
		if (mChecking) {
			return;
		}
		new AsyncTask<Object, Object, Object>() {

			private static final int MB = 1024 * 1024;
			
			@Override
			protected void onPreExecute() {
				mChecking = true;
				Log.d(LOG_TAG, "checkSpace onPreExecute ...");
				super.onPreExecute();
			}
			@Override
			protected Object doInBackground(Object... params) {
				Log.d(LOG_TAG, "checkSpace doInBackground ...");

				String extDir = FileUtils.externalFilesDir(context);
				// When no external files directory exists, nothing is deleted and the result is 0.
				if (extDir == null) {
					Log.w(LOG_TAG, "checkSpace externalFilesDir() : null");
					return 0;
				}
				int total = 0;

				// A deleted APK adds exactly one to the total, whatever it contains.
				if (FileUtils.deleteApkFile(context)) {
					total++;
				}
				Utils.logh(LOG_TAG, "xxx delete avatar: " + (total > 0 ? " true " : " false"));
				// MB is 1048576, so the first three cleanups get 41943040 bytes normally and
				// 10485760 bytes when forced.
				int filesize = 40 * MB;
				if (force) {
					filesize = 10 * MB;
				}
				int numsDelete = 0;
				numsDelete = FileUtils.deleteAvatarFiles(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete avatar: " + numsDelete);
				total += numsDelete;

				numsDelete = FileUtils.deleteSendImgFile(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete send: " + numsDelete);
				total += numsDelete;

				numsDelete = FileUtils.deleteCircleImgFile(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete circle: " + numsDelete);
				total += numsDelete;
				// The supervise, prize and voice cleanups use 20 MB normally and 5 MB when forced.
				filesize = 20 * MB;
				if (force) {
					filesize = 5 * MB;
				}
				numsDelete= FileUtils.deleteSuperviseImgFile(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete supervise: " + numsDelete);
				total += numsDelete;
				
				numsDelete = FileUtils.deletePrizeImgFile(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete prize: " + numsDelete);
				total += numsDelete;
				
				numsDelete = FileUtils.deleteTransferVoiceFile(context, filesize);
				Utils.logh(LOG_TAG, "xxx delete transferVoice: " + numsDelete);
				total += numsDelete;
				
				// The APK count (0 or 1) plus each helper's count; for example, 1 + 3 + 0 + 2 + 0
				// + 0 + 1 gives 7, which is logged in onPostExecute.
				return total;
			}

			@Override
			protected void onPostExecute(Object result) {
				Log.d(LOG_TAG, "checkSpace onPostExecute ... delete: " + result);
				super.onPostExecute(result);
				mChecking = false;
			}
			
		}.execute(null, null, null);
		
	}

	/**
	 * Cancels the notification whose id is the type's value, the same id onReceive posts under;
	 * comment messages are posted under the praise type's value.
	 */
	public static void clearNotification(final Context context,
			PushData.MessageType mt) {
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(mt.getTypeValue());
	}

	public static void clearAllNofitycation(Context context) {
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancelAll();
	}

	/**
	 * The intent names an action but no component. Its boolean flag and serialized PushData are
	 * what onReceive's click branch reads back.
	 */
	private Intent getAssociatedIntent(Context context, PushData pd) {
		Intent it = new Intent(UmengPushConst.ACTION_PUSH_NOTIFICATION_CLICK);
		it.putExtra(UmengPushConst.FLAG_STARTED_FROM_PUSH, true);
		it.putExtra(UmengPushConst.EXTRA_PUSHDATA, pd);
		return it;
	}
}
