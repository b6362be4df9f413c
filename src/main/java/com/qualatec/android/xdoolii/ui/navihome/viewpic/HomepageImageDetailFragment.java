/*
 * Shows one full-size image as a pager page. onCreate reads the image name from the "url" argument
 * and builds an ImageDataSendBig for it, onCreateView inflates the layout once and keeps the image
 * view and progress bar, and onActivityCreated starts loading. A cached or local drawable is shown
 * at once; otherwise the image is requested with a callback that switches the progress bar and
 * image view. Once an image is in place, a PhotoViewAttacher handles zoom, a single tap finishes
 * the hosting activity and a long press offers a save menu. resetScale lets the pager return the
 * zoom to 1 when the page is left.
 */
package com.qualatec.android.xdoolii.ui.navihome.viewpic;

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
import com.qualatec.android.xdoolii.data.image.ImageDataSendBig;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Utils;

public class HomepageImageDetailFragment extends BaseFragment {
	
	private static final String TAG = "ImageDetailFragment";
	private String mImageName;
	private PhotoViewAttacher mAttacher;
	private ProgressBar progressBar;
	private ImageView mImageView;
	private ImageDataSendBig imageDataSendBig;

	/**
	 * Create a new instance of ImageDetailFragment, providing the image name as
	 * the "url" argument.
	 */
	public static HomepageImageDetailFragment newInstance(String imageName) {
		// The name travels in the arguments bundle under "url", so onCreate reads it back even
		// when the fragment is recreated from saved state.
		final HomepageImageDetailFragment f = new HomepageImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", imageName);
		f.setArguments(args);

		return f;
	}

	/**
	 * Empty constructor, required as per Fragment docs
	 */
	public HomepageImageDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mImageName stays null; the exception is thrown only when Utils.LOG_H
		// is set.
		if (getArguments() != null) {
			mImageName = getArguments().getString("url");
		} else if (Utils.LOG_H) {
			throw new IllegalArgumentException(
					"ImageDetailFragment parameter invalide !");
		}
		imageDataSendBig = new ImageDataSendBig(getActivity(), mImageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept between calls, so when the view is requested again the same views are
		// returned instead of being inflated again.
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
		// Loading starts here, after onCreateView has set mImageView and progressBar, which
		// getImageByVolley uses.
		getImageByVolley();
	}
	

	private void getImageByVolley() {
		
		
		Drawable drawable = imageDataSendBig.getImageCacheOrLocal();
		
		if (drawable != null) {
			Utils.setVisibleGone(mImageView, progressBar);
			mImageView.setImageDrawable(drawable);
			createAttacher(mImageView);
		} else {
			imageDataSendBig.getImageContainer(mImageView, new ImageDataBase.ImageDataLoadCallback() {
				
				@Override
				public void onSuccessResponse() {
					Utils.setVisibleGone(mImageView, progressBar);
					createAttacher(mImageView);
				}
				
				@Override
				public void onPreExcute() {
					Utils.setVisible(progressBar);
				}
				
				@Override
				public void onErrorResponse() {
					Utils.setVisibleGone(mImageView, progressBar);
				}

			});
		}

	}

	private void createAttacher(ImageView imageView) {
		// The attacher exists only once an image has been shown, so resetScale does nothing before
		// that.
		mAttacher = new PhotoViewAttacher(imageView);

		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View arg0, float arg1, float arg2) {
						// A single tap closes the whole activity, not just this page.
						getActivity().finish();
					}
				});
		mAttacher.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				showImageOperationListDialog();
				return true;
			}
		});
	}

	private void showImageOperationListDialog() {
		new AlertDialog.Builder(getActivity())
		.setItems(new String[]{getString(R.string.str_img_operation_dialog_menu_save)}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The menu has one entry, so index 0 is the save action.
				switch (which) {
				case 0:
					imageDataSendBig.saveToLocalPath();
					break;

				default:
					break;
				}
			}
		}).show();
	}


	
	
	public void resetScale() {
		if (mAttacher != null) {
			mAttacher.setScale(1f);
		}
	}

}
