/*
 * Supplies square thumbnail cells for the images sent with one transaction, laid out four to a
 * row. The constructor derives the cell size from the screen width, copies the image list and,
 * when asked, pads it to four entries with placeholder items. getView gives placeholders a blank
 * cell that opens the send-detail screen. Real images come from cache or local storage, or are
 * fetched asynchronously, in which case the whole grid is refreshed on arrival. Tapping a real
 * image opens the image pager at that index.
 */
package com.qualatec.android.xdoolii.ui.navihome.adapter;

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
import com.qualatec.android.xdoolii.data.image.ImageDataSendSmall;
import com.qualatec.android.xdoolii.request.data.SendImgData;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.ui.navihome.viewpic.HomepageImagePagerActivity;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView item adapter
 */
public class TransPictureAdater extends BaseAdapter {
	
	private static final String TAG = TransPictureAdater.class.getSimpleName();
	
	public TransPictureAdater(Activity context, TransactionInfoData data) {
		// Defaults to transPosition -1 and no placeholder padding.
		this(context, data, -1, false);
	}

	public TransPictureAdater(Activity context, TransactionInfoData data, int transPosition, boolean isClickSpace) {
		DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData().getMetrics(context);
		// Splits the width left after the avatar, three borders, three gaps and the right margin
		// across four columns. For example, (1080 - 120 - 3*30 - 3*10 - 20) / 4 = 820 / 4 = 205
		// px, with integer division dropping any remainder.
		imgSize = (outMetrics.widthPixels
				- context.getResources().getDimensionPixelSize(R.dimen.avatar_small_size) 
				- 3 * context.getResources().getDimensionPixelSize(R.dimen.border_list_item_hor) 
				- 3 * context.getResources().getDimensionPixelSize(R.dimen.trans_img_gv_hor_space) 
				- context.getResources().getDimensionPixelSize(R.dimen.trans_offset_right_margin)) / 4;
		this.context = context;
		this.data = data;
		this.transPosition = transPosition;
		// Copies into a new list so that the padding below does not alter data.sendImgs.
		sendImgs = new ArrayList<SendImgData>();
		sendImgs.addAll(data.sendImgs);
		Utils.logh(TAG, "clickSpace: " + isClickSpace + " imgSize: " + sendImgs.size());
		if(isClickSpace) {
			// With 2 images, two placeholders are appended to give 4 cells, while with 5 images
			// nothing is added. Padding goes at the end, so real images keep their original
			// indexes.
			while(sendImgs.size() < 4) {
				sendImgs.add(new SendImgData(true));
			}
			Utils.logh(TAG, "new imgSize: " + sendImgs.size());
		}
	}

	private Activity context;
	private TransactionInfoData data;
	private int transPosition;
	/**
	 * Overwritten on every bind of a real image, so it refers only to the most recently bound one.
	 */
	private ImageDataSendSmall imageDataSendSmall;
	private List<SendImgData> sendImgs;
	private int imgSize;

	@Override
	public int getCount() {
		return sendImgs.size();
	}

	@Override
	public Object getItem(final int position) {
		return sendImgs.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View repairView, ViewGroup parent) {

		ViewHolder holder;
		if (repairView == null) {
			repairView = View.inflate(context, R.layout.trans_info_picture_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) repairView.findViewById(R.id.trans_item_image);
			repairView.setTag(holder);
		} else {
			holder = (ViewHolder) repairView.getTag();
		}
		
		SendImgData sendImg = sendImgs.get(position);
		
		// Size is applied on every bind, since recycled cells arrive with whatever parameters they
		// last had.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgSize);
		holder.image.setLayoutParams(lp);
		if (sendImg.isNullImg()) {
			holder.image.setBackgroundColor(Color.TRANSPARENT);
			holder.image.setImageDrawable(null);
			repairView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.logh(TAG, "null xxx image item click : " + position);
					// The transaction's isScreen flag suppresses the detail navigation, leaving
					// the placeholder inert.
					if(!data.isScreen) {
						SendDetailActivity.startSendDetailActivity(context, data.id, transPosition);
					}
				}
			});
		} else {
			imageDataSendSmall = new ImageDataSendSmall(context, sendImgs.get(position).getImgName());
			Drawable drawable = imageDataSendSmall.getImageCacheOrLocal();
			if (drawable == null) {
				// A gray background marks the cell while the image loads. On success,
				// notifyDataSetChanged rebinds every cell so this position can pick up the loaded
				// drawable.
				holder.image.setBackgroundColor(Color.rgb(217, 217, 217));
				imageDataSendSmall.getImageContainer(holder.image, new ImageDataBase.ImageDataLoadCallback() {
					@Override
					public void onSuccessResponse() {
						notifyDataSetChanged();
					}
					@Override
					public void onPreExcute() {
					}
					@Override
					public void onErrorResponse() {
					}
				});
			} else {
				holder.image.setImageDrawable(drawable);
			}
			
			repairView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.logh(TAG, "real vvv image item click : " + position);
					
					// The position passed in matches the image's index in data.sendImgs, because
					// placeholders only follow the real images.
					HomepageImagePagerActivity.startImagePagerCustomer(context, position, data);
				}
			});
		}
		
		return repairView;
	}

	/**
	 * Caches the cell's ImageView in the view tag to avoid repeated lookups.
	 */
	class ViewHolder {
		ImageView image;
	}
}
