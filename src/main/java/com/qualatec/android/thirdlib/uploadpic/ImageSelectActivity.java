/*
 * Lets the user pick up to four pictures from a grid of device images grouped into albums,
 * counting those UploadBitmap already holds. initData loads buckets from AlbumHelper and prepends
 * an all-pictures bucket whose first item is a blank camera cell. updateGirdView binds the chosen
 * bucket to an ImageGridSelectAdapter, which calls onImageSelect, hasMaxSelected and
 * toastMaxSelected here. A sliding album list switches buckets through whichItemSelected. The
 * finish button copies the picked paths into UploadBitmap and returns result 1002; the camera cell
 * returns 1001 instead.
 */
package com.qualatec.android.thirdlib.uploadpic;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.utils.SafeAnimator;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageSelectActivity extends ParentActivity implements
		View.OnClickListener, ImageGridSelectAdapter.onSelectImageListener {
	final static String TAG = ImageSelectActivity.class.getSimpleName();
	private List<ImageBucket> allAlbum;
	private GridView gridView;
	private ListViewAdapter listViewAdapter;
	private TextView tvFinish;
	private ListView lvPicPath;
	private TextView tv_imgPath_select;
	private RelativeLayout pathListRl;
	/**
	 * Index into allAlbum of the bucket shown in the grid, and also its row in the album panel; 0
	 * is the all-pictures bucket built by initData.
	 */
	private int whichItemSelected = 0;
	/**
	 * Paths picked during this visit. They are merged into UploadBitmap only when finish is
	 * pressed, and until then they count with UploadBitmap's total against the limit of 4.
	 */
	private ArrayList<String> selectList = new ArrayList<String>();
	private final boolean SUPPORT_SD_lISTENER = false;
	private CopyOnWriteArrayList<SDFileObserver> sdFileObserver = new CopyOnWriteArrayList<ImageSelectActivity.SDFileObserver>();
	private boolean isActivityDestory = false;
	
	/**
	 * initViews and initData must both run before updateGirdView, which uses gridView and reads
	 * allAlbum.get(whichItemSelected).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_select);
		initData();
		initViews();

		setOnClickListenerWrap(this, R.id.choose_img_finish,
				R.id.pic_selector_ll, R.id.rl_image_filler);

		//初始化界面数据
		updateGirdView();
	}
	
	@Override
	protected void initViews() {
		super.initViews();

		//配置地址选择按钮
		tvFinish = (TextView) findViewById(R.id.choose_img_finish);
		gridView = (GridView) findViewById(R.id.gridview);
		tv_imgPath_select = (TextView) findViewById(R.id.tv_show_img_path);
		lvPicPath = (ListView) findViewById(R.id.lv_img_select);
		pathListRl = (RelativeLayout) findViewById(R.id.rl_image_filler);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AlbumHelper.getHelper().resetSelectStatus();
	}

	/**
	 * Album buckets come from the shared AlbumHelper, and the all-pictures bucket is put at index
	 * 0. Its list starts with a blank ImageItem whose null imageId makes the grid draw the camera
	 * cell. Its count includes that cell, e.g. 50 pictures give count 51, which the album list
	 * shows as 50.
	 */
	private void initData() {

		allAlbum = new ArrayList<ImageBucket>();
		
		List<ImageItem> dataList = new ArrayList<ImageItem>();
		AlbumHelper helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		allAlbum.addAll(helper.getImagesBucketList(false));
		dataList.add(0, new ImageItem());//此处不设置头信息，在显示时进行特殊处理
		dataList.addAll(helper.getAllPic());
		
		ImageBucket bucket = new ImageBucket();
		bucket.bucketName = getString(R.string.str_trans_pic_path_all);
		bucket.count = dataList.size();//将拍照图加入
		bucket.imageList = dataList;
		allAlbum.add(0, bucket);
	}
	
	/**
	 * 更新图片的呈现列表
	 */
	private void updateGirdView() {
		// A new adapter is built on each album switch and reads that bucket's list directly, so
		// isSelected flags set earlier reappear on return. The grid item click only refreshes; the
		// image view's own click listener handles selection.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//防止点击后由于源画面后覆盖不变，而产生色块闪烁
		final ImageGridSelectAdapter adapter = new ImageGridSelectAdapter(this, allAlbum
				.get(whichItemSelected).imageList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Paths are added only while UploadBitmap holds fewer than 4, so extra ones are dropped;
		// e.g. with 2 held and 3 picked, only the first 2 are added. The list is then cleared and
		// 1002 returned.
		case R.id.choose_img_finish:// 选择完成跳转到编辑页面
			for(String dir: selectList){
				if(UploadBitmap.getSelectUploadCount()<4){
					UploadBitmap.addSelectDirectory(dir);
				}
			}
			selectList.clear();
			setResult(1002);
			finish();
			break;
		// If the panel is open, ListViewOut starts hiding it and returns true, so this tap only
		// closes it. Otherwise the album list is bound, scrolled to the current album and slid in.
		// Picking an album waits for the hide animation before switching, and picking the current
		// one changes nothing.
		case R.id.pic_selector_ll:
			if (!ListViewOut()) {
				if (listViewAdapter == null) {
					listViewAdapter = new ListViewAdapter();
				}
				lvPicPath.setAdapter(listViewAdapter);
				lvPicPath.setSelection(whichItemSelected);
				lvPicPath
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, final int position, long id) {
								ListViewOut(new onOutAnimEndListener() {
									@Override
									public void onOutAnimEnd() {
										if (whichItemSelected != position) {
											tv_imgPath_select
													.setText(allAlbum
															.get(position).bucketName);
											whichItemSelected = position;
											updateGirdView();
										}
									}
								});

							}
						});
				ListViewIn();
			}
			break;
		// Tapping the panel's container closes the list.
		case R.id.rl_image_filler:
			ListViewOut();
		default:
			break;
		}
	}

	/**
	 * Back first closes the album panel, if it is open, and consumes the key; the default handling
	 * runs only when the panel is already closed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 系统返回键被点击
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (ListViewOut()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean ListViewOut() {
		return ListViewOut(null);
	}

	/**
	 * Returns true only when the panel was visible and the slide-down started. The container is
	 * hidden, and listener runs, only in the animation-end callback, so on return the panel may
	 * still be showing.
	 */
	private boolean ListViewOut(final onOutAnimEndListener listener) {
		boolean rt = false;
		if (pathListRl.getVisibility() == View.VISIBLE) {
			new SafeAnimator(this).startGoneAnimator(lvPicPath,
					R.anim.ac_slide_down_out,
					new SafeAnimator.onAnimationEndListener() {
						@Override
						public void onAnimationEnd() {
							pathListRl.setVisibility(View.GONE);
							if (listener != null)
								listener.onOutAnimEnd();
						}
					});
			rt = true;
		}
		return rt;
	}

	/**
	 * Does nothing if the panel is already visible; the container is shown before the slide-up
	 * starts so the list can be seen while it animates.
	 */
	private void ListViewIn() {
		if (pathListRl.getVisibility() == View.GONE) {
			pathListRl.setVisibility(View.VISIBLE);
			new SafeAnimator(this).startVisibleAnimator(lvPicPath,
					R.anim.ac_slide_up_in);
		}
	}

	private interface onOutAnimEndListener {
		void onOutAnimEnd();
	}

	/**
	 * One row per bucket in allAlbum, with a mark on whichItemSelected, the image count and a
	 * cover image loaded through this adapter's own BitmapCache.
	 */
	class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allAlbum.size();
		}

		@Override
		public Object getItem(int position) {
			return allAlbum.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		BitmapCache bitmapCache = new BitmapCache();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageBucket item = allAlbum.get(position);
			if (convertView == null) {
				convertView = View.inflate(ImageSelectActivity.this,
						R.layout.list_dir_item, null);
			}
			ImageView ivIsSelected = ViewHolderUtils.get(convertView,
					R.id.iv_which_selected);
			if (position == whichItemSelected) {
				ivIsSelected.setVisibility(View.VISIBLE);
			} else {
				ivIsSelected.setVisibility(View.GONE);
			}
			TextView tvCount = ViewHolderUtils.get(convertView,
					R.id.id_dir_item_count);
			tvCount.setText(getString(R.string.str_trans_pic_path_num,
					position == 0 ? item.count - 1 : item.count));// 第一个条目由于是"所有图片",数量的时候会包含"拍照"那一列，故取差值

			TextView tvName = ViewHolderUtils.get(convertView,
					R.id.id_dir_item_name);
			if (!TextUtils.isEmpty(item.bucketName))
				tvName.setText(item.bucketName);

			ImageView img = ViewHolderUtils.get(convertView,
					R.id.id_dir_item_image);

			// An empty bucket, or an all-pictures bucket holding only the camera item, makes get
			// throw. That exception is caught, and the recycled row keeps whatever cover it showed
			// before.
			int index = position == 0 ? 1 : 0;// 第1条默认是"所有图片"，第2条默认为第一个相册
			try {
				img.setTag(item.imageList.get(index).imagePath);
				bitmapCache.displayBmp(img,
						item.imageList.get(index).thumbnailPath,
						item.imageList.get(index).imagePath, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Same path check as the grid adapter's callback: a bitmap whose source path no longer equals
	 * the image view's tag after row recycling is dropped.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
					return;
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};

	/**
	 * Caches child views per row in a SparseArray stored as the row's tag, so findViewById runs
	 * once per id per row. The row tag holds nothing else; cover paths go on the child image
	 * view's tag instead.
	 */
	static class ViewHolderUtils {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> holder = (SparseArray<View>) view.getTag();
			if (holder == null) {
				holder = new SparseArray<View>();
				view.setTag(holder);
			}
			View childView = holder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				holder.put(id, childView);
			}
			return (T) childView;
		}
	}

	/**
	 * 当选择的图片达到最大数时
	 */
	public boolean hasMaxSelected() {
		if (UploadBitmap.getSelectUploadCount() + selectList.size() >= 4) { //已到达最高限额
			return true;
		}
		return false;
		
	}


	/**
	 * selectList does not check for duplicates, and remove drops only one matching path. The
	 * finish label shows the picked count and the slots left, which is 4 minus UploadBitmap's
	 * count.
	 */
	public void onImageSelect(String path, boolean isSelected) {
		if (isSelected) {
			selectList.add(path);
		} else {
			selectList.remove(path);
		}
		tvFinish.setText(getString(R.string.str_trans_finish_img, selectList.size(), 4 - UploadBitmap.getSelectUploadCount()));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	/**
	 * Shows the same remaining-slot number as the finish label, which leaves out this visit's
	 * picks.
	 */
	@Override
	public void toastMaxSelected() {
		toastShort(getString(R.string.str_trans_max_img, 4 - UploadBitmap.getSelectUploadCount()));
	}

	/**
	 * Walks rootDir breadth-first, using list as a queue. It creates an SDFileObserver for the
	 * directory paths it meets and keeps them in sdFileObserver.
	 */
	private List<File> setFileObserver(String rootDir) {
		ArrayList<File> fileList = new ArrayList<File>();
		LinkedList<File> list = new LinkedList<File>();
		File rootFile = new File(rootDir);
		File file[] = rootFile.listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isDirectory()) {
				list.add(file[i]);
				SDFileObserver fileObserver = new SDFileObserver(
						file[i].getAbsolutePath());
				sdFileObserver.add(fileObserver);
			}
		}
		File temp_file;
		while (!list.isEmpty()) {
			temp_file = (File) list.removeFirst();// 首个目录
			if (temp_file.isDirectory()) {
				SDFileObserver fileObserver = new SDFileObserver(
						temp_file.getAbsolutePath());
				sdFileObserver.add(fileObserver);

				file = temp_file.listFiles();
				if (file != null) {
					for (int i = 0; i < file.length; i++) {
						if (file[i].isDirectory()) {
							list.add(file[i]);
							SDFileObserver f = new SDFileObserver(
									file[i].getAbsolutePath());
							sdFileObserver.add(f);
						}
					}
				}
			}
		}
		return fileList;
	}

	private class SDFileObserver extends FileObserver {
		public SDFileObserver(String path) {
			super(path);
		}

		/**
		 * Creations are only logged; a deletion also calls resetHasBuildImagesBucketList on the
		 * shared AlbumHelper.
		 */
		@Override
		public void onEvent(int event, String path) {
			int action = event & FileObserver.ALL_EVENTS;//取出低12位
            switch(action){
            case FileObserver.CREATE:
            	Log.i(TAG, "event: 文件或目录被创建, path: " + path);
            	break;
            case FileObserver.DELETE:
                Log.i(TAG,"event: 文件或目录被删除, path: "+path);
                AlbumHelper.getHelper().resetHasBuildImagesBucketList();
                break;
            }
		}
	}
}
