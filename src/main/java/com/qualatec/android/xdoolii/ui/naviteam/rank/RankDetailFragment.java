/*
 * Shows one ranked person as a square avatar with a name, and opens that person's customer detail
 * page on tap. newInstance packs the RankData and picture size into the arguments, and onCreate
 * unpacks them. onCreateView inflates the views once and sizes the frame, then onActivityCreated
 * fills them, so it relies on all three having run in that order. The avatar comes from the cache
 * or local storage when present and otherwise loads asynchronously with a progress bar.
 */
package com.qualatec.android.xdoolii.ui.naviteam.rank;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Utils;

public class RankDetailFragment extends BaseFragment {

	private static final String TAG = "RankDetailFragment";

	private static final String BUNDLE_KEY_RANK_DATA = "rankData";
	private static final String BUNDLE_KEY_PICTURE_SIZE = "picSize";
	
	private RankData rankData;
	private int picSize;
	
	private TextView name;
	private ImageView mImageView; // 头像
	private ProgressBar progressBar; // 加载图片进度条

	public static RankDetailFragment newInstance(RankData rankData, int picSize) {
		final RankDetailFragment f = new RankDetailFragment();

		final Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_RANK_DATA, rankData);
		bundle.putInt(BUNDLE_KEY_PICTURE_SIZE, picSize);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the exception is thrown only when Utils.LOG_H is set; otherwise
		// rankData and picSize keep their defaults, null and 0.
		if (getArguments() != null) {
			rankData = (RankData)getArguments().getSerializable(BUNDLE_KEY_RANK_DATA);
			picSize = getArguments().getInt(BUNDLE_KEY_PICTURE_SIZE);
		} else {
			if(Utils.LOG_H)throw new IllegalArgumentException("ImageDetailFragment parameter invalide !");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in rootView and returned again on later calls;
		// BaseFragment.onDestroyView detaches it from its old parent so it can be reattached.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.frg_rank_detail_fragment, container, false);
			
			mImageView = (ImageView) rootView.findViewById(R.id.rank_detail_image);
			View frame = rootView.findViewById(R.id.rank_detail_frame);
			
			// The frame becomes a picSize by picSize square, e.g. 300 gives a 300x300 frame,
			// whatever size the layout file gives it.
			frame.setLayoutParams(new LinearLayout.LayoutParams(picSize, picSize));
			
			progressBar = (ProgressBar)rootView.findViewById(R.id.rank_detail_loading);
			name = (TextView)rootView.findViewById(R.id.rank_detail_name);
		}
		
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utils.logh(TAG, "----++++----" + rankData);
		getImageByVolley();
		
		name.setText(rankData.getDispName());
		
		// The whole root view is the tap target, opening the detail page by rankData's id.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.logh(TAG, "onClick " + rankData.getRealName());
				CustomerDetailActivity.startCustomerDetail(getActivity(), rankData.getId());
				
			}
		});
	}

	/** Get the image data with Volley. */
    private void getImageByVolley() {
		ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(getActivity(), rankData.getId(), rankData.getAvatarUrl(), ImageDataPersonSmall.getImageTypeByTransactSubstance(TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.getTypeValue()));
		
    	// A non-null drawable means the image is already available, so no asynchronous load or
    	// progress bar is needed.
    	Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
    	
    	if(drawable == null) {
    		// The callback shows the progress bar before the load, and on success or on error
    		// applies the same visibility change as the cached path.
    		imageDataPersonSmall.getImageContainer(mImageView, new ImageDataBase.ImageDataLoadCallback() {
				
				@Override
				public void onSuccessResponse() {
					Utils.setVisibleGone(mImageView, progressBar);
				}
				
				@Override
				public void onPreExcute() {
					Utils.setVisible(progressBar);
				}
				
				@Override
				public void onErrorResponse() {
					Utils.setVisibleGone(mImageView, progressBar);
				}
			}, R.drawable.default_personnel, 0);
    	} else {
    		Utils.setVisibleGone(mImageView, progressBar);
    		mImageView.setImageDrawable(drawable);
    	}
	}
}
