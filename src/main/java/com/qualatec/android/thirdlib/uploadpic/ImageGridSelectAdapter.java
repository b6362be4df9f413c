/*
 * Grid adapter for picking images. Cell 0 can be a camera cell, which finishes the hosting
 * activity with result 1001. Every other cell shows an ImageItem's thumbnail through BitmapCache,
 * with a check mark. The host activity must implement onSelectImageListener: taps toggle
 * ImageItem.isSelected and report the change to it, and new picks are refused once hasMaxSelected
 * is true. Thumbnails load asynchronously, so each image view is tagged with its item's imagePath,
 * and the callback applies a bitmap only if its source path still matches that tag.
 */
package com.qualatec.android.thirdlib.uploadpic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.List;

public class ImageGridSelectAdapter extends BaseAdapter {
	final String TAG = getClass().getSimpleName();
	Activity activity;
	List<ImageItem> dataList;
	private onSelectImageListener listener;
	private int picSize;

	public interface onSelectImageListener {
		/** 图片选中返回路径 */
		void onImageSelect(String path, boolean isSelected);

		void toastMaxSelected();

		/** 达到最高限制 */
		boolean hasMaxSelected();
	}

	/**
	 * Throws a ClassCastException with its own message if the activity lacks
	 * onSelectImageListener. picSize is the square cell edge: screen width minus four padding
	 * units, split into three columns with integer division; e.g. width 1080 and padding 12 give
	 * (1080 - 24 - 24) / 3 = 344 px.
	 */
	public ImageGridSelectAdapter(Activity activity, List<ImageItem> list) {
		this.activity = activity;
		try {
			listener = (onSelectImageListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implements onImageSelectListener");
		}

		dataList = list;
		cache = new BitmapCache();
		DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData()
				.getMetrics(activity);
		picSize = (outMetrics.widthPixels
				- (activity.getResources()
						.getDimensionPixelSize(R.dimen.view_item_padding_smaller))
				* 2 - (activity.getResources()
				.getDimensionPixelSize(R.dimen.view_item_padding_smaller))
				* 2) / 3;
	}

	public int getCount() {
		if (dataList != null) {
			return dataList.size();
		}
		return 0;
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	BitmapCache cache;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageItem item = dataList.get(position);
		
		final Holder holder;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_image_grid, null);
			holder = getHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 对拍照区域布局进行相关设置
		if (position == 0 && item.imageId == null) {
			Utils.setVisibleGone(holder.takeNewPhotoArea, holder.existingPhotoArea,
					holder.selected);
			holder.takeNewPhotoArea
					.setOnClickListener(new View.OnClickListener()// 这里不设置照相逻辑
					{
						@Override
						public void onClick(View v) {
							//finish的同时返回一个验证码给上级界面
							activity.setResult(1001);
							activity.finish();
						}
					});
			
		} else { // 普通的图片
			// A recycled view may have been the camera cell, so both branches set the visibility
			// of both areas explicitly.
			Utils.setVisibleGone(holder.existingPhotoArea, holder.takeNewPhotoArea);

			// The tag is set before displayBmp so that both a synchronous cache hit and a late
			// callback can be matched against this item.
			holder.imageView.setTag(item.imagePath);
			cache.displayBmp(holder.imageView, item.thumbnailPath,
					item.imagePath, callback);
			Utils.setVisible(holder.selected);

			// The icon is rebuilt from the model flag on each bind, so the selection survives
			// scrolling and view recycling.
			if (item.isSelected) {
				holder.selected.setImageResource(R.drawable.icon_select_rect_yes);
			} else {
				holder.selected.setImageResource(R.drawable.icon_select_rect_no);
			}

			final Holder holderForClick = holder;
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 初始：未选中
					// 如果达到最大限制,并且点击了该条目
					//1、已经达到选择上限，且当前图已被选中，那么取消选中
					//2、已经达到选择上限，且当前图没被选中，那么toast提示不能选更多
					if (listener.hasMaxSelected()) {
						if (item.isSelected) {
							item.isSelected = false;
							holderForClick.selected
									.setImageResource(R.drawable.icon_select_rect_no);
							listener.onImageSelect(item.imagePath, false);
						} else {
							listener.toastMaxSelected();
						}
					} else {
						// Below the limit a tap toggles the item. The listener then adds the path
						// to, or removes it from, the activity's pick list, and that list is what
						// hasMaxSelected counts.
						item.isSelected = !item.isSelected;
						if (item.isSelected) {
							holderForClick.selected
									.setImageResource(R.drawable.icon_select_rect_yes);
						} else {
							holderForClick.selected
									.setImageResource(R.drawable.icon_select_rect_no);
						}
						listener.onImageSelect(item.imagePath, item.isSelected);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Compares params[0] (the sourcePath from BitmapCache) with the view tag. A mismatch means the
	 * view has since been bound to another item, so the late bitmap is dropped.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};

	class Holder {
		private ImageView imageView;
		private ImageView selected;
		private View existingPhotoArea;
		private View takeNewPhotoArea;
	}

	/**
	 * Called once per inflated view; it forces the camera area and the image view to picSize by
	 * picSize so every cell is the same square.
	 */
	private final Holder getHolder(View convertView) {
		Holder holder = new Holder();
		holder.imageView = (ImageView) convertView.findViewById(R.id.image);
		holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
		holder.existingPhotoArea = (View) convertView
				.findViewById(R.id.griditem_image_area_exsiting);
		holder.takeNewPhotoArea = (View) convertView
				.findViewById(R.id.griditem_image_area_takephoto);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picSize,picSize);
		holder.takeNewPhotoArea.setLayoutParams(params);
		RelativeLayout.LayoutParams ivparam = new RelativeLayout.LayoutParams(picSize, picSize);
		holder.imageView.setLayoutParams(ivparam);
		return holder;
	}
}
