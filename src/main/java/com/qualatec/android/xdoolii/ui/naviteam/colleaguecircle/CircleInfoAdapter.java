/*
 * Binds the pull-to-refresh list of colleague-circle posts, one CircleInfoData per row, and
 * handles the actions taken on those rows. getView fills each recycled row with the avatar, name
 * and time, a delete button on the user's own posts, collapsible text, pictures, praise names and
 * comments. Row clicks go through OnItemChildClickListener and OnItemsLongClickListener, which
 * call the activity or the dialogs in this class. The delete and screen dialogs send requests and
 * update the list only when the result is 1. Comment taps and name-link taps both post messages to
 * handler, which uses their order to decide whether a tap opens a reply.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.circle.CircleCommentData;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SetPraise;
import com.qualatec.android.xdoolii.request.request.circle.DeleteCircleRequest;
import com.qualatec.android.xdoolii.request.request.circle.ScreenCircleRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.security.InvalidParameterException;

public class CircleInfoAdapter extends ParentPtrListAdapter {
	private final static String TAG = CircleInfoAdapter.class.getSimpleName();

	private ColleagueCircleActivity context;
	/**
	 * Holds the expanded or collapsed state of each post's text, keyed by list position; it is
	 * cleared whenever positions or contents shift, so a stale state is never applied to a
	 * different post.
	 */
	private final SparseBooleanArray mCollapsedStatus;

	private static final int MSG_CLICK_TO_LINK = 1;
	private static final int MSG_CLICK_TO_REPLY_COMMENT = 2;

	public CircleInfoAdapter(ColleagueCircleActivity context,
			PullToRefreshListView ptrListView) {
		super(context, ptrListView);
		this.context = context;
		mCollapsedStatus = new SparseBooleanArray();
	}

	@Override
	public void resetPostExecute() {
		mCollapsedStatus.clear();
	}

	/**
	 * Appends the comment to the post's data and rebinds every row, which rebuilds that post's
	 * comment lines in updateCommentRegion.
	 */
	public void refreshItemComment(CircleInfoData circleData,
			int commentInsertPos, CircleCommentData comment) {
		circleData.addComments(comment);
		notifyDataSetChanged();
	}

	/**
	 * Marks the post as screened so getView shows the hidden-content text in place of its content;
	 * collapse states are cleared because that row's text changes.
	 */
	public void refreshItemScreen(CircleInfoData circleData) {
		circleData.setScreen(true);
		resetPostExecute();
		notifyDataSetChanged();
	}

	/**
	 * Removes the post whose id is circleId, using the click position only as a first guess.
	 * Example: a tap at position 3 on id 42, after a refresh moved id 42 to position 5, leaves id
	 * 40 at 3, so the loop removes index 5. If the id is not found, nothing is removed.
	 */
	public void deleteItem(int circleClickPos, int circleId) {
		CircleInfoData tmpCircleData = getItem(circleClickPos);

		// the list data may be out of sync with the click position, so the
		// item id is checked as well and searched for when it differs
		Utils.logh(TAG, "screenItem " + tmpCircleData);
		if (tmpCircleData == null) {
			notifyDataSetChanged();
		} else if (tmpCircleData.getId() == circleId) {
			resetPostExecute();
			super.deleteItem(circleClickPos);
		} else {
			for (int i = 0; i < getCount(); i++) {
				CircleInfoData detailData = (CircleInfoData) getItem(i);
				if (detailData.getId() == circleId) {
					resetPostExecute();
					super.deleteItem(i);
					break;
				}
			}
		}
	}

	@Override
	public CircleInfoData getItem(int position) {
		return (CircleInfoData) super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CircleViewHodler holder = null;

		// View-holder pattern: views are looked up once per inflated row and fetched from its tag
		// when the row is recycled.
		if (convertView == null) {
			convertView = View
					.inflate(context, R.layout.listitem_circle_public_info,
							null);
			holder = CircleViewHodler.getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CircleViewHodler) convertView.getTag();
		}

		final CircleInfoData data = (CircleInfoData) getItem(position);

		loadImageDataAsync(holder.avatarRiv, new ImageDataPersonSmall(context,
				data.getOperatorId(), data.getAvatarUrl()),
				R.drawable.default_personnel);
		holder.avatarRiv.setOnClickListener(new OnItemChildClickListener(
				OnItemChildClickListener.CIRCLE_CLICK_VIEW_CUSTOMER_DETAIL,
				position, data));

		holder.nameTv.setText(data.getOperatorName());
		holder.nameTv.setOnClickListener(new OnItemChildClickListener(
				OnItemChildClickListener.CIRCLE_CLICK_VIEW_CUSTOMER_DETAIL,
				position, data));

		holder.timeTv.setText(data.getTime());

		// The delete button appears only when the post's operator id equals the logged-in user's
		// id.
		if (data.getOperatorId() == MainApp.getInstance().getGlobalData()
				.getUserData().getID()) {
			Utils.setVisible(holder.deleteTv);
			holder.deleteTv.setOnClickListener(new OnItemChildClickListener(
					OnItemChildClickListener.CIRCLE_CLICK_DELETE, position,
					data));
		} else {
			Utils.setGone(holder.deleteTv);
		}

		// Screened posts lose their pictures, buttons, praise and comments, and both long-click
		// listeners are cleared, because a recycled row may still carry them from an unscreened
		// post.
		if (data.isScreen()) {
			holder.contentTv.setContentTextColor(context.getResources()
					.getColor(R.color.color_hint_content));
			holder.contentTv
					.setText(context.getString(R.string.str_content_is_screen));
			Utils.setGone(holder.pictureNgv, holder.commentIv,
					holder.praiseIv, holder.praisePersonLl,
					holder.commentContainerLl);
			holder.contentTv.getRealTextView().setOnLongClickListener(null);
			convertView.setOnLongClickListener(null);
		} else {
			// The colour, visibility and listeners are set again here because this recycled row
			// may last have shown a screened post.
			holder.contentTv.setContentTextColor(context.getResources()
					.getColor(R.color.color_black));
			Utils.setVisible(holder.commentIv, holder.praiseIv,
					holder.praisePersonLl, holder.commentContainerLl);

			holder.contentTv.getRealTextView().setOnLongClickListener(
					new OnItemsLongClickListener(
							OnItemsLongClickListener.CIRCLE_LONG_CLICK_CONTENT,
							data));
			// The position and mCollapsedStatus are passed along so the content view can restore
			// and record whether this post's text is expanded.
			holder.contentTv.setText(data.getTransferContent(context),
					mCollapsedStatus, position);

			// A long press on any picture opens the screen menu, which appears only for company
			// managers.
			if (data.getCircleImgsNum() > 0) {
				Utils.setVisible(holder.pictureNgv);
				holder.pictureNgv.setAdapter(new CirclePictureAdapter(context,
						data));

				holder.pictureNgv
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								Utils.logh(TAG,
										"pictureNgv onItemLongClick ..."
												+ position);
								showManagerScreenListDialog(data);
								return true;
							}

						});
			} else {
				Utils.setGone(holder.pictureNgv);
			}

			holder.commentIv.setOnClickListener(new OnItemChildClickListener(
					OnItemChildClickListener.CIRCLE_CLICK_COMMENT_BTN,
					position, data));

			// A post that is already praised gets no click listener, so the list allows one praise
			// per post.
			if (data.getIsPraised()) {
				holder.praiseIv.setOnClickListener(null);
				holder.praiseIv.setImageResource(R.drawable.icon_praised);
			} else {
				holder.praiseIv.setImageResource(R.drawable.icon_praise);
				holder.praiseIv.setOnClickListener(new OnItemChildClickListener(
						OnItemChildClickListener.CIRCLE_CLICK_PRAISE_DO,
						position, data));
			}
			updatePraiseRegion(data, holder);
			updateCommentRegion(position, data, holder);

			convertView
					.setOnLongClickListener(new OnItemsLongClickListener(
							OnItemsLongClickListener.CIRCLE_LONG_CLICK_CONVERT,
							data));
		}

		return convertView;
	}

	/**
	 * Rebuilds the comment lines for one post; getCommentCount is used as the number of entries
	 * read from the list, and debug builds throw when it differs from the list size.
	 */
	private void updateCommentRegion(final int position,
			final CircleInfoData circleData, CircleViewHodler holder) {
		// check comment parameter
		if (Utils.LOG_H && circleData.getComments() != null
				&& circleData.getCommentCount() != circleData.getComments()
						.size()) {
			throw new InvalidParameterException(
					"INVALID comment parameter, comment count: "
							+ circleData.getCommentCount() + " real num: "
							+ circleData.getComments().size());
		}

		// Old lines are removed first because a recycled row still holds the comments of the post
		// it showed before.
		if (circleData.getCommentCount() > 0) {
			holder.commentContainerLl.removeAllViews();

			Utils.setVisible(holder.commentContainerLl);

			for (int i = 0; i < circleData.getCommentCount(); i++) {
				final CircleCommentData comment = (CircleCommentData) circleData
						.getComments().get(i);

				// Each line reads "name[ reply-hint target]: content", for example "Ann reply Bob:
				// ok" when Ann replies to Bob's comment.
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// the first part --> clickable name
				ssb.append(context.getClickableCustomer(comment.getReplyId(),
						comment.getReplyName(),
						new ParentActivity.TextViewLinkMovementClickListener() {

							@Override
							public void onLinkMovementClick() {
								Utils.logh(TAG, "onLinkMovementClick ... "
										+ comment.getReplyId() + " "
										+ comment.getReplyName());
								// A tap on the name link posts this message before the row's click
								// posts the reply message, so the handler can tell a name tap
								// apart from a reply tap.
								handler.sendEmptyMessage(MSG_CLICK_TO_LINK);
							}
						}));

				// the second part --> the reply hint in the hint color
				if (comment.isReplyToValid()) {
					String replyStr = new StringBuilder()
							.append(context.getString(R.string.str_space))
							.append(context.getString(R.string.str_comment_reply_hint))
							.append(context.getString(R.string.str_space))
							.append(comment.getReplyToName()).toString();

					ssb.append(SpanAttr.setSpan(replyStr, new SpanAttr(0,
							replyStr.length(), context.getResources()
									.getColor(R.color.color_hint_content))));
				}

				// the last part --> comment content
				ssb.append(context.getString(R.string.str_colon));
				ssb.append(comment.getComment(context));

				TextView commentTv = (TextView) View.inflate(context,
						R.layout.include_comment_content, null);
				// i, the comment's index in the post, is passed on as the comment insert position.
				commentTv.setOnClickListener(new OnCommentReplyClickListener(
						position, circleData, comment.getReplyId(), comment
								.getReplyName(), comment.getId(), i));
				commentTv.setText(ssb);
				// Without LinkMovementMethod the clickable name spans would not receive taps.
				commentTv.setMovementMethod(LinkMovementMethod.getInstance());

				holder.commentContainerLl.addView(commentTv);
			}
		} else {
			Utils.setGone(holder.commentContainerLl);
		}
	}

	/**
	 * The praise row is shown only when the praise count is above zero, with each name turned into
	 * a link by the activity.
	 */
	private void updatePraiseRegion(CircleInfoData data, CircleViewHodler holder) {
		if (data.getPraiseNum() > 0) {
			Utils.setVisible(holder.praisePersonLl);
			holder.praisePersonTv.setText(context.buildPraiseLinkSpan(
					data.getPraiseNames(), data.getPraiseIds(),
					data.getPraiseNum()));
			holder.praisePersonTv.setMovementMethod(LinkMovementMethod
					.getInstance());
		} else {
			Utils.setGone(holder.praisePersonLl);
		}
	}

	/**
	 * Deletion happens only after the server returns 1; the original position and id go to
	 * deleteItem, which copes with the list having changed while the request ran. Any other result
	 * shows the server's message.
	 */
	private void showDeleteConfirmDialog(final int circleClickPos,
			final int circleId) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.str_circle_delete_dialog_title)
				.setMessage(R.string.str_circle_delete_dialog_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								RequestTask requestTask = new RequestTask(
										new DeleteCircleRequest(context,
												circleId), context);

								requestTask
										.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

											@Override
											public void onPostExecute(
													Integer result,
													ExtendsRequest request) {
												if (1 == result) {
													deleteItem(circleClickPos,
															circleId);
												} else {
													context.toastShort(request
															.getRetMsg());
												}
											}
										}).execute();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Non-managers get no menu at all, yet the long press is still consumed by the caller.
	 */
	private void showManagerScreenListDialog(final CircleInfoData circleData) {
		if (Utils.isCompanyManager()) {
			new AlertDialog.Builder(context)
					.setItems(
							new String[] { context
									.getString(R.string.str_circle_dialog_menu_screen) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									showScreenConfirmDialog(circleData);
								}
							}).show();
		}
	}

	/**
	 * Managers get the menu items copy (index 0) and screen (index 1); everyone else gets copy
	 * only, so a tap there always copies.
	 */
	private void showContentListDialog(final CircleInfoData circleData) {
		if (Utils.isCompanyManager()) {
			new AlertDialog.Builder(context)
					.setItems(
							new String[] {
									context.getString(R.string.str_circle_dialog_menu_copy),
									context.getString(R.string.str_circle_dialog_menu_screen),
									},
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										Utils.copyToClipboard(context,
												circleData.getContent());
										break;
									case 1:
										showScreenConfirmDialog(circleData);
										break;
									default:
										break;
									}
								}
							}).show();
		} else {
			new AlertDialog.Builder(context)
					.setItems(
							new String[] { context
									.getString(R.string.str_circle_dialog_menu_copy) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Utils.copyToClipboard(context, circleData.getContent());
								}
							}).show();
		}
	}

	private void showScreenConfirmDialog(final CircleInfoData circleData) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.str_circle_screen_dialog_title)
				.setMessage(R.string.str_circle_screen_dialog_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								RequestTask requestTask = new RequestTask(
										new ScreenCircleRequest(context,
												circleData.getId()), context);

								requestTask
										.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

											@Override
											public void onPostExecute(
													Integer result,
													ExtendsRequest request) {
												if (1 == result) {
													refreshItemScreen(circleData);
												} else {
													context.toastShort(request
															.getRetMsg());
												}
											}
										}).execute();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Praise is applied to the local data and list at once, without waiting for the request; the
	 * request has no result listener, so its outcome never changes what is shown.
	 */
	private void doPraise(CircleInfoData circleData) {
		if (!Utils.isConnected()) {
			Utils.toastShort(R.string.str_toast_network_disconnect, context);
		} else {
			RequestTask requestTask = new RequestTask(new SetPraise(context,
					circleData.getId(), SetPraise.PraiseType.PRAISE_CIRCLE));

			requestTask.execute();
			circleData.doPraiseRefresh();
			notifyDataSetChanged();
		}
	}

	/**
	 * Built with the current thread's looper, so messages are handled one at a time in the order
	 * posted; clickLink carries state from a link message to the reply message that follows it.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		private boolean clickLink = false;

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLICK_TO_LINK:
				clickLink = true;
				break;
			// A reply message that arrives after a link message belongs to the same tap, so it is
			// dropped and the flag reset.
			case MSG_CLICK_TO_REPLY_COMMENT:
				if (clickLink) {
					Utils.logh(TAG,
							"MSG_CLICK_TV_TO_REPLY_COMMENT >>> click on name !!! ");

					clickLink = false;
				} else {
					Utils.logh(TAG,
							"MSG_CLICK_TV_TO_REPLY_COMMENT >>> NOT click on name !!! ");

					CommentReplyData data = (CommentReplyData) msg.obj;

					/* case reply to self */
					if (data.replyToId == MainApp.getInstance()
							.getGlobalData().getUserData().getID()) {
						Utils.logh(TAG, "click self comment ! ");
					} else {
						context.commentDisplay(data.hint, data.circleData,
								data.replyCommentId, data.commentInsertPos,
								data.replyToId, data.replyToName);
					}
				}
				break;

			default:
				break;
			}
			// Returning false also lets Handler.handleMessage run, which here adds nothing.
			return false;
		}
	});

	/**
	 * Captures the post and comment details at bind time, so the reply refers to the comment this
	 * row showed.
	 */
	private class OnCommentReplyClickListener implements View.OnClickListener {

		private int position;
		private CircleInfoData circleData;

		private int replyToId;
		private String replyToName;
		private int replyCommentId;
		private int commentInsertPos;

		public OnCommentReplyClickListener(int position,
				CircleInfoData circleData, int replyToId, String replyToName,
				int replyCommentId, int commentInsertPos) {
			super();
			this.position = position;
			this.circleData = circleData;

			this.replyToId = replyToId;
			this.replyToName = replyToName;
			this.replyCommentId = replyCommentId;
			this.commentInsertPos = commentInsertPos;
		}

		@Override
		public void onClick(View v) {
			Utils.logh(TAG, "click Reply comment reply to " + replyToName
					+ " replyCommentId: " + replyCommentId + " position: "
					+ position);

			// Routed through the handler, not straight to commentDisplay, so a link tap posted
			// just before it can cancel the reply; the hint is the reply-hint text followed by the
			// name.
			Message msg = handler
					.obtainMessage(MSG_CLICK_TO_REPLY_COMMENT);
			msg.obj = new CommentReplyData(context
					.getString(R.string.str_comment_reply_hint)
					+ replyToName, circleData, replyCommentId,
					commentInsertPos, replyToId, replyToName);
			msg.arg1 = position;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Long-press actions: the whole row opens the screen menu, the text opens the copy/screen
	 * menu.
	 */
	private class OnItemsLongClickListener implements
			View.OnLongClickListener {
		protected static final int CIRCLE_LONG_CLICK_CONVERT = 0x01;
		protected static final int CIRCLE_LONG_CLICK_CONTENT = 0x02;

		private CircleInfoData circleData;
		private int clickIndex;

		public OnItemsLongClickListener(int clickIndex,
				CircleInfoData circleData) {
			super();
			this.circleData = circleData;
			this.clickIndex = clickIndex;
		}

		@Override
		public boolean onLongClick(View v) {
			Utils.logh(TAG, "onItemsLongClickListener ... " + clickIndex
					+ " isScreen: " + circleData.isScreen() + "manager"
					+ Utils.isCompanyManager());

			switch (clickIndex) {
			case CIRCLE_LONG_CLICK_CONVERT:
				showManagerScreenListDialog(circleData);
				break;
			case CIRCLE_LONG_CLICK_CONTENT:
				showContentListDialog(circleData);
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Click actions for parts of a row; clickIndex selects which one runs in onClick.
	 */
	private class OnItemChildClickListener implements View.OnClickListener {
		protected static final int CIRCLE_CLICK_VIEW_CUSTOMER_DETAIL = 0x01;
		protected static final int CIRCLE_CLICK_COMMENT_BTN = 0x02;
		protected static final int CIRCLE_CLICK_PRAISE_DO = 0x03;
		protected static final int CIRCLE_CLICK_DELETE = 0x04;

		private int clickIndex;
		private int circleClickPos;
		private CircleInfoData circleData;

		public OnItemChildClickListener(int clickIndex, int circleClickPos,
				CircleInfoData circleData) {
			super();
			this.clickIndex = clickIndex;
			this.circleClickPos = circleClickPos;
			this.circleData = circleData;
		}

		@Override
		public void onClick(View v) {
			Utils.logh(TAG, " >>> clickIndex : " + clickIndex
					+ " circleClickPos: " + circleClickPos);

			switch (clickIndex) {
			case CIRCLE_CLICK_VIEW_CUSTOMER_DETAIL:
				context.startCustomerDetailActivity(circleData.getOperatorId());
				break;
			case CIRCLE_CLICK_COMMENT_BTN:
				context.commentDisplay(
						context.getString(R.string.str_comment_input_hint),
						circleData);
				break;
			case CIRCLE_CLICK_PRAISE_DO:
				doPraise(circleData);
				break;
			case CIRCLE_CLICK_DELETE:
				// The position and id are passed so deleteItem can still find the post if the list
				// changes before the request returns.
				showDeleteConfirmDialog(circleClickPos, circleData.getId());
				break;
			default:
				break;
			}
		}
	}

}
