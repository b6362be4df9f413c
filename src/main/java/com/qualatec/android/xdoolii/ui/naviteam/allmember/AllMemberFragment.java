/*
 * Shows the organisation's people in two switchable modes: a flat list of top-level entries and an
 * avatar mode with one expanded group per entry, each holding a grid of every person beneath it.
 * Both modes read the tree cached in the DepartMember singleton; if it is still null when the
 * activity is created, a GetDepartmentTree request runs in the background first. A swipe on either
 * mode or a tap on the list footer goes through performRefreshAction and a confirmation dialog,
 * which re-fetches the tree and rebinds both adapters. The host activity must implement
 * MemberActionListener to receive back presses and department selections.
 */
package com.qualatec.android.xdoolii.ui.naviteam.allmember;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.android.widget.ExpandedGridView;
import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.request.request.GetDepartmentTree;
import com.qualatec.android.xdoolii.request.request.GetModifyAvatarInfo;
import com.qualatec.android.xdoolii.ui.TuanDuiBaoActivity;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

/**
 * Handles clicks for the back, search and mode-switch buttons itself. The cached rootView means
 * the view lookups in onCreateView run only once, so the view fields stay the same views across
 * view recreation.
 */
public class AllMemberFragment extends BaseFragment implements OnClickListener {

	private static final String LOG_TAG = "AllMemberFragment";
	/**
	 * True while the list layout is visible; passed along on department selection and checked in
	 * onActivityResult to decide whether the avatar grid has to be rebuilt.
	 */
	private boolean isShowingAsList = true;

	private ImageButton switchShow;
	private TextView switchShowText;
	private SwipeRefreshLayout listRefresh;
	private SwipeRefreshLayout expandlistRefresh;
	private ListView listView;
	private ExpandableListView expandListView;

	/**
	 * Assigned in onAttach; a host that does not implement the interface fails there, so it is set
	 * whenever the fragment is attached.
	 */
	private MemberActionListener actionListener;
	private LinearLayout listModeLl;
	private RelativeLayout titleBar;

	@Override
	public void onClick(View v) {
		// Only the three ids registered through setOnClickListenerWrap in onCreateView reach this
		// switch.
		switch (v.getId()) {
		case R.id.member_all_btn_back:
			if (actionListener != null)
				actionListener.onFirstBackButtonClicked();
			break;
		case R.id.member_all_switch_mode:
			// 切换到列表显示人员，不需要去重新load数据。实现方式：只显示ListView。

			if (isShowingAsList) {
				MobclickAgentUtils.onEventClick2AllMemeberAvatarMode(getActivity());
				
				// Only the duration of the avatar rebuild is logged; the button stays disabled
				// while showAsAvatarMode runs synchronously on the UI thread.
				long t = System.currentTimeMillis();
				switchShow.setEnabled(false);
				showAsAvatarMode();
				Utils.logh(LOG_TAG, "showAsAvatarMode time: "
						+ (System.currentTimeMillis() - t));
				// After the switch the icon and label describe the mode the next tap leads to, so
				// avatar mode shows the list icon and text.
				switchShow.setImageDrawable(new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								R.drawable.popup_list)));
				switchShowText.setText(R.string.str_member_mode_list);
				switchShow.setEnabled(true);
			} else {
				// No adapter work here: the list adapter set earlier is reused as is and only the
				// visible layout changes.
				showAsListMode();
				switchShow.setImageDrawable(new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								R.drawable.popup_square)));
				switchShowText.setText(R.string.str_member_mode_avatar);

			}
			break;
		case R.id.member_all_search:
			// The title bar stays hidden while search is open; onActivityResult makes it visible
			// again when the REQUST_CODE_SEARCH_PERSION result arrives.
			Utils.setGone(titleBar);
			MemberSearchActivity.startMemberSearch(getActivity());
			break;
		}

	}

	protected static AllMemberFragment getNewInstance() {
		return new AllMemberFragment();
	}

	/**
	 * Callbacks into the host activity; showInList carries isShowingAsList at the time a
	 * department row was tapped.
	 */
	protected interface MemberActionListener {
		public void onFirstDepartmentItemSelected(ReceiverData departData,
				boolean showInList);

		public void onFirstBackButtonClicked();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with the host class name, so a missing implementation
			// shows up at attach time rather than at the first click.
			actionListener = (MemberActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement MemberActionListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// A null result means the tree has not been loaded yet and triggers the network path
		// below; an empty list is still bound as an empty list.
		ArrayList<ReceiverData> depart = DepartMember.getInstance()
				.getReceiverData(getActivity());

		if (depart != null) {
			MemberFirstListAdapter adapter = new MemberFirstListAdapter(
					getActivity(), depart);
			listView.setAdapter(adapter);
			// Makes the list layout the current one and hides the avatar layout, matching the
			// initial isShowingAsList value of true.
			Utils.setVisibleGone(listModeLl, expandlistRefresh);
		} else {
			Utils.logh(LOG_TAG, "member list is reloading...");
			WaitDialog.getInstance(getActivity()).showWaitDialog();
			// On success (result 1) the cache is read back and bound, mirroring the branch above;
			// on failure the request's own message is toasted and the list stays without an
			// adapter.
			new AsyncTask<Object, Object, Integer>() {

				// Built as a field initialiser, so getActivity is read on the UI thread when the
				// task is created, not inside doInBackground.
				final GetDepartmentTree request = new GetDepartmentTree(
						getActivity());

				@Override
				protected Integer doInBackground(Object... params) {
					return request.connectUrl(60000);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);

					WaitDialog.getInstance(getActivity()).dismissWaitDialog();
					if (1 == result) {
						MemberFirstListAdapter adapter = new MemberFirstListAdapter(
								getActivity(), DepartMember.getInstance()
										.getReceiverData(getActivity()));

						listView.setAdapter(adapter);
						Utils.setVisibleGone(listModeLl, expandlistRefresh);
						Utils.toastShort(R.string.str_toast_receiver_refresh_success,
								getActivity());
					} else {
						Utils.toastShort(request.getRetMsg(), getActivity());
					}
				}

			}.execute(null, null, null);
		}
		
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and wired only the first time; later calls return the same rootView
		// without looking up views again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_member_all, container,
					false);
			switchShow = (ImageButton) rootView
					.findViewById(R.id.member_all_switch_mode);
			switchShowText = (TextView) rootView
					.findViewById(R.id.member_all_switch_mode_text);
			listModeLl = (LinearLayout) rootView
					.findViewById(R.id.member_all_list_mode);
			listRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.member_all_list_refresh);
			listRefresh.setColorSchemeResources(R.color.holo_blue_bright);
			// The spinner is stopped right after performRefreshAction returns, because the real
			// progress is shown by the wait dialog after the user confirms.
			listRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							performRefreshAction();
							// 刷新了即调用；
							listRefresh.setRefreshing(false);
						}
					});

			expandlistRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.member_all_expandlist_refresh);
			expandlistRefresh.setColorSchemeResources(R.color.holo_blue_bright);
			expandlistRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							performRefreshAction();
							expandlistRefresh.setRefreshing(false);
						}
					});

			titleBar = (RelativeLayout) rootView
					.findViewById(R.id.member_all_titlebar);

			setOnClickListenerWrap(this, rootView, new int[] {
					R.id.member_all_btn_back, R.id.member_all_search,
					R.id.member_all_switch_mode });

			listView = (ListView) rootView.findViewById(R.id.member_all_list);
			// listview的footer必须在setAdapter前addFooterView，否则addFooter不起作用；
			LinearLayout llContainer = (LinearLayout) View.inflate(
					getActivity(), R.layout.footer_member_click_to_refresh,
					null);
			// The footer offers the same refresh path as a swipe, so its checks and confirmation
			// dialog apply equally.
			llContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					performRefreshAction();
				}
			});
			listView.addFooterView(llContainer);
			expandListView = (ExpandableListView) rootView
					.findViewById(R.id.member_all_expandlist);
		}

		return rootView;
	}

	/**
	 * Only two request codes are handled here; any other code falls through to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(LOG_TAG, " ::: requestCode: " + requestCode + " resultCode: "
				+ resultCode + " intent: " + data);
		switch (requestCode) {
		case Const.REQUST_CODE_SEARCH_PERSION:
			Utils.setVisible(titleBar);
			return;
		case Const.REQUST_CODE_DETAIL_MEMBER_REFRESH:
			// A missing customer_id (default -1) or a missing avatar string leaves the switch with
			// break, so the result is passed on to super; a cancelled or empty result just
			// returns.
			if (resultCode == Activity.RESULT_OK
					&& data != null) {
				int customerId = data.getIntExtra(
						"customer_id", -1);
				String avatar = data
						.getStringExtra("detail_refresh_avatar");
				if (-1 == customerId || avatar == null)
					break;
				// In list mode nothing is rebuilt; avatar mode is rebuilt from the cache so the
				// changed avatar is redrawn.
				if (!isShowingAsList) {
					showAsAvatarMode();
				}
				return; // 非切换，即使有数据刷新，也不能reload；否则就加载两次了。
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Shows the list layout again without touching the expandable list, which keeps its adapter
	 * and footer.
	 */
	private void showAsListMode() {
		isShowingAsList = true;
		Utils.setVisibleGone(listModeLl, expandlistRefresh);
	}

	/**
	 * Builds a fresh expandable adapter from the cached tree on every call. With null or empty
	 * data the adapter is left as it was, but the avatar layout is still shown.
	 */
	private void showAsAvatarMode() {
		isShowingAsList = false;

		ArrayList<ReceiverData> depart = DepartMember.getInstance()
				.getReceiverData(getActivity());
		if (depart != null && depart.size() > 0) {
			MemberExpandableAdapter adapter = new MemberExpandableAdapter(
					getActivity(), depart) {
				final boolean EXPAND_ONE_ONLY = false;
				private int expandPosition = -1;

				// The override only logs the group position and expansion state before returning
				// the base view.
				@Override
				public View getGroupView(int groupPosition, boolean isExpanded,
						View convertView, ViewGroup parent) {
					View view = super.getGroupView(groupPosition, isExpanded,
							convertView, parent);
					Utils.logh(LOG_TAG, "getGroupView:gp=" + groupPosition
							+ ",isExpand?" + isExpanded + ",expandPostion="
							+ expandPosition);
					return view;
				}
			};

			// The footer is added once per ExpandableListView, so repeated switches do not stack
			// footers or repeat the update-info request.
			if (expandListView.getFooterViewsCount() < 1) {
				// 获取最后更新人信息\时间信息！！
				final View footerView = View.inflate(getActivity(),
						R.layout.footer_member_list, null);
				expandListView.addFooterView(footerView);
				// On success the footer text becomes request.getUpdateInfo(); on failure only the
				// message is logged and the footer keeps its layout text.
				new AsyncTask<Object, Object, Integer>() {

					GetModifyAvatarInfo request = new GetModifyAvatarInfo(
							getActivity());

					@Override
					protected Integer doInBackground(Object... params) {
						return request.connectUrl();
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						if (1 == result) {
							if (footerView != null)
								((TextView) footerView
										.findViewById(R.id.footer_msg))
										.setText(request.getUpdateInfo());
						} else {
							Utils.logh(LOG_TAG, request.getRetMsg());
						}
					}

				}.execute(null, null, null);
			}

			expandListView.setAdapter(adapter);
			// Returning true consumes every group click, so the default expand/collapse never runs
			// and groups stay as the loop below leaves them.
			expandListView
					.setOnGroupClickListener(new OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							return true;
						}
					});

			// Every group is expanded after setAdapter, so every department grid is visible at
			// once.
			for (int i = 0; i < depart.size(); i++) {
				expandListView.expandGroup(i);
			}
		}
		Utils.setVisibleGone(expandlistRefresh, listModeLl);
	}

	/**
	 * Refresh is refused while TuanDuiBaoActivity reports a receiver download in progress or when
	 * there is no connection; each case toasts its own message and no dialog appears.
	 */
	private void performRefreshAction() {
		if (TuanDuiBaoActivity.isReceiverDownloading()) {
			Utils.toastShort(R.string.str_toast_refresh_receiver_loading,
					getActivity());
		} else if (!Utils.isConnected()) {
			Utils.toastShort(R.string.str_toast_network_disconnect,
					getActivity());
		} else {
			showRefreshDialog();
		}
	}

	/**
	 * The confirm action sits on the negative button and cancel on the positive one; cancel passes
	 * a null listener and only closes the dialog.
	 */
	public void showRefreshDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.str_member_refresh_title)
				.setMessage(R.string.str_select_receiver_refresh_msg)
				.setNegativeButton(R.string.str_member_refresh_btn_confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						WaitDialog.getInstance(getActivity()).showWaitDialog();

						new AsyncTask<Object, Object, Integer>() {

							final GetDepartmentTree request = new GetDepartmentTree(
									getActivity());

							@Override
							protected Integer doInBackground(Object... params) {
								return request.connectUrl(60000);
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								WaitDialog.getInstance(getActivity())
										.dismissWaitDialog();
								if (1 == result) {
									// The cache is reset before it is read back, so the list and
									// grid are bound to the data read after the fetch rather than
									// the earlier list.
									DepartMember.getInstance()
											.resetReceiverData(getActivity());
									// This is null until avatar mode has been shown once; the list
									// is always rebound, and the grid only when an adapter exists.
									MemberExpandableAdapter adapter = (MemberExpandableAdapter) expandListView
											.getExpandableListAdapter();

									ArrayList<ReceiverData> depart = DepartMember
											.getInstance().getReceiverData(
													getActivity());
									if (depart != null) {
										// A new list adapter is needed because
										// MemberFirstListAdapter computes its member counts only
										// in its constructor.
										MemberFirstListAdapter l_adapter = new MemberFirstListAdapter(
												getActivity(), depart);
										listView.setAdapter(l_adapter);

										if (adapter != null)
											adapter.notifyMemberChanged(depart);
									}
									Utils.toastShort(
											R.string.str_toast_receiver_refresh_success,
											getActivity());

								} else {
									Utils.toastShort(request.getRetMsg(),
											getActivity());
								}

							}
						}.execute(null, null, null);

					}
				}).setPositiveButton(android.R.string.cancel, null).show();
	}

	/**
	 * One row per top-level entry: departments show an arrow and their total member count, people
	 * show only their name.
	 */
	private class MemberFirstListAdapter extends BaseAdapter {

		private ArrayList<ReceiverData> list;
		private Context context;

		/**
		 * Maps a department id to the number of people anywhere beneath it; filled once in the
		 * constructor.
		 */
		private SparseIntArray departSizeMap;
		private boolean displaySelf = false;

		public MemberFirstListAdapter(Context context,
				ArrayList<ReceiverData> list) {
			this.list = list;
			this.context = context;
			departSizeMap = new SparseIntArray();
			generateDepartSizeMap();
		}

		private final void generateDepartSizeMap() {
			for (ReceiverData data : list) {
				if (data.isDepart()) {
					departSizeMap.put(data.getId(),
							calcDepartSize(data.getChildren()));
				}
			}
		}

		/**
		 * Counts leaves recursively and does not count sub-departments themselves: a department
		 * with two people and a sub-department holding three gives 2 + 3 = 5.
		 */
		private final int calcDepartSize(ArrayList<ReceiverData> childList) {
			int childSize = 0;
			for (ReceiverData child : childList) {
				if (!child.isDepart()) {
					childSize++;
				} else {
					childSize += calcDepartSize(child.getChildren());
				}
			}
			return childSize;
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
			// Uses the position as the id, since rows have no other stable key here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Standard holder reuse: the three views are looked up only when a row is first
			// inflated.
			ListViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_member_all,
						null);
				holder = new ListViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_member_all_li_name);
				holder.num = (TextView) convertView
						.findViewById(R.id.item_member_all_li_num);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.item_member_all_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}

			ReceiverData receiver = (ReceiverData) getItem(position);

			refreshUI(holder, receiver);
			// The listener is replaced on every bind, so a recycled row always acts on the
			// position it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ReceiverData data = (ReceiverData) getItem(position);
					// Departments are handed to the host activity to drill into; people open their
					// detail screen.
					if (data.isDepart()) {
						actionListener.onFirstDepartmentItemSelected(data,
								isShowingAsList);
					} else {
						int operatorId = MainApp.getInstance().getGlobalData()
								.getUserData().getID();
						// displaySelf stays false in this adapter, so tapping the signed-in user's
						// own row only logs.
						if (operatorId == data.getId() && !displaySelf) {
							Utils.logh(LOG_TAG, "user click self.");
						} else {
							CustomerDetailActivity.startCustomerDetail(
									getActivity(), data.getId());
						}
					}
				}

			});
			return convertView;
		}

		private void refreshUI(ListViewHolder holder, ReceiverData data) {
			holder.name.setText(data.getName());
			if (data.isDepart()) {
				Utils.setVisible(holder.arrow, holder.num);
				// SparseIntArray.get returns 0 for an id missing from the map, so such a
				// department shows a count of 0.
				holder.num
						.setText(getString(
								R.string.str_view_receiver_num_in_depart,
								departSizeMap.get(data.getId())));
			} else {
				Utils.setGone(holder.arrow, holder.num);
			}
		}

		private class ListViewHolder {
			private TextView name;
			private TextView num;
			private ImageView arrow;
		}

	}

	/**
	 * Each top-level entry becomes one group with exactly one child, a grid of all people beneath
	 * it. Being static, it reaches the screen only through the Activity passed in.
	 */
	static class MemberExpandableAdapter extends BaseExpandableListAdapter {

		Activity context;
		private ArrayList<ReceiverData> departList;
		/**
		 * Maps each top-level entry id to its flattened list of people. A top-level person maps to
		 * a list holding just that person.
		 */
		private SparseArray<ArrayList<ReceiverData>> childMap;

		/**
		 * Replaces the data, rebuilds the whole map from scratch and tells the view to redraw;
		 * this is the refresh path for an existing adapter.
		 */
		protected void notifyMemberChanged(ArrayList<ReceiverData> departList) {
			this.departList = departList;

			childMap.clear();
			generateChildMap();
			notifyDataSetChanged();
		}

		private int expandPosition = -1;

		public MemberExpandableAdapter(Activity context,
				ArrayList<ReceiverData> depart) {
			// Both arguments are checked up front because generateChildMap iterates over depart
			// right away.
			if (context == null || depart == null) {
				throw new NullPointerException(
						"Null param(s) detected when creating adapter.");
			}
			this.context = context;
			this.departList = depart;
			childMap = new SparseArray<ArrayList<ReceiverData>>();
			generateChildMap();
		}

		private final void generateChildMap() {
			for (ReceiverData depart : departList) {
				ArrayList<ReceiverData> members = new ArrayList<ReceiverData>();
				getDepartMembers(members, depart);
				Utils.logh(LOG_TAG,
						"generated child map " + depart.getName() + ":"
								+ members.size() + " members.");
				childMap.put(depart.getId(), members);
			}
		}

		/**
		 * Depth-first walk that appends people in tree order and descends into every department,
		 * however deep.
		 */
		private final void getDepartMembers(ArrayList<ReceiverData> container,
				ReceiverData optr) {
			if (!optr.isDepart()) {
				container.add(optr);
			} else {
				for (ReceiverData data : optr.getChildren()) {
					getDepartMembers(container, data);
				}
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the whole member list of the group and ignores childPosition, which matches
			// the single child per group.
			return childMap.get(departList.get(groupPosition).getId());
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			// A new view and grid adapter are created on every call and convertView is not reused,
			// so each bind rebuilds the grid cells.
			View view = View.inflate(context,
					R.layout.listitem_member_picmode_child, null);
			ExpandedGridView gridView = (ExpandedGridView) view
					.findViewById(R.id.member_picmode_child_grid);

			// The group id is cast back to int to use as the SparseArray key, the same key
			// generateChildMap stored under.
			MemberFirstGridAdapter adapter = new MemberFirstGridAdapter(
					context, childMap.get((int) getGroupId(groupPosition)));
			gridView.setAdapter(adapter);

			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The toast shows the toString of the whole member list of the group, since
					// getChild returns the list, not one person.
					Toast.makeText(context,
							getChild(groupPosition, childPosition).toString(),
							Toast.LENGTH_SHORT).show();
				}
			});

			return view;
		}

		// each department shows all its members in a single grid child
		@Override
		public int getChildrenCount(int groupPosition) {
			// Always 1, which is why getChild and getChildView work on the whole group.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return departList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return departList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Uses the entry's own id, which is what allows hasStableIds to return true.
			return departList.get(groupPosition).getId();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			ParentHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.listitem_member_picmode_parent, null);
				holder = new ParentHolder();
				holder.parenttv = (TextView) convertView
						.findViewById(R.id.member_picmode_parenttv);
				convertView.setTag(holder);
			} else {
				holder = (ParentHolder) convertView.getTag();
			}

			holder.parenttv.setText(departList.get(groupPosition).getName());

			if (isExpanded) {
				expandPosition = groupPosition;
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; interaction happens on the grid cells inside them.
			return false;
		}

		private class ParentHolder {
			protected TextView parenttv;
		}
	}

	/**
	 * One grid cell per person, showing the name and avatar; clicking opens the detail screen
	 * unless it is the signed-in user.
	 */
	static class MemberFirstGridAdapter extends BaseAdapter {

		private ArrayList<ReceiverData> list;
		Activity context;
		boolean displaySelf = false;

		public MemberFirstGridAdapter(Activity context,
				ArrayList<ReceiverData> list) {
			this.list = list;
			this.context = context;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GridViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.griditem_member_all,
						null);
				holder = new GridViewHolder();
				holder.tv = (TextView) convertView
						.findViewById(R.id.member_all_griditem_tv);
				holder.avatar = (RoundedImageView) convertView
						.findViewById(R.id.member_all_griditem_img);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}

			ReceiverData receiver = (ReceiverData) getItem(position);
			holder.tv.setText(receiver.getName());

			// The image is looked up in cache or local storage first; only when that gives null is
			// it loaded into the view, with default_personnel as the placeholder.
			ImageDataPersonSmall idps = new ImageDataPersonSmall(context,
					receiver.getId(), receiver.getAvatar());
			Drawable d = idps.getImageCacheOrLocal();
			if (d == null) {
				idps.getImageContainer(holder.avatar, null,
						R.drawable.default_personnel, 0);
			} else {
				holder.avatar.setImageDrawable(d);
			}

			// view details of the receiver, except when it is the user himself
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is read again at click time by the captured position, so the click
					// matches the person the cell shows.
					ReceiverData data = (ReceiverData) getItem(position);

					int operatorId = MainApp.getInstance().getGlobalData()
							.getUserData().getID();
					if (operatorId == data.getId() && !displaySelf) {
						Utils.logh(LOG_TAG, "user click self.");
					} else {
						// Uses the for-result variant of the detail launch, unlike list mode,
						// which calls startCustomerDetail.
						CustomerDetailActivity.startCustomerDetailRefreshForResult(
								context, data.getId());
					}
				}
			});
			return convertView;

		}

		private class GridViewHolder {
			private TextView tv;
			private RoundedImageView avatar;
		}

	}

}
