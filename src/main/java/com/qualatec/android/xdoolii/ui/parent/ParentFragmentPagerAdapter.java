/*
 * Pager adapter that caches fragments by position, creating one through the subclass's
 * getNewFragmentInstance only when none is cached, and dropping the cache entry when the pager
 * destroys that page.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.qualatec.android.xdoolii.utils.Utils;

public abstract class ParentFragmentPagerAdapter extends
		FragmentStatePagerAdapter {

	private static final String TAG = "ParentFragmentPagerAdapter";

    /** Fragments kept in memory, keyed by position. */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public ParentFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
		// all pages are rebuilt.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
        // Example: getItem(2) called twice returns the same fragment; after destroyItem for
        // position 2, the next getItem(2) creates a new one.
        if(fragments.indexOfKey(position) < 0) {
            Utils.logh(TAG, "getItem(" + position + ")  new ");
            fragments.put(position, getNewFragmentInstance(position));
        } else {
            Utils.logh(TAG, "getItem(" + position + ")  old ");
        }

		return fragments.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        if(fragments.indexOfKey(position) >= 0) {
            fragments.remove(position);
            Utils.logh(TAG, "destroyItem(" + position + ")  new ");
        }

        super.destroyItem(container, position, object);
    }

    /** Get a new instance of Fragment. */
	public abstract Fragment getNewFragmentInstance(int position);
}
