/*
 * Shows one large avatar as a pager page. newInstance stores the url and customer id as arguments,
 * and onCreate builds the ImageDataPersonBig loader from them. onActivityCreated shows a cached or
 * local drawable at once, or else loads it through getImageContainer with a spinner. The zoom
 * attacher, whose tap finishes the hosting activity, is added only once an image is in place.
 */
package com.qualatec.android.xdoolii.ui.customer;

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
import com.qualatec.android.xdoolii.data.image.ImageDataPersonBig;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * One page of ImagePagerAvatarActivity: a colleague's large avatar, zoomable; a tap on it closes
 * the viewer.
 */
public class ImageDetailFragment extends BaseFragment {

	private ImageDataPersonBig imageDataPersonBig;
	private ImageView mImageView;
	private ProgressBar progressBar;

	public static ImageDetailFragment newInstance(String imageUrl, int customerId) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		args.putInt("customer_id", customerId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Empty constructor, required as per Fragment docs
	 */
	public ImageDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The url and id come from arguments, not fields set in newInstance, so they survive when
		// the system recreates the fragment through the empty constructor.
		imageDataPersonBig = new ImageDataPersonBig(getActivity(), getArguments().getInt("customer_id"),
				getArguments().getString("url"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is reused when the view is recreated, so the lookups run only on first
		// inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
			mImageView = (ImageView) rootView.findViewById(R.id.avatar_image);
			progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Drawable drawable = imageDataPersonBig.getImageCacheOrLocal();
		if (drawable != null) {
			Utils.setVisibleGone(mImageView, progressBar);
			mImageView.setImageDrawable(drawable);
			createAttacher();
		} else {
			// The success callback sets no drawable itself; it only switches visibility and
			// attaches zoom, so the image reaches mImageView through the loader.
			imageDataPersonBig.getImageContainer(mImageView, new ImageDataBase.ImageDataLoadCallback() {

				@Override
				public void onPreExcute() {
					Utils.setVisible(progressBar);
				}

				@Override
				public void onSuccessResponse() {
					Utils.setVisibleGone(mImageView, progressBar);
					createAttacher();
				}

				@Override
				public void onErrorResponse() {
					// On failure the image view is still shown but gets no attacher, so a tap on
					// it does not close the viewer.
					Utils.setVisibleGone(mImageView, progressBar);
				}
			});
		}
	}

	private void createAttacher() {
		new PhotoViewAttacher(mImageView).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				getActivity().finish();
			}
		});
	}
}
