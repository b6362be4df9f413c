/*
 * Runs an onboarding pager of three image pages followed by a final page with a start button. On
 * creation it stores the current version code in SharedPref and then builds the pager and a row of
 * indicator dots, one per page. onPageSelected keeps the selected dot in step with the page. When
 * LastGuideFragment reports the start click, the StartTarget passed in through startGuideActivity
 * decides whether the main screen or login opens next. The back key is swallowed, so the start
 * button is the only way out.
 */
package com.qualatec.android.xdoolii.ui.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.LoginActivity;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class GuideActivity extends ParentActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener,
		LastGuideFragment.OnGuideStartClickListener {
	/**
	 * Intent extra key under which startGuideActivity stores the StartTarget that onCreate reads
	 * back.
	 */
	private static final String BUNDLE_START_TARGET="start_target";
	/**
	 * Page count, set in initViews from the fragment list size, which is 4 pages.
	 */
	private int mMax;
	/**
	 * Index of the current page, updated in onPageSelected and compared with mMax when a scroll
	 * ends.
	 */
	private int mIndex = 0;
	/**
	 * Set by any drag on the pager in onTouch and cleared in onPageScrollStateChanged.
	 */
	private boolean mMove = false;
	private ViewPager mViewPager;
	private LinearLayout mImageIndex;
	
	/**
	 * Implements Serializable so that it can travel as an intent extra through putExtra and
	 * getSerializableExtra.
	 */
	public static enum StartTarget implements Serializable{
		TARGET_MAIN,
		TARGET_LOGIN;
	}
	public static void startGuideActivity(Activity context,StartTarget target){
		Intent i=new Intent();
		i.setClass(context, GuideActivity.class);
		i.putExtra(BUNDLE_START_TARGET, target);
		context.startActivity(i);
	}
	
	/**
	 * Stays null if the activity is started without the extra, and onGuideStartClick switches on
	 * it, so the activity must be launched through startGuideActivity.
	 */
	private StartTarget startTarget=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		startTarget=(StartTarget) getIntent().getSerializableExtra(BUNDLE_START_TARGET);
		
		// The version code is saved before the views are built, so it is recorded as soon as the
		// guide is shown.
		SharedPref.saveCurrentVersion(this, Utils.getVersionCode(this));
		initViews();
		
	}

	protected void initViews() {
		super.initViews();
		mImageIndex=(LinearLayout) findViewById(R.id.user_guide_index_container);
		mViewPager = (ViewPager) findViewById(R.id.user_guide_view_pager);
		// Clears the dots container first, so calling initViews again does not add a second row of
		// dots.
		mImageIndex.removeAllViews();
		ArrayList<Fragment> frgList=new ArrayList<Fragment>();
		frgList.add(PlaceholderFragment.getNewInstance(R.drawable.guide_1));
		frgList.add(PlaceholderFragment.getNewInstance(R.drawable.guide_2));
		frgList.add(PlaceholderFragment.getNewInstance(R.drawable.guide_3));
		frgList.add(new LastGuideFragment());
		mViewPager.setAdapter(new GuideAdapter(getSupportFragmentManager(),frgList));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOnTouchListener(this);
		// The number of dots is taken from the fragment list, so adding or removing a page keeps
		// the dots in step.
		mMax = frgList.size();
		for (int i = 0; i < mMax; i++) {
			ImageView index=new ImageView(this);
			index.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			index.setImageResource(R.drawable.selector_guide_circle);
			// Only the first dot starts selected because the pager opens on page 0.
			index.setSelected(0==i);
			mImageIndex.addView(index);
		}
		
	}

	@Override
	public void onGuideStartClick() {
		// Both branches finish this activity after starting the next one, so the guide leaves the
		// back stack, and both use a fade.
		switch(startTarget){
		case TARGET_MAIN:
			Intent i=new Intent();
			i.setClass(GuideActivity.this, TuanDuiBaoActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case TARGET_LOGIN:
			Intent loginIntent=new Intent();
			loginIntent.setClass(GuideActivity.this, LoginActivity.class);
			startActivity(loginIntent);
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Consuming back keeps the user on the guide until the start button is pressed.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the pager still gets every touch event; the listener only records that
		// a drag happened.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!mMove) {
				mMove = true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int status) {
		// the move flag is kept when the pager comes to rest on the last page
		if (mMove && !(ViewPager.SCROLL_STATE_IDLE == status && mIndex + 1 >= mMax)) {
			mMove = false;
		}
	}

	@Override
	public void onPageScrolled(int postion, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int postion) {
		// Each dot is selected only if its index matches the new page; the dots were added in page
		// order.
		mIndex = postion;
		int cnt=mImageIndex.getChildCount();
		for(int i=0;i<cnt;i++){
			mImageIndex.getChildAt(i).setSelected(i==postion?true:false);
		}
		
		
	}

	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_SYSTEM;
	}

	
	
	
}
