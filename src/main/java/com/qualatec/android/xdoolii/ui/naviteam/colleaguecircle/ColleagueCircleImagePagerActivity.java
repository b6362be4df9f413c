/*
 * Full-screen swipeable viewer for one post's images. It is started with the tapped image position
 * and the post data in the intent extras. onCreate builds one fragment per image name through
 * ImagePagerAdapter, adds one dot per image with the tapped one selected, and opens the pager at
 * that position. MyPageChangeListener moves the selection to the new page's dot and resets the
 * zoom of the page that was left, which it tracks in oldPosition.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualatec.android.thirdlib.photoview.HackyViewPager;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentFragmentPagerAdapter;
import com.qualatec.android.xdoolii.utils.Utils;

public class ColleagueCircleImagePagerActivity extends ParentActivity {

	private static final String TAG = ColleagueCircleImagePagerActivity.class.getSimpleName();
	
	private static final String BUNDLE_KEY_CIRCLE_IMG_CLICK_POSITION = "circle_img_click_pos";
	private static final String BUNDLE_KEY_CIRCLE_DATA = "circle_data";
	
	public static void startColleagueCircleImagePagerActivity(Activity context, int clickPosition, CircleInfoData data) {
		Intent intent = new Intent(context, ColleagueCircleImagePagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_CIRCLE_IMG_CLICK_POSITION, clickPosition);
		// The whole post travels as a Serializable extra, and the viewer reads its image names
		// from it.
		bundle.putSerializable(BUNDLE_KEY_CIRCLE_DATA, data);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_big_picture);
		
		Bundle bundle = getIntent().getExtras();
		
		// getInt returns 0 when the key is absent, so the viewer would then open at the first
		// image.
		int clickPosition = bundle.getInt(BUNDLE_KEY_CIRCLE_IMG_CLICK_POSITION);
		
		CircleInfoData circleData = (CircleInfoData) bundle.getSerializable(BUNDLE_KEY_CIRCLE_DATA);
		
		ImagePagerAdapter imgAdapter = new ImagePagerAdapter(getSupportFragmentManager(), circleData.getCircleImgs());
		
		int pictureNum = circleData.getCircleImgs().length;
		
		Utils.logh(TAG, "pictureNum: " + pictureNum + " clickPosition: " + clickPosition);
		LinearLayout indexContainer = (LinearLayout) findViewById(R.id.picture_index_container);
		
		// Adds one dot per image, so later index lookups on indexContainer line up with page
		// positions.
		for (int i = 0; i<pictureNum; i++) {
			ImageView focus = new ImageView(this);
			// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both sides; the padding of 4 is in
			// pixels.
			focus.setLayoutParams(new android.view.ViewGroup.LayoutParams(-2, -2));
			focus.setImageResource(R.drawable.selector_picture_circle);
			focus.setPadding(4, 4, 4, 4);
			// The selected state drives selector_picture_circle, so only the tapped image's dot
			// starts highlighted.
			focus.setSelected(i == clickPosition);
			indexContainer.addView(focus);
		}
		
		HackyViewPager viewPager = (HackyViewPager)findViewById(R.id.picture_viewpager);
		viewPager.setAdapter(imgAdapter);
		viewPager.setCurrentItem(clickPosition);
		viewPager.setOnPageChangeListener(new MyPageChangeListener(imgAdapter, 
				indexContainer,
				clickPosition,
				pictureNum));
	}
	
	
	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_SYSTEM;
	}
	
	/**
	 * Gives the pager one page per image name, each page a CircleImageDetailFragment built from
	 * that name.
	 */
	private class ImagePagerAdapter extends ParentFragmentPagerAdapter {

		private String[] imageNames;
		
		public ImagePagerAdapter(FragmentManager fm, String[] imageNames) {
			super(fm);
			this.imageNames = imageNames;
		}

		@Override
		public int getCount() {
			return imageNames.length;
		}

		@Override
		public Fragment getNewFragmentInstance(int position) {
			return CircleImageDetailFragment.newInstance(imageNames[position]);
		}

	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		ImagePagerAdapter imgAdapter;
		
		private LinearLayout indexContainer;
		
		/**
		 * Starts as the tapped position and then follows each selected page.
		 */
		private int oldPosition;
		
		private int pictureNum;
		
		public MyPageChangeListener(ImagePagerAdapter imgAdapter,
				LinearLayout indexContainer, int clickPosition, int pictureNum) {
			this.imgAdapter = imgAdapter;
			this.indexContainer = indexContainer;
			this.oldPosition = clickPosition;
			this.pictureNum = pictureNum;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selects only the dot matching the new page and clears all the others.
			for (int i = 0; i < pictureNum; i++) {
				indexContainer.getChildAt(i).setSelected(i == position);
			}
			((CircleImageDetailFragment) imgAdapter.getItem(oldPosition)).resetScale();
			// Updated after resetScale, so the next page change resets the page being left now.
			oldPosition = position;
		}

	}
	
}
