/*
 * Tags are the prefix plus company id and the prefix plus department id, and the alias is the
 * prefix plus user id. All three are read from global user data at call time, so the user must be
 * loaded first. addTagAndAlias skips uploading when the device is registered and its tags already
 * match, and DefaultPushDataReceiver also calls it on its register-callback action.
 * stopPushService clears notifications and local member data, resets tags, removes the alias and
 * then disables the agent.
 */
package com.qualatec.android.xdoolii.umeng;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.List;

/**
 * Starts and stops the Umeng push service and keeps its tags and alias.
 */
public final class UmengServiceProxy {

	private static final String LOG_TAG = "UmengServiceProxy";

	private UmengServiceProxy() {

	}

	/**
	 * Only logs, and only when LOG_H is on; any exception from the tag query is printed and
	 * ignored.
	 */
	private static void tagList(PushAgent mPushAgent) {
		if (Utils.LOG_H) {
			try {
				List<String> tags = mPushAgent.getTagManager().list();
				Utils.logh(LOG_TAG, "tagList : " + tags + " "
						+ (tags == null ? "" : tags.size() + " isEmpty " + tags.get(0).isEmpty()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void startPushService(Context context) {
		final PushAgent mPushAgent = MainApp.getInstance().getPushAgent();
		mPushAgent.onAppStart();
		String pkgName = context.getApplicationContext().getPackageName();
		String info = String.format(
				"enabled:%s  isRegistered:%s 2:%s DeviceToken:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered(),
				UmengRegistrar.isRegistered(context),
				mPushAgent.getRegistrationId());
		Utils.logh(LOG_TAG, "应用包名：" + pkgName + "\n" + info);

		if (mPushAgent.isEnabled()) {
			addTagAndAlias(context, mPushAgent);
		} else {
			Utils.logh(
					LOG_TAG,
					" user id: "
							+ MainApp.getInstance().getGlobalData()
									.getUserData().getID());
			// The Handler posts to the current thread's looper, so enable runs later, after
			// setPushIntentServiceClass below has already run.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mPushAgent.enable(MainApp.mRegisterCallback);
				}
			});
		}
		Utils.logh(LOG_TAG, "class: " + mPushAgent.getPushIntentServiceClass());
		mPushAgent.setPushIntentServiceClass(CustomPushIntentService.class);
	}

	/**
	 * Returns true only when the first stored tag is non-empty and both computed tags are present.
	 * A non-empty list missing either tag is reset on the push service; a null or empty list
	 * returns false without a reset. For example, company 12 and department 34 need the prefix
	 * plus "12" and the prefix plus "34".
	 */
	private static boolean isTagFit(PushAgent mPushAgent) {
		try {
			List<String> tags = mPushAgent.getTagManager().list();
			tagList(mPushAgent);
			if (tags != null && tags.size() > 0
					&& !tags.get(0).isEmpty()) {
				String[] tag = getPushTag();
				if (tags.contains(tag[0]) && tags.contains(tag[1])) {
					Utils.logh(LOG_TAG, "------ also fit requirement return ");
					return true;
				} else {
					Utils.logw(LOG_TAG, "------ but unfit requirement " + tag[0] + " " + tag[1]);
					mPushAgent.getTagManager().reset();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void addTagAndAlias(final Context context,
			final PushAgent pushAgent) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				boolean isRegistered = UmengRegistrar.isRegistered(context);
				boolean isTagFit = isTagFit(pushAgent);
				// When either check fails, both tags and the alias are uploaded again, off the
				// main thread.
				if (isRegistered && isTagFit) {
					Utils.logh(LOG_TAG,
							"addTagAndAlias UmengRegistrar.isRegistered(context) && isTagFit(pushAgent) return");
					return null;
				}
				try {
					pushAgent.getTagManager().add(getPushTag());

					String alias = getPushAlias();

					pushAgent.addAlias(alias,
							UmengPushConst.UPLOAD_ALIAS_TDB);

					Utils.logh(
							LOG_TAG,
							"addTagAndAlias tag and alias upload completed. current alias:"
									+ alias);

					tagList(pushAgent);
				} catch (Exception e) {
					Utils.logw(LOG_TAG,
							"addTagAndAlias FATAL ERROR: fail to add push tag and/or alias."
									+ e.getMessage());
					e.printStackTrace();

				}
				return null;
			}

		}.execute();
	}

	public static void stopPushService(final Context context) {
		final PushAgent mPushAgent = MainApp.getInstance().getPushAgent();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Local cleanup comes first and does not depend on the tag calls.
				DefaultPushDataReceiver.clearAllNofitycation(context);
				FileUtils.deleteDepartMemeberData(context);
				DepartMember.getInstance().clearReceiverData();
				try {
					Utils.logh(LOG_TAG, "xxx do delete tag.");
					mPushAgent.getTagManager().reset();
					Utils.logh(LOG_TAG, "xxx do removed alias.");
					// The alias is rebuilt from the current user id, so this must run before user
					// data is cleared.
					mPushAgent.removeAlias(getPushAlias(),
							UmengPushConst.UPLOAD_ALIAS_TDB);
					tagList(mPushAgent);
				} catch (Exception e) {
					Utils.logw(LOG_TAG, "xxx fail to remove tag and alias .");
					e.printStackTrace();
				}
				// Runs even when resetting tags or removing the alias throws.
				mPushAgent.disable(MainApp.mUnregisterCallback);
				return null;
			}

		}.execute();
	}

	private static String[] getPushTag() {
		int companyId = MainApp.getInstance().getGlobalData().getUserData()
				.getCID();
		int departId = MainApp.getInstance().getGlobalData().getUserData()
				.getDepartmentId();
		String[] tag = new String[] {
				UmengPushConst.UPLOAD_TAG_PREFIX + companyId,
				UmengPushConst.UPLOAD_TAG_PREFIX + departId };
		Utils.logh(LOG_TAG, "getPushTag companyId: " + companyId
				+ " departmentId: " + departId);
		return tag;
	}

	private static String getPushAlias() {
		int operatorId = MainApp.getInstance().getGlobalData().getUserData()
				.getID();
		Utils.logh(LOG_TAG, "getPushAlias operatorId: " + operatorId);
		return UmengPushConst.UPLOAD_ALIAS_PREFIX + operatorId;

	}
}
