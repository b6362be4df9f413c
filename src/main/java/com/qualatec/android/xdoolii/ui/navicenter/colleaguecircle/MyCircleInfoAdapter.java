/*
 * Renders the current user's own circle posts in a pull-to-refresh list, grouped under date
 * headers, with a publish row that opens the publishing screen. A tapped post opens its detail
 * screen and its row is recorded in detailPosition. When the host activity later gets the detail's
 * result, it calls refreshForDetailResult, which deletes or masks that post and clears the
 * recorded row. For each row, getView compares the item's time with the previous item's to decide
 * on a header, then picks a publish, screened, image or text-only layout.
 */
package com.qualatec.android.xdoolii.ui.navicenter.colleaguecircle;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataCircleSmall;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleDetailActivity;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCirclePublishActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MyCircleInfoAdapter extends ParentPtrListAdapter {

	private static final String TAG = MyCircleInfoAdapter.class.getSimpleName();
	
	private Activity context;
	private Resources resources;

	/**
	 * Row that last launched a detail or publish screen; -1 means none. It is set in the click
	 * handlers and consumed by refreshForDetailResult.
	 */
	private int detailPosition = -1;
	
	public MyCircleInfoAdapter(Activity context, PullToRefreshListView ptrList) {
		super(context, ptrList);
		this.context = context;
		this.resources = context.getResources();
	}

	@Override
	public boolean displayFooterHint() {
		return false;
	}
	
	public void refreshForDetailResult(CircleInfoData data, int type) {
		Utils.logh(TAG, "refreshForDetailResult detailPosition: " + detailPosition + " type: " + type);
		// With no recorded row the result is dropped, so a repeated call after the reset below
		// changes nothing.
		if(-1 == detailPosition)
			return;
		
		CircleInfoData orignData = (CircleInfoData) getItem(detailPosition);
		// The recorded row may have shifted, so a missing item or a mismatched ID falls back to a
		// linear search by ID. For example, if detailPosition 3 holds ID 10 and the result carries
		// ID 12 found at index 5, index 5 is deleted or masked; if no row has the ID, nothing
		// changes.
		if(orignData == null || orignData.getId() != data.getId()) {
			for(int i = 0; i < getCount(); i++) {
				orignData = (CircleInfoData) getItem(i);
				if(orignData.getId() == data.getId()) {
					// type arrives as an int intent extra, so it is compared with enum ordinals;
					// any other value leaves the row as it is.
					if(type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_DELETE.ordinal()) {
						deleteItem(i);
					}else if(type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN.ordinal()) {
						// Masking changes the item in place, so notifyDataSetChanged is needed to
						// redraw the row.
						orignData.setScreen(true);
						notifyDataSetChanged();
					}
					break;
				}
			}
		}else {
			if(type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_DELETE.ordinal()) {
				deleteItem(detailPosition);
			}else if(type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN.ordinal()) {
				orignData.setScreen(true);
				notifyDataSetChanged();
			}
		}
		
		// Reset so that a later result without a new tap is ignored.
		detailPosition = -1;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 初始化 holder
		final CustomerViewHodler holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_circle_my_info,
					null);
			holder = getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CustomerViewHodler) convertView.getTag();
		}
	
		final CircleInfoData data = (CircleInfoData) getItem(position);
		
		// Only the first row of each time group shows a date header. Position 0 compares against
		// "#", so the first row gets a header unless its time is "#"; for the times today, today,
		// 12th, headers show on rows 0 and 2 only.
		String previousTime;
		if(position > 0) {
			previousTime = ((CircleInfoData) getItem(position - 1)).getTime();
		}else {
			previousTime = "#";
		}
		
		if(!previousTime.equals(data.getTime())) {
			// 显示时间
			Utils.setVisible(holder.dateLl);
			// Today and yesterday labels stand alone as the day text with the month hidden; other
			// dates show day and month separately.
			if(data.getTime().equals(context.getString(R.string.str_list_sort_today)) || data.getTime().equals(context.getString(R.string.str_list_sort_yesterday))) {
				Utils.setGone(holder.dateMonthTv);
				holder.dateDayTv.setText(data.getTime());
			}else {
				Utils.setVisible(holder.dateMonthTv);
				holder.dateDayTv.setText(data.getDay());
				holder.dateMonthTv.setText(context.getString(
						R.string.str_list_sort_date_month, data.getMonth()));
			}
			// Rows with a header get the full vertical border on top, and rows without one get
			// half spacing; the bottom is half spacing in both cases.
			convertView.setPadding(resources.getDimensionPixelSize(R.dimen.border_list_item_hor), 
					resources.getDimensionPixelSize(R.dimen.border_list_item_ver), 
					resources.getDimensionPixelSize(R.dimen.border_list_item_hor), 
					resources.getDimensionPixelSize(R.dimen.border_space_half));
		}else {
			// 不显示时间
			Utils.setInvisible(holder.dateLl);
			convertView.setPadding(resources.getDimensionPixelSize(R.dimen.border_list_item_hor), 
					resources.getDimensionPixelSize(R.dimen.border_space_half), 
					resources.getDimensionPixelSize(R.dimen.border_list_item_hor), 
					resources.getDimensionPixelSize(R.dimen.border_space_half));
		}
		
		// The publish row hides post content and shows the publish icon; its click also records
		// this row in detailPosition.
		if(data.isMyPublishItem()) {
			Utils.setVisibleGone(holder.publishIv, holder.contentRegionRl);
			// Listeners are rebound on every bind because recycled views keep the previous row's
			// listener.
			holder.publishIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ColleagueCirclePublishActivity.startCirclePublishForResult(context);
					detailPosition = position;
				}
			});
		}else {
			Utils.setVisibleGone(holder.contentRegionRl, holder.publishIv);
			// A screened post shows a hint text in place of its content, drops the image and
			// count, clears the background and removes the click listener, so a recycled row
			// cannot open a detail.
			if(data.isScreen()) {
				Utils.setVisibleGone(holder.contentTv, holder.ImgRiv, holder.imgNumTv);
				holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), 
						resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt), 0, 
						resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt));
				holder.contentTv.setTextColor(resources.getColor(R.color.color_hint_content));
				holder.contentTv.setText(R.string.str_content_is_screen);
				holder.contentRegionRl.setBackgroundColor(Color.argb(0, 0, 0, 0));
				holder.contentRegionRl.setOnClickListener(null);
			}else {
				// Posts with images show the first image as a thumbnail; the count label appears
				// only from two images up, so 3 images show str_img_num with 3 and 1 image hides
				// the label.
				if(data.getCircleImgsNum() > 0) {
					holder.contentRegionRl.setBackgroundResource(R.drawable.common_list_selector_transparent);
					Utils.setVisible(holder.ImgRiv);
					loadImageDataAsync(holder.ImgRiv, new ImageDataCircleSmall(context, data.getCircleImgs()[0]), R.drawable.default_img_gray);
					if(data.getCircleImgsNum() > 1) {
						Utils.setVisible(holder.imgNumTv);
						holder.imgNumTv.setText(context.getString(R.string.str_img_num, data.getCircleImgsNum()));
					}else {
						Utils.setGone(holder.imgNumTv);
					}
				}else {
					holder.contentRegionRl.setBackgroundResource(R.drawable.common_list_selector_dark);
					Utils.setGone(holder.ImgRiv, holder.imgNumTv);
				}
				if(data.getContent() != null) {
					Utils.setVisible(holder.contentTv);
					holder.contentTv.setTextColor(resources.getColor(R.color.color_black));
					// Text next to a thumbnail gets no vertical padding; text-only posts get
					// vertical text padding above and below.
					if(data.getCircleImgsNum() > 0) {
						holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), 
								0, 0, 0);
					}else {
						holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), 
								resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt), 0, 
								resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt));
					}
					holder.contentTv.setText(data.getTransferContent(context));
				}else {
					Utils.setGone(holder.contentTv);
				}
				// Opening the detail records the row so that refreshForDetailResult can find it
				// when the result comes back.
				holder.contentRegionRl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ColleagueCircleDetailActivity.startColleagueCircleDetailActivity(context, data.getId());
						detailPosition = position;
					}
				});
			}
		}
		return convertView;
	}
	
	/**
	 * Looks up each child view once per inflated row; getView keeps the result in the row's tag.
	 */
	private CustomerViewHodler getViewHolder(View view) {
		CustomerViewHodler holder = new CustomerViewHodler();
		holder.dateLl = (LinearLayout) view.findViewById(R.id.circle_my_info_date);
		holder.dateDayTv = (TextView) view.findViewById(R.id.circle_my_info_date_day);
		holder.dateMonthTv = (TextView) view.findViewById(R.id.circle_my_info_date_month);
		holder.publishIv = (ImageView) view.findViewById(R.id.circle_my_info_publish);
		holder.contentRegionRl = (RelativeLayout) view.findViewById(R.id.circle_my_info_content_region);
		holder.ImgRiv = (RoundedImageView) view.findViewById(R.id.circle_my_info_img);
		holder.contentTv = (TextView) view.findViewById(R.id.circle_my_info_content);
		holder.imgNumTv = (TextView) view.findViewById(R.id.circle_my_info_img_num);
		return holder;
	}
	
	private class CustomerViewHodler {
		protected LinearLayout dateLl;
		protected TextView dateDayTv;
		protected TextView dateMonthTv;
		protected ImageView publishIv;
		protected RelativeLayout contentRegionRl;
		protected RoundedImageView ImgRiv;
		protected TextView contentTv;
		protected TextView imgNumTv;
	}
}
