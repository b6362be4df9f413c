/*
 * Opens a full-screen pager over the images of a TransactionInfoData, starting at a chosen index.
 * startImagePagerCustomer packs the position and the serializable data into the intent. onCreate
 * collects each image name into a list, builds one HomepageImageDetailFragment per name through
 * ImagePagerAdapter, and adds one dot ImageView per image to an index strip. MyPageChangeListener
 * keeps the selected dot in step with the current page and resets the zoom of the page that was
 * left.
 */
package com.qualatec.android.xdoolii.ui.navihome.viewpic;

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
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentFragmentPagerAdapter;

import java.util.ArrayList;

public class HomepageImagePagerActivity extends ParentActivity {
	
    private static final String SEND_INFO_TAG = "send_info";
	private static final String GET_PICTURE_TAG = "picture_tag";

	public static void startImagePagerCustomer(Activity context, int position, TransactionInfoData info) {
		Intent intent = new Intent(context, HomepageImagePagerActivity.class);
		Bundle bundle = new Bundle();
		// The index and data travel as extras, and onCreate reads them back under the same keys.
		bundle.putInt(GET_PICTURE_TAG, position);
		bundle.putSerializable(SEND_INFO_TAG, info);
		
		intent.putExtras(bundle);
        context.startActivity(intent);
	}
	
	private class ImagePagerAdapter extends ParentFragmentPagerAdapter {

		private ArrayList<String> avatarList;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
			super(fm);
			this.avatarList = fileList;
		}

		@Override
		public int getCount() {
			return avatarList.size();
		}

		@Override
		public Fragment getNewFragmentInstance(int position) {
			// Each page receives only the image name; the fragment loads the picture itself.
			return HomepageImageDetailFragment.newInstance(avatarList.get(position));	
		}
	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private ImagePagerAdapter imgAdapter;
		private LinearLayout indexContainer;
		/**
		 * oldPosition starts at the page opened first, so the first swipe resets that page's zoom.
		 */
		private int oldPosition;
		private int pictureNum;

		public MyPageChangeListener(ImagePagerAdapter imgAdapter, LinearLayout indexContainer, int clickPosition, int pictureNum) {
			this.imgAdapter = imgAdapter;
			this.indexContainer = indexContainer;
			this.oldPosition = clickPosition;
			this.pictureNum = pictureNum;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Only the dot whose index equals the new page stays selected, e.g. moving to page 2
			// of 4 selects dot 2 and clears dots 0, 1 and 3.
			for (int i = 0; i < pictureNum; i++) {
				indexContainer.getChildAt(i).setSelected(i == position);
			}
			
			((HomepageImageDetailFragment) imgAdapter.getItem(oldPosition)).resetScale();  
			oldPosition = position;  
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.show_big_picture);
        
        Bundle bundle = getIntent().getExtras();
		int clickPosition = bundle.getInt(GET_PICTURE_TAG);
		TransactionInfoData data = (TransactionInfoData) bundle.getSerializable(SEND_INFO_TAG);
        
        ArrayList<String> avatarList = new ArrayList<String>();
        // pictureNum sets both the list length and the number of dots, so pages and dots stay
        // matched one to one.
        int pictureNum = data.sendImgs.size();

        for (int i = 0; i < pictureNum; i++) {
        	avatarList.add(data.sendImgs.get(i).getImgName());
		}
        
        ImagePagerAdapter imgAdapter = new ImagePagerAdapter(
				getSupportFragmentManager(), avatarList);

        LinearLayout indexContainer = (LinearLayout) findViewById(R.id.picture_index_container);
		for (int i = 0; i < pictureNum; i++) {
			ImageView focus = new ImageView(this);
			focus.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			focus.setImageResource(R.drawable.selector_picture_circle);
			focus.setPadding(4, 4, 4, 4);

			// The starting dot is selected here because the listener is attached only after
			// setCurrentItem, so it never sees the first page.
			focus.setSelected(i == clickPosition);
			indexContainer.addView(focus);
		}
		
		
		HackyViewPager mPager = (HackyViewPager) findViewById(R.id.picture_viewpager);
		mPager.setAdapter(imgAdapter);
		
		mPager.setCurrentItem(clickPosition);
		// Attached last, so the jump to clickPosition above triggers no callback.
		mPager.setOnPageChangeListener(new MyPageChangeListener(imgAdapter, indexContainer, clickPosition, pictureNum));
	}
	
	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_SYSTEM;
	}

}
