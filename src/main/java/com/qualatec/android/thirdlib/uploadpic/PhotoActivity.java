/*
 * Shows the upload copies kept by UploadBitmap, one per page, starting at the "click_pos" extra,
 * and lets the user delete the one shown or leave. The adapter reads the count and the files
 * straight from UploadBitmap, so a deletion there followed by notifyDataSetChanged rebuilds the
 * pages. The result code tells the caller that a picture was removed.
 */
package com.qualatec.android.thirdlib.uploadpic;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

/**
 * Shows the pictures picked for upload, from "click_pos" on, and removes the one shown on
 * "delete". After a removal the result is 1003, so the caller rebuilds its picture grid; with none
 * left the screen closes.
 */
public class PhotoActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * This is set as the result after any delete; the caller tests for this value.
	 */
	public static final int RESULT_DELETED = 1003;

	private ViewPager pager;
	private PhotoAdapter adapter = new PhotoAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(getIntent().getIntExtra("click_pos", 0));
		setOnClickListenerWrap(this, R.id.photo_bt_del, R.id.photo_bt_exit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_bt_del:
			// The current page index is the position in UploadBitmap's lists, so the pick and its
			// copy are removed together.
			UploadBitmap.removeSelect(pager.getCurrentItem());
			setResult(RESULT_DELETED);
			// This must follow the removal, because the adapter's count is read from UploadBitmap.
			adapter.notifyDataSetChanged();
			if (UploadBitmap.getCreatedCount() == 0) {
				finishWithAnim();
			}
			break;
		case R.id.photo_bt_exit:
			finishWithAnim();
			break;
		}
	}

	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return UploadBitmap.getCreatedCount();
		}

		@Override
		public int getItemPosition(Object object) {
			// after a removal every page is made again
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(PhotoActivity.this);
			// Decodes the copy at this index from its temp file; position has to be below
			// getCreatedCount.
			iv.setImageBitmap(BitmapFactory.decodeFile(UploadBitmap.getUploadBitmapItem(position).getTmpImageDir()));
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
