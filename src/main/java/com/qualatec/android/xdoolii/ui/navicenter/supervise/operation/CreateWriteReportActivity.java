/*
 * Lets the user write a text report for a task, optionally attach one photo, and submit it.
 * Tapping the photo area calls upload, which opens ImageSelectActivity; its callbacks
 * onCameraTypeSelect, onGalleryTypeSelect and onDelete return here. Camera and gallery results
 * come back through onActivityResult with request codes 2 and 3, which store the bitmap in
 * avatarBmp and set haveImg. onReportTaskClick checks the text and passes avatarBmp to
 * doReportTaskRequest. That method sends the report with or without the image on an AsyncTask and
 * closes the screen on success.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gl.lib.img.LocalMemory;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.request.task.ReportTaskNoImageRequest;
import com.qualatec.android.xdoolii.request.request.task.ReportTaskRequest;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.common.ImageSelectActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 任务汇报界面
 *
 */

public class CreateWriteReportActivity extends ParentActivity implements ImageSelectActivity.onImageSelectListener {
	private static final String TAG="CreateWriteReportActivity";
	private static final String EVENT_ID = "eventTaskId";
	/**
	 * Bundle key under which mUri survives recreation of the activity while the camera app is in
	 * front.
	 */
	private static final String STATE_URI = "captureUri";
	private EditText content;
	private String contentString;
	private ImageView imageView;
	/**
	 * File Uri the camera writes into. It is set in onCameraTypeSelect and read back in
	 * onActivityResult case 2, so it must survive recreation.
	 */
	private Uri mUri;
	/**
	 * Decides in upload whether the plain or the refresh image selector opens; onDelete clears it.
	 */
	private boolean haveImg = false;
	private TextView num;
	/**
	 * Bitmap to submit; null makes doReportTaskRequest send the report without an image.
	 */
	private Bitmap avatarBmp = null;
	private int eventTaskId;


	/**
	 * Puts the task id under EVENT_ID, which onCreate requires; if the key is missing, getInt
	 * yields 0.
	 */
	public static void startCreateWriteReportActivity(Activity activity, int taskEventId) {
		Intent taskDetailIntent = new Intent(activity, CreateWriteReportActivity.class);
		taskDetailIntent.putExtra(EVENT_ID, taskEventId);
		activity.startActivity(taskDetailIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_write_report);

		Intent Intent = getIntent();
		Bundle bundle = Intent.getExtras();
        eventTaskId = bundle.getInt(EVENT_ID);

		// Without this restore, a recreated activity would have a null mUri when the camera result
		// arrives.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable(STATE_URI);
		}

		imageView=(ImageView)findViewById(R.id.img_write_report);
		content = (EditText) findViewById(R.id.report_content_input);
		num=(TextView)findViewById(R.id.transact_content_num);
		content.addTextChangedListener(new ContentTextWatcher(CreateWriteReportActivity.this, content, num, getResources().getInteger(R.integer.signature_max_len)));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending capture Uri (null if no capture was started) so onCreate can restore
		// it.
		outState.putParcelable(STATE_URI, mUri);
	}

	/**
	 * Removes the file if it exists so saveBitmap can write a fresh file at the same path.
	 */
	private void deleteOld(File file) {
		//Checks whether a file or directory denoted by this abstract pathname exists.
		if (file.exists() == true) {
			file.delete();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		Bitmap photo = null;

		// A cancelled or failed camera/gallery result keeps the current image as it is.
		if(RESULT_OK!=resultCode){
			return ;
		}

		// Codes 2 and 3 match the startActivityForResult calls in onCameraTypeSelect and
		// onGalleryTypeSelect.
		switch(requestCode){
			case 2:
				// camera: rotate, then shrink the captured file in place
				try {
					URI uri = new URI(mUri.toString());
					File picFile = new File(uri);
					photo = FileUtils.turnRight(picFile);
					LocalMemory localMemory = new LocalMemory();
					deleteOld(picFile);
					localMemory.saveBitmap(photo, new File(uri).getAbsolutePath());
					// Runs after the rotated bitmap has been written back, so the shrink reads the
					// rotated file; the result replaces the file again.
					photo = FileUtils.revitionImageSize(picFile.getAbsolutePath());
					deleteOld(picFile);
					localMemory.saveBitmap(photo, new File(uri).getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			// If an exception left photo null, the previous image and haveImg stay as they were.
			if (photo != null) {
				avatarBmp = photo;
				imageView.setImageBitmap(avatarBmp);
				haveImg = true;
			}else{
				Log.w(TAG,"photo null ! ");
			}
				break;

			case 3:
				// gallery
				if (result != null) {
					Uri tmpUri=result.getData();
					String file = FileUtils.getMediaImagePath(this, tmpUri);
					// turnRight shrinks the picture (revitionImageSize), then rotates it by its EXIF.
					photo = FileUtils.turnRight(new File(file));
				if (photo != null) {
					avatarBmp = photo;
					imageView.setImageBitmap(avatarBmp);
					haveImg = true;
				}else{
					Log.w(TAG,"photo null ! ");
				}
			}
			break;
			default:
				break;
	}

}

	/**添加相片**/
	public void upload(View view){
		if(!haveImg){
			Utils.logh(TAG, "startImageSelect");
			ImageSelectActivity.startImageSelect(this);
		}else{
			Utils.logh(TAG, "startRefreshImageSelect");
			ImageSelectActivity.startRefreshImageSelect(this);
		}

	}
	
	/**
	 * implement the method of interface  onImageSelectListener
	 */
	@Override
	public void onCameraTypeSelect() {
		// The quoted 'IMG' stays literal, giving names of the form IMG_yyyyMMdd_HHmmss.jpg in the
		// external storage root.
		String timeStamp = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
		String imageFileName = timeStamp + ".jpg";
		File dir = Environment.getExternalStorageDirectory();
		File myCaptureFile = new File(dir, imageFileName);
		mUri= Uri.fromFile(myCaptureFile);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full image to mUri, which is why case 2 reads
		// the file instead of the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

		startActivityForResult(intent, 2);

	}

	@Override
	public void onGalleryTypeSelect() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 3);
	}




	/**
	 * 提交上报的图片和文字
	 * */
	public void onReportTaskClick(View view){
		// getText().toString() is never null, so only empty text is rejected; whitespace-only text
		// is accepted.
		contentString = content.getText().toString();
		if(contentString == null || "".equals(contentString)){
			toastShort("请填写报告信息");
		}else{
			doReportTaskRequest(avatarBmp);
		}
	}

	@Override
	public void onDelete() {
		imageView.setImageResource(R.drawable.task_add_photo);
		haveImg = false;
		avatarBmp = null;
			
	}
	/**
	 * 上报请求
	 * */
	private void doReportTaskRequest(final Bitmap img) {
		// When offline, only a toast is shown and no request is made.
		if (!Utils.isConnected()) {
			Utils.toastShort(R.string.str_toast_network_disconnect, CreateWriteReportActivity.this);
		} else {
			if(img!=null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				// Encodes the bitmap at JPEG quality 100 into memory; ReportTaskRequest receives
				// the stream.
				img.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				final ReportTaskRequest request = new ReportTaskRequest(CreateWriteReportActivity.this,eventTaskId,contentString,baos);
				// connectUrl runs off the UI thread and onPostExecute runs on it. A result of 1
				// closes the screen; any other value keeps it open so the user can retry. Both
				// branches show getRetMsg.
				new AsyncTask<Object,Object,Integer>(){
					@Override
					protected Integer doInBackground(Object... params) {
						return request.connectUrl();
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						if (1 == result.intValue()) {
							finishWithAnim();
							toastShort(request.getRetMsg());
						} else {
							toastShort(request.getRetMsg());
						}
					}
					
				}.execute((Object)null,(Object)null,(Object)null);		
			}
			else{
				// Same flow as above, but without image data.
				final ReportTaskNoImageRequest request = new ReportTaskNoImageRequest(CreateWriteReportActivity.this,eventTaskId,contentString);
				new AsyncTask<Object,Object,Integer>(){
					@Override
					protected Integer doInBackground(Object... params) {
						return request.connectUrl();
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						if (1 == result.intValue()) {
							finishWithAnim();
							toastShort(request.getRetMsg());
						} else {
							toastShort(request.getRetMsg());
						}
					}
					
				}.execute((Object)null,(Object)null,(Object)null);			
			}
		}
	}
}
