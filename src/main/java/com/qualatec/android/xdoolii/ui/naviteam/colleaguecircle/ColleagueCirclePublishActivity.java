/*
 * Lets the user compose a colleague-circle post of text plus up to four pictures and publish it,
 * returning the created post to the caller. The selected pictures live in the static UploadBitmap
 * store, which the grid adapter reads for its counts. update() prepares newly selected pictures on
 * a background thread and posts MSG_UPDATE_PIC_ADAPTER to the main-thread handler to refresh the
 * grid. The picker, camera and preview screens report back through onActivityResult, which calls
 * update() again. onDestroy and a successful publish both clear the shared selection.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.ImeResizeLayout;

import com.qualatec.android.thirdlib.uploadpic.BitmapCache;
import com.qualatec.android.thirdlib.uploadpic.ImageSelectActivity;
import com.qualatec.android.thirdlib.uploadpic.PhotoActivity;
import com.qualatec.android.thirdlib.uploadpic.UploadBitmap;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.circle.PublishCircleRequest;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ColleagueCirclePublishActivity extends ParentActivity implements View.OnClickListener, FacePagerAdapter.OnFaceItemClickListener {
	private String TAG = ColleagueCirclePublishActivity.class.getSimpleName();
    
	/**
	 * Handler code for refreshing the picture grid; code 1 is used separately for keyboard resize
	 * events.
	 */
	private static final int MSG_UPDATE_PIC_ADAPTER = 2;

	private TextView confirmPublish;
	private EditText contentEt;
	private SelectedPicGridAdapter selectedPicAdapter;
	private ImeResizeLayout mImeResizeLayout;
	private RelativeLayout faceViewPagerLayout;
    /**
     * Key under which a successful publish returns the server's CircleInfoData to the caller's
     * onActivityResult.
     */
    public static final String BUNDLE_KEY_RESULT_CIRCLE_DATA = "result_circle_data";

	/**
	 * Starts for a result, so the caller receives RESULT_OK and BUNDLE_KEY_RESULT_CIRCLE_DATA only
	 * after a successful publish.
	 */
	public static void startCirclePublishForResult(Activity context) {
		Intent intent = new Intent(context, ColleagueCirclePublishActivity.class);
		context.startActivityForResult(intent, Const.REQUST_CODE_COLLEAGUE_CIRCLE_PUBLISH);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may cause this activity to be recreated, so the target path is kept to
		// survive until the capture result arrives.
		outState.putString("photoPath", photoPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before the views are built, so a pending camera result still finds the file
			// it asked for.
			photoPath = savedInstanceState.getString("photoPath", "");
		}
		setContentView(R.layout.activity_colleague_circle_publish);
		getAndSetViews();
	}

	@Override
	public void onBackButtonClick(View v) {
		if (hasContentAdded()) {
			showExitDialog();
		} else
			super.onBackButtonClick(v);
	}

	/**
	 * The form counts as changed when the text helper returns a non-null string or at least one
	 * picture is selected; both back paths use this to ask before discarding.
	 */
	private boolean hasContentAdded() {
		return Utils.getEditTextString(contentEt) != null || UploadBitmap.getSelectUploadCount() > 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExitDialogShow = false;
		// Returning true after showing the dialog stops the system from also finishing the
		// activity on the back key.
		if (KeyEvent.KEYCODE_BACK == keyCode && hasContentAdded()) {
			showExitDialog();
			isExitDialogShow = true;
		} else
			isExitDialogShow = super.onKeyDown(keyCode, event);
		return isExitDialogShow;
	}

	private void showExitDialog() {
		// Cancel only closes the dialog; confirming finishes without saving, and onDestroy then
		// clears the picture selection.
		new AlertDialog.Builder(this).setTitle(R.string.str_member_title_colleague_circle).setMessage(R.string.str_dialog_exit_no_save)
				.setNegativeButton(R.string.str_cancel, null).setPositiveButton(R.string.str_dialog_exit_btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ColleagueCirclePublishActivity.this.finishWithAnim();
					}
				}).show();
	}

	private void getAndSetViews() {
		mImeResizeLayout = (ImeResizeLayout) findViewById(R.id.circle_publish_resize_layout);
		// Resize events are forwarded as message code 1 so that the face-panel toggling in
		// handleMessage runs on the handler's thread.
		mImeResizeLayout.setOnResizeListener(new ImeResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int status) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = status;
				handler.sendMessage(msg);
			}
		});

		confirmPublish = (TextView) findViewById(R.id.circle_publish_send);
		contentEt = (EditText) findViewById(R.id.circle_publish_content_input);
		// The watcher gets the counter view and the maximum length from resources, so the limit is
		// changed in the resources.
		contentEt.addTextChangedListener(new ContentTextWatcher(this, contentEt, (TextView) findViewById(R.id.circle_publish_content_num),
				getResources().getInteger(R.integer.circle_content_max_len)));
        
		GridView picGridview = (GridView) findViewById(R.id.circle_publish_pic_gridview);
		selectedPicAdapter = new SelectedPicGridAdapter(this);
		// Synchronises the grid with any pictures already in UploadBitmap before the adapter is
		// attached.
		selectedPicAdapter.update();
		picGridview.setAdapter(selectedPicAdapter);
		picGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell whose index equals the created count is the add tile and opens the
				// picker; any other cell opens the preview at that index, where the picture can be
				// deleted.
				if (position == UploadBitmap.getCreatedCount()) {
					Intent intentA = new Intent(ColleagueCirclePublishActivity.this, ImageSelectActivity.class);
					startActivityForResult(intentA, Const.REQUST_CODE_SELECT_PHOTO);
				} else {
					Intent intent = new Intent(ColleagueCirclePublishActivity.this, PhotoActivity.class);
					intent.putExtra("click_pos", position);
					startActivityForResult(intent, Const.REQUST_CODE_VIEW_SELECT_PHOTO);
				}
			}
		});
        
		faceViewPagerLayout = (RelativeLayout) findViewById(R.id.circle_publish_face_layout);
		initFaceLayoutViews((ViewPager) findViewById(R.id.circle_publish_face_view_pager), (LinearLayout) findViewById(R.id.circle_publish_face_index_container));

		setOnClickListenerWrap(this, new int[] { R.id.circle_publish_send, R.id.circle_publish_input_face});
	}

	/**
	 * Created with the activity, so its callbacks run on the main thread; background work posts
	 * here rather than touching views directly.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// The background task posts it here so notifyDataSetChanged runs on the main thread.
			case MSG_UPDATE_PIC_ADAPTER:
				if (selectedPicAdapter != null)
					selectedPicAdapter.notifyDataSetChanged();
				break;

			case 1:
				// arg1 == 1: the layout grew, i.e. the soft keyboard was hidden
				if (msg.arg1 == 1) {
					Utils.logh(TAG, "BIGGER : " + mImeResizeLayout.getStatus());
					// Growth shows the face panel and hides the keyboard only when the layout's
					// status flag is set; the flag is set back to true after every event.
					if (mImeResizeLayout.getStatus()) {
						Utils.setVisible(faceViewPagerLayout);
						hideSoftInput(getCurrentFocus().getWindowToken());
					}
				} else {
					Utils.logh(TAG, "SMALLER : " + mImeResizeLayout.getStatus());
					Utils.setGone(faceViewPagerLayout);
				}
				mImeResizeLayout.setStatus(true);
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Path of the file the camera is asked to write; set in capturePhoto, saved across recreation,
	 * and read when the capture result comes back.
	 */
	private String photoPath = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + data);
		switch (requestCode) {
		// camera capture
		case Const.REQUST_CODE_GET_CAMERA_PICTURE:
			// A capture is accepted only while fewer than four pictures are selected and the
			// camera returned RESULT_OK; update() then prepares the new file.
			if (UploadBitmap.getSelectUploadCount() < 4) {
				if (resultCode == Activity.RESULT_OK) {
					Utils.logh(TAG, " xxx REQUST_CODE_GET_PICTURE photoPath: " + photoPath);
					UploadBitmap.addSelectDirectory(photoPath);
					selectedPicAdapter.update();
				}
			}
			break;

		// image selection
		case Const.REQUST_CODE_SELECT_PHOTO:
			// The picker asks for a camera capture with RESULT_TAKE_PHOTO, or reports finished
			// choices with RESULT_TAKE_PHOTO_FINISH.
			if (resultCode == Const.RESULT_TAKE_PHOTO) {
				capturePhoto();
				Utils.logh(TAG, " xxx REQUST_CODE_PHOTO photoPath: " + photoPath);
			} else if (resultCode == Const.RESULT_TAKE_PHOTO_FINISH) {
				selectedPicAdapter.update();
				Utils.logh(TAG, " xxx REQUST_CODE_PHOTO finish !!! ");
			}
			break;

		// photo preview
		case Const.REQUST_CODE_VIEW_SELECT_PHOTO:
			// Only a deletion in the preview changes the selection, so only RESULT_DELETED
			// triggers a refresh.
			if (resultCode == PhotoActivity.RESULT_DELETED) {
				selectedPicAdapter.update();
				Utils.logh(TAG, " xxx REQUST_CODE_VIEW_TRANSACT_PHOTO !!!  do delete ");
			} else {
				Utils.logh(TAG, " xxx REQUST_CODE_VIEW_TRANSACT_PHOTO !!! " + resultCode);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void capturePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name is the literal IMG followed by date and time to the second, so two captures
		// within the same second get the same file name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
		Date fileDate = new Date(System.currentTimeMillis());
		File filePhoto = new File(Environment.getExternalStorageDirectory(), dateFormat.format(fileDate) + ".jpg");
		photoPath = filePhoto.getPath();
		// Passing the file Uri as EXTRA_OUTPUT makes the camera write the full image there, which
		// is why the result intent is not read.
		Uri uri = Uri.fromFile(filePhoto);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, Const.REQUST_CODE_GET_CAMERA_PICTURE);
	}

	/**
	 * Shows the prepared pictures followed by one add tile, capped at MAX_SIZE cells in total.
	 */
	private class SelectedPicGridAdapter extends BaseAdapter {
		private final int MAX_SIZE;
		private LayoutInflater inflater;
		private BitmapCache bitmapCache = new BitmapCache();
		/**
		 * Bitmaps arrive asynchronously; one is applied only if the view's tag still equals the
		 * requested path, because a recycled cell may already show another picture.
		 */
		BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					} else {
						Log.e(TAG, "callback, bmp not match");
					}
				} else {
					Log.e(TAG, "callback, bmp null");
				}
			}
		};

		public SelectedPicGridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			MAX_SIZE = 4;
		}

		/**
		 * With nothing selected, it only refreshes the grid. Otherwise a task shows a wait dialog
		 * and prepares, in turn, the item at the current created count. Each success refreshes the
		 * grid so pictures appear one by one. Failures are counted and reported in a toast after
		 * the dialog closes.
		 */
		protected void update() {
			if (UploadBitmap.getSelectUploadCount() < 1) {
				handler.sendEmptyMessage(MSG_UPDATE_PIC_ADAPTER);
			} else {
				new AsyncTask<Object, Object, Integer>() {

					@Override
					protected void onPreExecute() {
						WaitDialog.getInstance(ColleagueCirclePublishActivity.this).showWaitDialog();
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(Integer invalid) {
						super.onPostExecute(invalid);
						WaitDialog.getInstance(ColleagueCirclePublishActivity.this).dismissWaitDialog();
						if (invalid > 0) {
							toastShort(ColleagueCirclePublishActivity.this.getString(R.string.str_trans_invalid_image, invalid));
						}
					}

					@Override
					protected Integer doInBackground(Object... params) {
						int invalid = 0;
						while (true) {
							Utils.logh(TAG, "---- max: " + UploadBitmap.getCreatedCount() + " drr: " + UploadBitmap.getSelectUploadCount());
							// Preparation is complete once the created count catches up with the
							// selected count.
							if (UploadBitmap.getCreatedCount() >= UploadBitmap.getSelectUploadCount()) {
								handler.sendEmptyMessage(MSG_UPDATE_PIC_ADAPTER);
								break;
							}
							if (UploadBitmap.saveTmpSelectFile(UploadBitmap.getCreatedCount())) {
								handler.sendEmptyMessage(MSG_UPDATE_PIC_ADAPTER);
							} else {
								invalid++;
							}
						}
						return invalid;
					}
				}.execute(null, null, null);
			}
		}

		@Override
		public int getCount() {
			int count = UploadBitmap.getCreatedCount();
			// For example, two prepared pictures give three cells (two pictures and the add tile),
			// while four give four cells and no add tile.
			return count >= MAX_SIZE ? MAX_SIZE : count + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The add tile gets a tag that no path equals, so a late bitmap callback for a
			// recycled view is rejected.
			if (position == UploadBitmap.getCreatedCount()) {
				holder.image.setTag("addImage");
				if (position == MAX_SIZE) {
					Utils.setGone(holder.image);
				} else {
					Utils.setVisible(holder.image);
					holder.image.setImageResource(R.drawable.icon_addpic_unfocused);
				}

			} else {
				// The tag is set before loading, so the callback can check that the view still
				// belongs to this path.
				String tmpPath = UploadBitmap.getUploadBitmapItem(position).getTmpImageDir();
				if (tmpPath != null) {
					holder.image.setTag(tmpPath);
					bitmapCache.displayBmp(holder.image, null, tmpPath, callback);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
		}
	}

	/**
	 * Supplies the encoded picture streams that are sent with the post.
	 */
	private List<ByteArrayOutputStream> getBitmapByteStream() {
		return UploadBitmap.getBitmapByteStream();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_publish_send:
			onPublishClick();
			break;

		case R.id.circle_publish_input_face:
			onFaceBtnClick();
			break;
		}
	}

	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_UP_IN;
	}

	private void onPublishClick() {
		// Disabled to block a second submit while one is running; it is re-enabled when validation
		// fails or the server does not report success.
		confirmPublish.setEnabled(false);
		if (checkPublish()) {
			WaitDialog.getInstance(this).showWaitDialog();
			new AsyncTask<Object, Object, Integer>() {
				// These initialisers run on the main thread when the task object is created,
				// before execute; only connectUrl runs in the background.
				final String content = (Utils.getEditTextString(contentEt) == null) ? "" : Utils.getEditTextString(contentEt);
				PublishCircleRequest request = new PublishCircleRequest(ColleagueCirclePublishActivity.this, content, getBitmapByteStream());

				@Override
				protected Integer doInBackground(Object... params) {
					return request.connectUrl();
				}

				@Override
				protected void onPostExecute(Integer ret) {
					super.onPostExecute(ret);
					WaitDialog.getInstance(ColleagueCirclePublishActivity.this).dismissWaitDialog();
					// A return value of 1 means success: the selection is cleared, the picture
					// count is filled in from the returned image array, the typed text is set, and
					// the post is handed back to the caller.
					if (1 == ret) {
						MobclickAgentUtils.onEventClick2CirclePublish(ColleagueCirclePublishActivity.this);
						UploadBitmap.clearAllSelect();
						CircleInfoData circleData = request.getCircleInfoData();
						if(null == circleData && Utils.LOG_H) {
							throw new IllegalArgumentException("Illeagl result form Publish circle !!!");
						}
                        Utils.logh(TAG, "id: "+ circleData.getId());
                        if(null != circleData.getCircleImgs()) {
                            circleData.setCircleImgsNum(circleData.getCircleImgs().length);
                        }
                        circleData.setContent(content);
                        Intent intent = new Intent();
                        intent.putExtra(BUNDLE_KEY_RESULT_CIRCLE_DATA, circleData);
                        setResult(RESULT_OK, intent);
						finishWithAnim();
					} else {
						confirmPublish.setEnabled(true);
					}
					// The server's message is shown whether or not the publish succeeded.
					toastShort(request.getRetMsg());
				}
			}.execute(null, null, null);
		} else {
			confirmPublish.setEnabled(true);
		}
	}

	/**
	 * The network is checked first. Then the post needs text or at least one picture that has
	 * already been prepared; a picture that is selected but not yet prepared does not count.
	 */
	private boolean checkPublish() {
		boolean canPublish = false;
		if (!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
		} else if (Utils.getEditTextString(contentEt) == null && UploadBitmap.getCreatedCount() == 0) {
			toastShort(R.string.str_circle_publish_content_null);
			contentEt.requestFocus();
		} else {
			canPublish = true;
		}
		return canPublish;
	}

	/**
	 * Toggles the face panel and hides the keyboard when showing it. Focus goes back to the editor
	 * so that chosen faces land in it.
	 */
	private void onFaceBtnClick() {
		Utils.logh(TAG, "onFaceBtnClick: " + (faceViewPagerLayout.getVisibility() == View.VISIBLE));
		if (faceViewPagerLayout.getVisibility() == View.VISIBLE) {
			Utils.setGone(faceViewPagerLayout);
		} else {
			Utils.setVisible(faceViewPagerLayout);
			hideSoftInput(getCurrentFocus().getWindowToken());
		}

		if (getCurrentFocus() != contentEt) {
			contentEt.requestFocus();
		}
	}

	@Override
	public void onFaceItemClick(String faceTxt) {
		// Inserts at the cursor, or appends when there is no cursor (-1) or it sits at the end.
		// For example, text "ab" with the cursor at 1 and face "F" becomes "aFb".
		int index = contentEt.getSelectionStart();
		Utils.logw(TAG, "index:" + index);
		Editable edit = contentEt.getEditableText();
		if (index < 0 || index >= edit.length()) {
			edit.append(faceTxt);
		} else {
			edit.insert(index, faceTxt);
		}
		contentEt.requestFocus();
	}

	@Override
	public void onDeleteItemClick() {
		int index = contentEt.getSelectionStart();
		Utils.logw(TAG, "index:" + index);
		Editable edit = contentEt.getEditableText();
		if (index > 0) {
			edit.delete(index - 1, index);
		}
		contentEt.requestFocus();
	}

	@Override
	protected void onDestroy() {
		Utils.logh(TAG, "xxxxxxxxxxxxxxxxxxxx onDestroy ");
		super.onDestroy();
		// The selection is static, so clearing it here keeps the next opening of this screen from
		// showing old pictures.
		UploadBitmap.clearAllSelect();
	}
}
