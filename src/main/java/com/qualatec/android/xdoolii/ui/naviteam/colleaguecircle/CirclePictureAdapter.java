/*
 * Supplies the grid cells for one circle post's images: each cell is a square whose side is a
 * quarter of the width left after the avatar, borders, gaps and a right margin are taken from the
 * screen width. getView reuses a recycled row through ViewHolder. It shows a cached or local
 * drawable when one exists; otherwise it paints the cell grey, starts a load, and calls
 * notifyDataSetChanged on success so the cells bind again. Tapping a cell opens the full-screen
 * pager at that cell's position with the same post data.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataCircleSmall;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.utils.Utils;

public class CirclePictureAdapter extends BaseAdapter {

	private static final String TAG = CirclePictureAdapter.class.getSimpleName();
	
	private Activity context;
	private CircleInfoData data;
	private ImageDataCircleSmall imageDataCircleSmall;
	private int imgSize;
	
	public CirclePictureAdapter(Activity context, CircleInfoData data) {
		DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData().getMetrics(context);
		// Three borders and three gaps are taken off, which fits the four cells imgSize divides
		// by. Example: 1080 wide, avatar 120, border 10, space 8, margin 20 gives
		// 1080-120-30-24-20 = 886.
		float result = (float)( outMetrics.widthPixels 
				- context.getResources().getDimensionPixelSize(R.dimen.avatar_small_size)
				- context.getResources().getDimensionPixelSize(R.dimen.border_list_item_hor)*3
				- context.getResources().getDimensionPixelSize(R.dimen.trans_img_gv_hor_space)*3
				- context.getResources().getDimensionPixelSize(R.dimen.trans_offset_right_margin));
		// The int cast truncates, so 886/4 = 221.5 becomes a 221 pixel side.
		imgSize = (int)(result/4);
		this.context = context;
		this.data = data;
		Utils.logh(TAG, " imgSize: " + data.getCircleImgs().length );
	}

	@Override
	public int getCount() {
		// Each image name is one cell, and getItem returns that name string.
		return data.getCircleImgs().length;
	}

	@Override
	public Object getItem(int position) {
		return data.getCircleImgs()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView) {
			convertView = View.inflate(context, R.layout.trans_info_picture_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.trans_item_image);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		final String circleImg = data.getCircleImgs()[position];
		// The square size is reapplied on every bind, so recycled and new cells get the same size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgSize);
		holder.image.setLayoutParams(lp);
		// The field is replaced on each bind, so it only refers to the image bound most recently;
		// the callback below relies on this local call, not on the field.
		imageDataCircleSmall = new ImageDataCircleSmall(context, circleImg);
		Drawable drawable = imageDataCircleSmall.getImageCacheOrLocal();
		// A null drawable means neither the cache nor local storage had the image, so a grey
		// placeholder shows until the load finishes.
		if (null == drawable) {
			holder.image.setBackgroundColor( Color.rgb(217, 217, 217));
			imageDataCircleSmall.getImageContainer(holder.image, new ImageDataBase.ImageDataLoadCallback() {
				
				@Override
				public void onSuccessResponse() {
					// Rebinding the whole grid makes getView repeat the cache or local lookup for
					// every visible cell.
					notifyDataSetChanged();
				}
				
				@Override
				public void onPreExcute() {
					
				}
				
				@Override
				public void onErrorResponse() {
					
				}
			});
		}else {
			holder.image.setImageDrawable(drawable);
		}
		
		// The listener is replaced on each bind and captures the final position, so a recycled
		// cell opens the image it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.logh(TAG, "real vvv image item click : "  + position);
				ColleagueCircleImagePagerActivity.startColleagueCircleImagePagerActivity(
						context, 
						position, 
						data);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches the cell's ImageView in the view tag so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		ImageView image;
	}

}
