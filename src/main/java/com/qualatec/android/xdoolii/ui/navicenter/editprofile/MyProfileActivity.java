/*
 * Shows and edits the signed-in user's profile: avatar, phone, signature, and a link to the
 * password screen. Clicks open ImageSelectActivity or one of the three editor activities. The
 * phone and signature editors report back through onActivityResult, which redraws the matching
 * line from the shared user data. Changing the avatar chains three activity results (camera or
 * gallery, then the system crop intent, then doModifyAvatar), which uploads the cropped bitmap and
 * on success updates memory, the login-info database and sends a broadcast. The camera file Uri is
 * saved across recreation because the take-photo result needs it.
 */
package com.qualatec.android.xdoolii.ui.navicenter.editprofile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.db.LoginInfoService;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.UpdateAvatarImage;
import com.qualatec.android.xdoolii.ui.common.ImageSelectActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyProfileActivity extends ParentActivity implements View.OnClickListener, ImageSelectActivity.onImageSelectListener {

	private final static String TAG = "MyProfileActivity";

	private ImageView avatarIv;

	private TextView signPreviewTv;
	private TextView phoneShow;

	/**
	 * Output file for the camera capture; it is set in onCameraTypeSelect and cropped when
	 * REQUST_CODE_AVATAR_TAKE_PHOTO returns, and that branch ignores the returned intent.
	 */
	private Uri mUri;

	/**
	 * Started from a Fragment with REQUST_CODE_UPDATE_AVATAR; this activity sets RESULT_OK only
	 * after a successful avatar upload.
	 */
	public static void startMyProfile(Fragment context) {
		final Intent intent = new Intent(context.getActivity(), MyProfileActivity.class);
		context.startActivityForResult(intent, Const.REQUST_CODE_UPDATE_AVATAR);
	}

	/*
	 * *************************** life cycle ***************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);

		// Restores mUri when the activity is recreated, for example while the camera app is in
		// front, so the later crop step still has the file.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable("mUri");
		}

		initViews();
		updateViewsInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mUri", mUri);
	}

	/*
	 * *************************** init&update ***************************
	 */

	@Override
	protected void initViews() {
		super.initViews();

		avatarIv = (ImageView) findViewById(R.id.pc_my_profile_avatar);

		signPreviewTv = (TextView) findViewById(R.id.pc_my_profile_signature);
		phoneShow = (TextView) findViewById(R.id.pc_my_profile_phone_show);
		setOnClickListenerWrap(this, new int[]{
				R.id.pc_my_profile_avatar_region,
				R.id.pc_my_profile_phone,
				R.id.pc_my_profile_pwd_region,
				R.id.pc_my_profile_signature_region});
	}

	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();

		refreshPhone();
		refreshSignature();

		// The avatar is drawn only when an image reference exists. A cached or local drawable is
		// set directly; otherwise getImageContainer loads into avatarIv, passing
		// default_personnel.
		if(MainApp.getInstance().getGlobalData().getUserData().getIMG() != null){
			ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(this
					, MainApp.getInstance().getGlobalData().getUserData().getID()
					, MainApp.getInstance().getGlobalData().getUserData().getIMG());
			final Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
			if (drawable == null) {
				imageDataPersonSmall.getImageContainer(avatarIv, null, R.drawable.default_personnel, 0);
			} else {
				avatarIv.setImageDrawable(drawable);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Utils.logw(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + intent);
		// Results other than RESULT_OK, such as a cancelled camera or crop, skip the switch and go
		// straight to super.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
				case Const.REQUST_CODE_AVATAR_TAKE_PHOTO: // camera picture taken
					startPhotoCrop(mUri);
					break;
				case Const.REQUST_CODE_AVATAR_GALLERY: // gallery picture picked
					if (intent != null) {
						startPhotoCrop(intent.getData());
					}
					break;
				case Const.REQUST_CODE_AVATAR_CROP: // cropped avatar returned
					if (intent != null) {
						Bundle b = intent.getExtras();
						if (b != null) {
							Bitmap photo = b.getParcelable("data");
							if (photo != null) {
								// A successful crop returns before super.onActivityResult runs, so
								// super sees only the other cases.
								doModifyAvatar(photo);
								return;
							} else {
								Log.w(TAG, "photo null ! ");
							}
						} else {
							Log.w(TAG, "intent.getExtras() null ! ");
						}
					}
					break;
				case Const.REQUST_CODE_SIGNATURE: // signature modified
					refreshSignature();
					break;
				case Const.REQUST_CODE_ALTER_PHONE: // phone altered
					refreshPhone();
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void refreshPhone() {
		// Only null shows the not-set text; an empty stored phone is set as-is and shows blank.
		if (MainApp.getInstance().getGlobalData().getUserData().getPhone() != null) {
			phoneShow.setText(MainApp.getInstance().getGlobalData().getUserData().getPhone());
		} else {
			phoneShow.setText(R.string.str_pc_my_profile_no_set_phone);
		}
	}

	private void refreshSignature() {
		String signature = MainApp.getInstance().getGlobalData().getUserData().getSTE();
		Utils.logh(TAG, "refreshSignature: " + signature);
		if (signature != null && signature.length() > 0) {
			signPreviewTv.setText(signature);
		} else {
			signPreviewTv.setText(R.string.str_pc_my_profile_sign_def);
		}
	}

	/*
	 * *************************** listener ***************************
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pc_my_profile_avatar_region:
				ImageSelectActivity.startImageSelect(this);
				break;

			case R.id.pc_my_profile_phone:
				AlterPhoneActivity.startAlterPhoneActivity(this);
				break;
			case R.id.pc_my_profile_pwd_region:
				ModifyPwdActivity.startModifyPwd(this);
				break;
			case R.id.pc_my_profile_signature_region:
				ModifySignActivity.startMyProfile(this);
				break;
		}
	}

	@Override
	public void onCameraTypeSelect() {
		// The file name comes from the current time, with the quotes making IMG literal. A capture
		// at 14:05:09 yields IMG_ plus the date digits plus _140509.jpg in the external storage
		// root.
		mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault())
						.format(new Date(System.currentTimeMillis())) + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
		startActivityForResult(intent, Const.REQUST_CODE_AVATAR_TAKE_PHOTO);
	}

	@Override
	public void onGalleryTypeSelect() {
		Intent i = new Intent(Intent.ACTION_PICK, null);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(i, Const.REQUST_CODE_AVATAR_GALLERY);
	}

	@Override
	public void onDelete() {

	}

	private void startPhotoCrop(Uri uri) {
		// One resource value serves as both aspect and output dimensions, giving a square crop. A
		// value of 200 gives aspect 200:200, that is 1:1, and a 200×200 bitmap.
		int upload_avatar_size = getResources().getInteger(R.integer.upload_avatar_size);
		Utils.logw(TAG, "startPhotoCrop width: " + upload_avatar_size + " height: " + upload_avatar_size);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop = true是设置在开启的Intent中设置显示的View可以剪裁
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", upload_avatar_size);// 剪裁框宽高比
		intent.putExtra("aspectY", upload_avatar_size);// 剪裁框宽高比
		intent.putExtra("outputX", upload_avatar_size);// 输出之后的照片大小
		intent.putExtra("outputY", upload_avatar_size);// 输出之后的照片大小
		// Makes the crop result carry the bitmap in the "data" extra, which the
		// REQUST_CODE_AVATAR_CROP branch of onActivityResult reads.
		intent.putExtra("return-data", true);// true:不返回uri，false：返回uri
		startActivityForResult(intent, Const.REQUST_CODE_AVATAR_CROP);
	}

	private void doModifyAvatar(final Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Compresses at JPEG quality 100 into memory, and the whole stream is handed to
		// UpdateAvatarImage.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		RequestTask myProfileRequestTask = new RequestTask(new UpdateAvatarImage(this, baos), this);
		myProfileRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// 1 means the request succeeded
				if (1 == result) {
					// The local bitmap is shown at once. The URL returned by the request then
					// replaces IMG in user data and is written to the login-info record for this
					// company number, and a DOWNLOAD_USER_AVATAR broadcast is sent. The activity
					// stays open, so the caller gets RESULT_OK when the user leaves.
					avatarIv.setImageBitmap(bitmap);

					MainApp.getInstance().getGlobalData().getUserData().setIMG(((UpdateAvatarImage) request).getImageUrl());
					new LoginInfoService(MyProfileActivity.this).updateLoginAvatarByCompanyNum(MainApp.getInstance().getGlobalData().getUserData().getCompanyNum(), MainApp.getInstance().getGlobalData().getUserData().getIMG());
					sendBroadcast(new Intent("tuanduibao.action.avatar.DOWNLOAD_USER_AVATAR"));
					setResult(RESULT_OK);
				}

				toastShort(request.getRetMsg());
			}
		});
		myProfileRequestTask.execute();
	}
}
