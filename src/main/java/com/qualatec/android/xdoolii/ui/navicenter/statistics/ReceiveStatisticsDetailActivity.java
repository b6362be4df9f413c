/*
 * Lists the members counted under one statistics reason for one operator. The reason id, title and
 * opId arrive as intent extras from startReceiveStatistics. onCreate builds the views, sets the
 * title and starts a GetReasonTypeRequest only when isInvalideId rejects neither id. The request
 * runs in a RequestTask tied to an EmptyViewProxy, whose retry button restarts the same request,
 * and its result becomes a StatisticsDetailAdapter on the list. Both the title and each row prefix
 * switch wording depending on whether opId equals the current user data's ID.
 */
package com.qualatec.android.xdoolii.ui.navicenter.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.ReasonTypeData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetReasonTypeRequest;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

import java.util.ArrayList;

/**
 * 我的统计页面详情页面
 * */
public class ReceiveStatisticsDetailActivity extends ParentActivity {
	protected static final String TAG = "ReceiveStatisticsDetailActivity";
	private static final String BUNDLE_RECEIVE_STATISTICS_LABEL_ID = "receive_statistics_labelId";
	private static final String BUNDLE_RECEIVE_STATISTICS_TITLE = "receive_statistics_title";
	private static final String BUNDLE_RECEIVE_STATISTICS_OID = "receive_statistics_oid";
	
	/**
	 * Holds the latest request, which is replaced on every retry; onDestroy cancels whichever one
	 * is current.
	 */
	RequestTask requestTask;

	private EmptyViewProxy emptyViewProxy;

	private StatisticsDetailAdapter statisticsDetailAdapter;
	private ListView mListView;
	
	private int labelId;
	/**
	 * Reason name from the intent, used in the screen title and in every row's prefix text.
	 */
	public String title;
	private int opId;
	public boolean flag = false;
	public static void startReceiveStatistics(Activity context, int labelId, String title, int opId) {
		Intent intent = new Intent(context,ReceiveStatisticsDetailActivity.class);
		intent.putExtra(BUNDLE_RECEIVE_STATISTICS_LABEL_ID, labelId);
		intent.putExtra(BUNDLE_RECEIVE_STATISTICS_TITLE, title);
		intent.putExtra(BUNDLE_RECEIVE_STATISTICS_OID, opId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras default to 0 for both ids, which are then checked by isInvalideId.
		labelId = getIntent().getIntExtra(BUNDLE_RECEIVE_STATISTICS_LABEL_ID, 0);
		title = getIntent().getStringExtra(BUNDLE_RECEIVE_STATISTICS_TITLE);
		opId = getIntent().getIntExtra(BUNDLE_RECEIVE_STATISTICS_OID, 0);
		setContentView(R.layout.activity_statistics_detail);
		// Order matters: initViews creates emptyViewProxy and mListView, which initListInfo passes
		// to RequestTask and uses in its callback.
		if (!isInvalideId(labelId) && !isInvalideId(opId)) {
			initViews();
			updateViewsInfo();
			initListInfo();
		}
	}

	private void initListInfo() {
		
		// The cast in the callback relies on the request being the GetReasonTypeRequest built
		// here.
		requestTask = new RequestTask(new GetReasonTypeRequest(this, labelId, opId),
				emptyViewProxy);
		requestTask.setOnPostExecuteListener(
				new RequestTask.OnPostExecuteListener() {
					@Override
					public void onPostExecute(Integer ret, ExtendsRequest request) {
						// A new adapter is built on each completion, including after a retry, and
						// replaces the previous one.
						statisticsDetailAdapter = new StatisticsDetailAdapter(ReceiveStatisticsDetailActivity.this,
								((GetReasonTypeRequest) request).getReasonTypeDataList());
						mListView.setAdapter(statisticsDetailAdapter);
					}
				}).execute();
	}
	
	@Override
	protected void updateViewsInfo() {
		String string = title;
		final String str_pc_statistics_title;
		// The same test as the row prefix: the personal-center wording when opId is the current
		// user's ID, otherwise the customer wording, each formatted with title.
		if (opId == MainApp.getInstance().getGlobalData().getUserData().getID()) {
			string = String.format(getResources().getString(R.string.str_personal_center_statistics_title), title);
			str_pc_statistics_title = string;
		} else {
			string = String.format(getResources().getString(R.string.str_personal_customer_statistics_title), title);
			str_pc_statistics_title = string;
		}
		
		((TextView)(findViewById(R.id.title))).setText(str_pc_statistics_title);
	}

	@Override
	protected void initViews() {
		emptyViewProxy = new EmptyViewProxy(this);
		LinearLayout rootView = (LinearLayout)findViewById(R.id.statistics_detail_ll_filler);
		// Inserts the proxy view as the layout's child at index 1, filling the parent.
		rootView.addView(emptyViewProxy.getProxyView(), 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyViewProxy.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
			
			@Override
			public void onRetryClick() {
				// Retry reissues the whole request and replaces requestTask.
				initListInfo();
			}
		});
		mListView = (ListView) findViewById(R.id.statistics_detail_list);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the latest task is cancelled; requestTask stays null when onCreate skipped loading
		// because an id was rejected.
		if (requestTask != null) {
			requestTask.cacelTask();
		}
	}

	protected final class StatisticsDetailAdapter extends BaseAdapter {

		private static final String LOG_TAG = "StatisticsDetailAdapter";

		private ArrayList<ReasonTypeData> list;

		private Context context; // 上下文

		public StatisticsDetailAdapter(Context context,
				ArrayList<ReasonTypeData> list) {
			this.list=list;
			this.context=context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context,
						R.layout.listitem_statistics_detail, null);

				holder.avatar = (ImageView) convertView
						.findViewById(R.id.member_item_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.member_item_name);
				holder.depart = (TextView) convertView
						.findViewById(R.id.member_item_depart);
				holder.hintInfo = (TextView) convertView
						.findViewById(R.id.member_item_value);
				holder.prefix = (TextView) convertView
						.findViewById(R.id.member_item_prefix);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// getItem returns Object, so the item is cast back to ReasonTypeData.
			ReasonTypeData data = (ReasonTypeData) getItem(position);
			holder.name.setText(data.getNm());
			holder.depart.setText(data.getDname());
			// Chooses the prefix wording with the same opId-versus-current-user test as
			// updateViewsInfo and fills in title.
			if (opId == MainApp.getInstance().getGlobalData().getUserData().getID()) {
				holder.prefix.setText(String.format(getResources().getString(R.string.str_personal_center_statistics_times), title));
			} else {
				holder.prefix.setText(String.format(getResources().getString(R.string.str_personal_customer_statistics_times), title));
			}
			
			// The count is padded with spaces, so 5 shows as " 5 ".
			holder.hintInfo.setText(" "+data.getCount()+" ");
			Utils.setVisible(holder.hintInfo);
			// The avatar is set on every bind, since a recycled row still shows the previous
			// member's image.
			loadAvatar(holder.avatar, data.getImg(), data.getId());
			return convertView;
		}

		/**
		 * Uses a cached or local drawable when getImageCacheOrLocal returns one; only when it
		 * returns null does it pass avatarIv and default_personnel to getImageContainer.
		 */
		private void loadAvatar(ImageView avatarIv, String imageName, int id) {
			Utils.logh(LOG_TAG, "image name : " + imageName);
			// With no image name the avatar view shows default_personnel.
			if (imageName == null) {
				avatarIv.setImageResource(R.drawable.default_personnel);
			} else {
				ImageDataPersonSmall imageData = new ImageDataPersonSmall(context, id,
						imageName);
				Drawable d = imageData.getImageCacheOrLocal();
				if (d == null) {
					imageData.getImageContainer(avatarIv, null,
							R.drawable.default_personnel, 0);
				} else {
					avatarIv.setImageDrawable(d);
				}
			}
		}

		class ViewHolder {
			protected ImageView avatar;
			protected TextView name;
			protected TextView depart;
			protected TextView hintInfo;
			protected TextView prefix;
		}
	}
}
