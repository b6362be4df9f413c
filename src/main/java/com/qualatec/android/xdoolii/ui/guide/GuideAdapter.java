/*
 * Serves the guide's fragments by position from the list it was given; that list's order and size
 * decide the pages.
 */
package com.qualatec.android.xdoolii.ui.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages the guide's ready-made fragments in the order given.
 */
public class GuideAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> pages;

	public GuideAdapter(FragmentManager fm, ArrayList<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
