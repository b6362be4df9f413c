/*
 * Shows one full-size colleague-circle image, picked by the name that newInstance puts in the
 * fragment arguments, and lets the user zoom it through PhotoViewAttacher. onCreate builds the
 * ImageDataCircleBig from that name, onCreateView inflates the layout and caches it, and
 * onActivityCreated starts the load, so the data object exists before any view uses it. A cached
 * or local drawable is shown at once; otherwise a request shows the progress bar and attaches zoom
 * only on success. Tapping the photo finishes the host activity, and a long press offers a save
 * menu.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qualatec.android.thirdlib.photoview.PhotoViewAttacher;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataCircleBig;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Utils;

public class CircleImageDetailFragment extends BaseFragment {
	private static final String TAG = CircleImageDetailFragment.class
			.getSimpleName();

	private static final String BUNDLE_KEY_IMAGE_NAME = "circle_image_name";

	private String mImageName;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private PhotoViewAttacher mAttacher;

	private ImageDataCircleBig imageDataCircleBig;

	/**
	 * The name goes into the arguments bundle rather than a field, so it survives when the system
	 * recreates the fragment; onCreate reads it back.
	 */
	public static CircleImageDetailFragment newInstance(String imageName) {
		final CircleImageDetailFragment f = new CircleImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_IMAGE_NAME, imageName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, release builds carry on with a null mImageName, and the image data
		// object is still built with that null name.
		if (getArguments() != null) {
			mImageName = getArguments().getString(BUNDLE_KEY_IMAGE_NAME);
		} else if (Utils.LOG_H) // for debug
			throw new IllegalArgumentException(
					"ImageDetailFragment parameter invalide !");

		imageDataCircleBig = new ImageDataCircleBig(getActivity(), mImageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is inherited and kept across calls, so the layout is inflated and its views
		// looked up only once even when the view is rebuilt.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.frg_hp_detail_image_detail_fragment, container,
					false);
			mImageView = (ImageView) rootView
					.findViewById(R.id.hp_info_detail_image);
			progressBar = (ProgressBar) rootView
					.findViewById(R.id.hp_info_detail_loading);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.logh(TAG, "----++++----" + mImageName);

		getImageByVolley();
	}

	private void getImageByVolley() {
		// Cache or local storage is tried first, so an image that was already loaded needs no
		// request and never shows the progress bar.
		Drawable drawable = imageDataCircleBig.getImageCacheOrLocal();
		if (drawable != null) {
			Utils.setVisibleGone(mImageView, progressBar);

			mImageView.setImageDrawable(drawable);
			createAttacher(mImageView);
		} else {
			imageDataCircleBig
					.getImageContainer(
							mImageView,
							new ImageDataBase.ImageDataLoadCallback() {
								@Override
								public void onSuccessResponse() {
									Utils.setVisibleGone(mImageView,
											progressBar);
									createAttacher(mImageView);
								}

								@Override
								public void onPreExcute() {
									Utils.setVisible(progressBar);
								}

								@Override
								public void onErrorResponse() {
									Utils.setVisibleGone(mImageView,
											progressBar);
								}
							});
		}
	}

	/**
	 * Called only once a drawable is in place; after an error no attacher exists, so resetScale
	 * then does nothing.
	 */
	private void createAttacher(ImageView imageView) {
		mAttacher = new PhotoViewAttacher(imageView);
		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View view, float x, float y) {
						getActivity().finish();
					}
				});

		mAttacher.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showImageOperationListDialog();
				return true;
			}
		});
	}

	private void showImageOperationListDialog() {
		new AlertDialog.Builder(getActivity())
				.setItems(
						new String[] { getString(R.string.str_img_operation_dialog_menu_save), },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// which is the index into the items array, and index 0 (save) is
								// its only entry.
								switch (which) {
								case 0: // save image
									imageDataCircleBig.saveToLocalPath();
									break;
								default:
									break;
								}

							}
						}).show();
	}

	/**
	 * Returns the zoom to 1:1, but only after a successful load has created the attacher.
	 */
	public void resetScale() {
		if (mAttacher != null) {
			mAttacher.setScale(1);
		}
	}
}
