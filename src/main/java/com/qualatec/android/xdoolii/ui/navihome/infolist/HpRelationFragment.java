/*
 * Personal-relation list that loads pages of RelationData through GetPersonalInfosRequest.
 * needRefresh reports whether the global personal-info counter is above zero; when it is, it also
 * resets the counter and broadcasts a direct count refresh. The comment and praise push receivers,
 * live from onStart to onStop, do not reload the list; they only broadcast a count-refresh intent.
 * The inner adapter draws each row and routes avatar, name and row clicks to detail screens. A
 * long press offers deleting one item or all items, and either delete reloads the list from the
 * start once the request finishes.
 */
package com.qualatec.android.xdoolii.ui.navihome.infolist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.RelationData;
import com.qualatec.android.xdoolii.request.request.DeleteMyRelativeRequest;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetPersonalInfosRequest;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.umeng.AbsActivePushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.CommentPushData;
import com.qualatec.android.xdoolii.umeng.entity.PraisePushData;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class HpRelationFragment extends ParentPtrListFragment {

	/**
	 * Returns true only while the global count is above zero, and reading it has side effects: the
	 * count is set to 0 and a broadcast is sent. An immediate second call therefore returns false.
	 */
	@Override
	protected boolean needRefresh() {
		boolean refresh = false;
		if (MainApp.getInstance().getGlobalData().mesInfoCount
				.getPersonalInfoNum() > 0) {
			/** 判断有新消息时，修改新消息条数为0 **/
			MainApp.getInstance().getGlobalData().mesInfoCount
					.setPersonalInfoNum(0);
			/** 发送刷新新消息数的广播 **/
			Intent intent = new Intent(
					"tuanduibao.action.receiver.HP_NUM_REFRESH_DIRECTLY_RECEIVER");
			getActivity().sendBroadcast(intent);
			refresh = true;
		}
		return refresh;
	}

	@Override
	protected View onCreateViewInit(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_homepage_relation,
				container, false);
		initPtrListView(rootView, R.id.hp_relation_list);
		return rootView;
	}

	private CommentReceiver commentReceiver = new CommentReceiver();

	private class CommentReceiver extends
			AbsActivePushDataReceiver<CommentPushData> {

		@Override
		protected void process(CommentPushData pushData) {
			Utils.logh(getLogTag(), "CommentReceiver process ...");
			// Only signals other components to refresh their counts; this list itself is not
			// reloaded here.
			getActivity().sendBroadcast(
					new Intent(
							"tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER"));
		}

		@Override
		protected String getLogTag() {
			return "CommentReceiver";
		}

		@Override
		protected String getAction() {
			return "com.qualatec.tdb.action.COMMENT_RECEIVED";
		}

	}

	private PraiseReceiver praiseReceiver = new PraiseReceiver();

	private class PraiseReceiver extends
			AbsActivePushDataReceiver<PraisePushData> {

		@Override
		protected void process(PraisePushData pushData) {
			Utils.logh(getLogTag(), "PraiseReceiver process ...");
			getActivity().sendBroadcast(
					new Intent(
							"tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER"));
		}

		@Override
		protected String getLogTag() {
			return "PraiseReceiver";
		}

		@Override
		protected String getAction() {
			return "com.qualatec.tdb.action.PRAISE_RECEIVED";
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.logh(getLogTag(), "onStart");
		// 评论广播
		getActivity().registerReceiver(commentReceiver,
				commentReceiver.getIntentFilter());
		// 点赞广播
		getActivity().registerReceiver(praiseReceiver,
				praiseReceiver.getIntentFilter());
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.logh(getLogTag(), "onStop");
		getActivity().unregisterReceiver(commentReceiver);
		getActivity().unregisterReceiver(praiseReceiver);
	}

	@Override
	protected String getLogTag() {
		return HpRelationFragment.class.getSimpleName();
	}

	@Override
	protected int getLastStartId() {
		RelationData data;
		data = (RelationData) ptrListAdapter.getLastItem();
		// The last row's id becomes the paging start id; an empty adapter gives -1.
		return data == null ? -1 : data.getId();
	}

	@Override
	protected ParentPtrListAdapter getPtrListAdapter(
			PullToRefreshListView ptrListView) {
		return new RelationAdapter(getActivity(), ptrListView);
	}

	private class RelationAdapter extends ParentPtrListAdapter {

		public RelationAdapter(Activity context, PullToRefreshListView ptrList) {
			super(context, ptrList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler holder;

			// Holder pattern: a new row is inflated and its holder stored in the tag, while a
			// recycled row reuses the tag. Listeners are rebuilt on every call because a recycled
			// row may now show another position.
			if (convertView == null) {

				convertView = View.inflate(context,
						R.layout.listitem_hp_relation_info, null);

				holder = getViewHolder(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ViewHodler) convertView.getTag();
			}
			final RelationData data = (RelationData) getItem(position);

			// The avatar loads asynchronously with default_personnel as the placeholder.
			loadImageDataAsync(holder.avatarRiv, new ImageDataPersonSmall(
					context, data.getCreatorId(), data.getAvatarUrl()),
					R.drawable.default_personnel);
			// The literal codes 2, 1 and 3 match AVATAR_CLICK, NAME_CLICK and CONVERTVIEW_CLICK in
			// onMyRelationAllListener.
			holder.avatarRiv.setOnClickListener(new onMyRelationAllListener(2,
					position));
			holder.creatorNameTv.setText(data.getCreatorName());
			holder.creatorNameTv.setOnClickListener(new onMyRelationAllListener(
					1, position));
			holder.contentTv.setText(data.getContent(HpRelationFragment.this.getActivity()));
			holder.timeTv.setText(data.getTime());

			convertView.setOnClickListener(new onMyRelationAllListener(3,
					position));
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showOperationListDialog(data);
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});

			return convertView;
		}

		protected void showOperationListDialog(final RelationData data) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setItems(new String[] {
					getString(R.string.str_relative_delete),
					getString(R.string.str_relative_delete_all) },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into the items array: 0 deletes the single item
							// at once, and 1 asks for confirmation before deleting all.
							switch (which) {
							case 0:
								deleteInfo(data, DeleteMyRelativeRequest.DeleteInfoType.DELETE_ONE);
								break;

							case 1:
								deleteAllInfoConfirmDialog(data);
								break;
							default:
								break;
							}
						}
					});
			builder.create().show();

		}
		
		
		private void deleteAllInfoConfirmDialog(final RelationData data) {
			// 删除确认的对话框
			new AlertDialog.Builder(context)
					.setMessage(R.string.str_relative_delete_all_info)
					.setPositiveButton(android.R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
							
									// Only OK triggers the delete-all request; the cancel button
									// has a null listener and just closes the dialog.
									deleteInfo(data, DeleteMyRelativeRequest.DeleteInfoType.DELETE_ALL);

								}
							}).setNegativeButton(android.R.string.cancel, null)
					.show();
		}

		private void deleteInfo(final RelationData data,
				DeleteMyRelativeRequest.DeleteInfoType deleteType) {
			// Both delete types send data.getId(); only deleteType tells the server whether one
			// item or all items go.
			RequestTask requestTask = new RequestTask(
					new DeleteMyRelativeRequest(context, data.getId(),
							deleteType), HpRelationFragment.this.getActivity());
			requestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

				@Override
				public void onPostExecute(Integer result,
						ExtendsRequest request) {
					// Reloads from the start after every delete, whatever the result, so the rows
					// follow the server's state.
					getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
				}
			}).execute();
		}

		private ViewHodler getViewHolder(View convertView) {
			ViewHodler holder = new ViewHodler();

			holder.avatarRiv = (RoundedImageView) convertView
					.findViewById(R.id.hp_relation_info_avatar);
			holder.creatorNameTv = (TextView) convertView
					.findViewById(R.id.hp_relation_info_creator_name);
			holder.contentTv = (TextView) convertView
					.findViewById(R.id.hp_relation_info_content);
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.hp_relation_info_time);

			return holder;
		}

		private class ViewHodler {
			protected RoundedImageView avatarRiv;
			protected TextView creatorNameTv;
			protected TextView contentTv;
			protected TextView timeTv;
		}

		/**
		 * Stores only the click kind and the row position; the item is fetched from ptrListAdapter
		 * when the click happens.
		 */
		private class onMyRelationAllListener implements View.OnClickListener {

			private int type;
			private int position;

			public static final int NAME_CLICK = 1;
			public static final int AVATAR_CLICK = 2;
			public static final int CONVERTVIEW_CLICK = 3;

			public onMyRelationAllListener(int type, int position) {
				this.type = type;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				switch (type) {
				case NAME_CLICK:
				case AVATAR_CLICK:
					// Utils.isNotOperator on the creator id decides the target. True opens that
					// creator's customer detail; false broadcasts OPEN_CENTER.
					if (Utils.isNotOperator(((RelationData) ptrListAdapter.getItem(position)).getCreatorId())){
						//跳转客户详情页面
						CustomerDetailActivity.startCustomerDetail(context,((RelationData) ptrListAdapter.getItem(position)).getCreatorId());
					}else{
						//跳转到帐号中心页面
						context.sendBroadcast(new Intent("tuanduibao.action.receiver.OPEN_CENTER"));
					}
					break;

				case CONVERTVIEW_CLICK:
					RelationData data = (RelationData) ptrListAdapter
							.getItem(position);
					// isTransactInfo chooses which detail screen opens for the content id: send
					// detail when true, colleague-circle detail when false.
					if (data.isTransactInfo()) {
						SendDetailActivity.startSendDetailActivity(
								HpRelationFragment.this.getActivity(),
								data.getContentId());
					} else {
						ColleagueCircleDetailActivity
								.startColleagueCircleDetailActivity(
										HpRelationFragment.this.getActivity(),
										data.getContentId());
					}
					break;
				default:
					break;
				}

			}

		}

	}

	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		if (!preRequestCheck(type)) {

			ptrRequestTask = new RequestTask(new GetPersonalInfosRequest(
					getActivity(), getStartId(type)));

			ptrRequestTask
					.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

						@Override
						public void onPostExecute(Integer result,
								ExtendsRequest request) {
							postRequest(result, request.getListData(),
									request.getRetMsg(), type);
							// needRefresh() is called here only for its side effects, and its
							// return value is ignored. For example, with a count of 3 and an INIT
							// load returning 1, the count becomes 0 and the count-refresh
							// broadcast is sent.
							if (result.intValue() == 1
									&& (type == DataRequestType.DATA_REQUEST_INIT
											|| type == DataRequestType.DATA_REQUEST_DOWN_REFRESH)) {
								needRefresh();
							}
						}
					}).execute();
		}
	}

}
