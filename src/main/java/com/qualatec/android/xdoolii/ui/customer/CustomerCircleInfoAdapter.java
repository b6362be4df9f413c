/*
 * Renders a pull-to-refresh list of one person's circle posts and applies changes made on the post
 * detail screen back to the list. getView binds each row through a cached holder. A row shows a
 * date block only when its time label differs from the previous row's. A screened post shows a
 * placeholder; any other post shows its first image, image count and text. Tapping a post that is
 * not screened opens the detail activity and records the row position in detailPosition.
 * refreshForDetailResult later uses that position to delete or screen the matching item, so it has
 * an effect only after such a tap.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataCircleSmall;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CustomerCircleInfoAdapter extends ParentPtrListAdapter{

	private final String TAG = CustomerCircleInfoAdapter.class.getSimpleName();
	
	private Activity context;
	private Resources resources;
	
	/**
	 * Row position whose detail screen was last opened from this list; -1 means no result is
	 * expected, and refreshForDetailResult returns early.
	 */
	private int detailPosition = -1;
	
	public CustomerCircleInfoAdapter(Activity context, PullToRefreshListView ptrList){
		super(context, ptrList);
		this.context = context;
        resources = context.getResources();
	}
	
	/**
	 * 该方法仅用于每次圈子详情返回的时候，刷新自身数据
	 * @param data
	 */
	public void refreshForDetailResult(CircleInfoData data, int type){
		Utils.logh(TAG, "refreshForDetailResult detailPosition: "+detailPosition+" type: "+type);
		if (-1 == detailPosition)
			return;
		
		// The item at the recorded position is used only if it still has the returned id;
		// otherwise every row is scanned for that id, since the list contents may differ from when
		// the row was tapped.
		CircleInfoData orignData = (CircleInfoData) getItem(detailPosition);
		if (null == orignData || orignData.getId() != data.getId()){			
			for (int i = 0;i < getCount();i++){
				CircleInfoData orignData1 = (CircleInfoData) getItem(i);
				if (orignData1.getId() == data.getId()){
					// The change type arrives as an int, so it is compared against the enum
					// constant's ordinal; any other value leaves the item untouched.
					if (type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_DELETE.ordinal()){
						deleteItem(i);
						break;
					}else if (type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN.ordinal()){
						orignData1.setScreen(true);
						notifyDataSetChanged();
					}
					// Only the first item with a matching id is updated or removed.
					break;
				}
			}
		}else if(type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_DELETE.ordinal()){
			deleteItem(detailPosition);
		}else if (type == ColleagueCircleDetailActivity.CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN.ordinal()){
			orignData.setScreen(true);
			notifyDataSetChanged();
		}
		
		// Cleared so a later result that follows no new tap is ignored.
		detailPosition = -1;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CustomerViewHodler holder;
		if (null == convertView){
			convertView = View.inflate(context, R.layout.listitem_circle_ta_info, null);
			holder = getViewHolder(convertView);
			
			convertView.setTag(holder);
		}else{
			holder = (CustomerViewHodler) convertView.getTag();
		}
		
		final CircleInfoData data = (CircleInfoData) getItem(position);
		// "#" stands for "no previous row", so the first row shows its date block unless its own
		// time text is "#".
		String previousTime;
		if (position > 0)
			previousTime = ((CircleInfoData)getItem(position - 1)).getTime();
		else
			previousTime = "#";
		if (!previousTime.equals(data.getTime())){
			Utils.setVisible(holder.dateLl);
			// The today and yesterday labels are shown alone in the day field, without a month
			// line.
			if ((data.getTime()).equals(context.getString(R.string.str_list_sort_today))
				|| (data.getTime()).equals(context.getString(R.string.str_list_sort_yesterday))){
				Utils.setGone(holder.dateMonthTv);
				holder.dateDayTv.setText(data.getTime());
			}else{
				Utils.setVisible(holder.dateMonthTv);
				holder.dateDayTv.setText(data.getDay());
				holder.dateMonthTv.setText(context.getString(R.string.str_list_sort_date_month, data.getMonth()));
			}
	        // A row that starts a new date gets the larger top padding; a row that continues the
	        // same date uses half spacing above and below.
	        convertView.setPadding(resources.getDimensionPixelSize(R.dimen.border_list_item_hor), resources.getDimensionPixelSize(R.dimen.border_list_item_ver), 
	        		resources.getDimensionPixelSize(R.dimen.border_list_item_hor), resources.getDimensionPixelSize(R.dimen.border_space_half));
		}else{
			Utils.setInvisible(holder.dateLl);
	        convertView.setPadding(resources.getDimensionPixelSize(R.dimen.border_list_item_hor), resources.getDimensionPixelSize(R.dimen.border_space_half), 
	        		resources.getDimensionPixelSize(R.dimen.border_list_item_hor), resources.getDimensionPixelSize(R.dimen.border_space_half));			
		}

		// A screened post shows only a hint-coloured placeholder text, with no image and no count.
		if (data.isScreen()){
			Utils.setVisibleGone(holder.contentTv, holder.ImgRiv, holder.imgNumTv);
			holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt), 
					0, resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt));
			holder.contentTv.setTextColor(resources.getColor(R.color.color_hint_content));
			holder.contentTv.setText(R.string.str_content_is_screen);
			
			holder.contentRegionRl.setBackgroundColor(Color.argb(0, 0, 0, 0));
			// The listener is cleared because a recycled view may still carry one from a post that
			// was not screened, which would reopen the wrong post.
			holder.contentRegionRl.setOnClickListener(null);
		}else{
			// Only the first image is loaded as a thumbnail; the count label appears only when
			// there is more than one image, so a post with 3 images shows the str_img_num text
			// with 3.
			if (data.getCircleImgsNum() > 0){
				holder.contentRegionRl.setBackgroundResource(R.drawable.common_list_selector_transparent);
				Utils.setVisible(holder.ImgRiv);
				loadImageDataAsync(holder.ImgRiv, new ImageDataCircleSmall(context, 
						data.getCircleImgs()[0]), R.drawable.default_img_gray);
				if (data.getCircleImgsNum() > 1){
					Utils.setVisible(holder.imgNumTv);
					holder.imgNumTv.setText(context.getString(R.string.str_img_num, data.getCircleImgsNum()));
				}else{
					Utils.setGone(holder.imgNumTv);
				}
			}else{
				holder.contentRegionRl.setBackgroundResource(R.drawable.common_list_selector_dark);
				Utils.setGone(holder.ImgRiv, holder.imgNumTv);
			}
			
			if (null != data.getContent()){
				Utils.setVisible(holder.contentTv);
				// The colour is reset because a recycled view may still have the hint colour set
				// for a screened post.
				holder.contentTv.setTextColor(resources.getColor(R.color.color_black));
				if (data.getCircleImgsNum() > 0){
					// With a thumbnail, the text gets no vertical padding; text-only rows get the
					// same vertical padding the screened placeholder uses.
					holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), 0, 
							0, 0);
				}else{
					holder.contentTv.setPadding(resources.getDimensionPixelSize(R.dimen.border_space), resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt), 
							0, resources.getDimensionPixelSize(R.dimen.border_list_item_ver_txt));
				}
				
				holder.contentTv.setText(data.getTransferContent(context));
			}else{
				Utils.setGone(holder.contentTv);
			}
			
			// The listener captures this row's final data and position; detailPosition is set when
			// the tap happens, before the detail result can arrive.
			holder.contentRegionRl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ColleagueCircleDetailActivity.startColleagueCircleDetailActivity(context, data.getId());
					detailPosition = position;
				}
			});
		}
		
        return convertView;
	}
	
	
	/**
	 * Looks up the row's child views once per inflated view; getView stores the holder in the
	 * view's tag and reuses it.
	 */
	private CustomerViewHodler getViewHolder(View view){
		CustomerViewHodler holder = new CustomerViewHodler();
		holder.dateLl = (LinearLayout)view.findViewById(R.id.circle_ta_info_date);
		holder.dateDayTv = (TextView)view.findViewById(R.id.circle_ta_info_date_day);
		holder.dateMonthTv = (TextView)view.findViewById(R.id.circle_ta_info_date_month);
		holder.contentRegionRl = (RelativeLayout)view.findViewById(R.id.circle_ta_info_content_region);
		holder.ImgRiv = (RoundedImageView)view.findViewById(R.id.circle_ta_info_img);
		holder.contentTv = (TextView)view.findViewById(R.id.circle_ta_info_content);
		holder.imgNumTv = (TextView)view.findViewById(R.id.circle_ta_info_img_num);
		
		return holder;
	}
	
	private class CustomerViewHodler{		
		protected LinearLayout dateLl;
		protected TextView dateDayTv;
		protected TextView dateMonthTv;
		protected RelativeLayout contentRegionRl;
		protected RoundedImageView ImgRiv;
		protected TextView contentTv;
		protected TextView imgNumTv;
	}
}
