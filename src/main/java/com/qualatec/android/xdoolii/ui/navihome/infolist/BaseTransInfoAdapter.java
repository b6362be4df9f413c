/*
 * Renders a pull-to-refresh list of transaction entries, each drawn as either a prize row or a
 * transfer row from one layout whose two regions are switched per item. getView reuses rows
 * through a view holder kept in the row tag, loads the avatar asynchronously, then hands off to
 * setupPrizeItem or setupTransItem, which build spannable text with clickable name spans. Every
 * tap target is an OnItemChildClickListener that carries a click kind, the row position and a
 * person id, and looks the item up again when tapped to open a detail screen, send a broadcast or
 * play a voice clip. Callers outside the adapter patch items in place through the refresh methods,
 * which try the given position first, fall back to a scan by id, and then ask the list to redraw.
 */
package com.qualatec.android.xdoolii.ui.navihome.infolist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.NestGridView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData.SubstanceType;
import com.qualatec.android.xdoolii.request.loader.AsyncVoiceLoader;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.navihome.adapter.TransPictureAdater;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.ui.naviprize.PrizesDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BaseTransInfoAdapter extends ParentPtrListAdapter {
	public static final String TAG = BaseTransInfoAdapter.class.getSimpleName();

	/**
	 * These four click kinds are the cases of the switch in OnItemChildClickListener.onClick; each
	 * listener stores exactly one of them.
	 */
	private static final int TRANS_INFO_CLICK_ITEM = 0;
	private static final int TRANS_INFO_CLICK_PERSON_DETAIL = 1;
	private static final int TRANS_INFO_CLICK_PRIZE_DETAIL = 2;
	private static final int TRANS_INFO_CLICK_VOICE = 3;

	/**
	 * Static, so it is shared by every instance; while false, praise names are coloured but carry
	 * no click listener, and the praise TextView gets no LinkMovementMethod.
	 */
	private static boolean PRAISE_LINK = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, and it is
	 * passed to Recorder.playRecord for the playback callbacks.
	 */
	private Handler handler = new Handler();

	/**
	 * The highlight colour is read once here and reused for name spans, separator commas and
	 * praise counts.
	 */
	private int hlColor;

	public BaseTransInfoAdapter(Activity context, PullToRefreshListView ptrList) {
		super(context, ptrList);
		hlColor = context.getResources().getColor(R.color.color_hl_content);
	}

	@Override
	public void resetPostExecute() {
		super.resetPostExecute();
		if (Recorder.getInstance().isPlaying()) {
			Recorder.getInstance().stopPlay();
		}
	}

	/**
	 * Marks the voice clip of item id as heard. position is only a hint: if it is above -1 and the
	 * item there has this id, that item is updated; otherwise, for -1 or a stale position, a
	 * linear scan updates the first item with the id. If nothing matches, no redraw is requested.
	 */
	public void rereshMyVoiceStatusRead(int position, int id) {
		Utils.logh(TAG, "rereshMyVoiceStatusRead position: " + position
				+ " id: " + id);
		TransactionInfoData curData;
		if (position > -1) {
			curData = getItem(position);
			if (id == curData.id) {
				curData.isReadVoice = true;
				notifyDataSetChanged();
				return;
			}
		}
		int size = getCount();
		for (int i = 0; i < size; i++) {
			curData = getItem(i);
			if (id == curData.id) {
				curData.isReadVoice = true;
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Uses the same position-hint-then-scan lookup as rereshMyVoiceStatusRead, and copies the new
	 * comment and praise values onto the matched item so the next getView shows them.
	 */
	public void refreshMyReviewAndPraise(int position, int id,
			int commentCount, int praiseNum, String praiseNames,
			String praiseIds) {
		Utils.logh(TAG, "refreshMyReviewAndPraise position: " + position
				+ " id: " + id + " commentCount: " + commentCount
				+ "\npraiseNum: " + praiseNum + " praiseNames:  " + praiseNames
				+ " praiseIds: " + praiseIds);
		TransactionInfoData curData;
		if (position > -1) {
			curData = getItem(position);
			if (id == curData.id) {
				curData.commentCount = commentCount;
				curData.praiseNum = praiseNum;
				curData.praiseNames = praiseNames;
				curData.praiseIds = praiseIds;
				notifyDataSetChanged();
				return;
			}
		}
		int size = getCount();
		for (int i = 0; i < size; i++) {
			curData = getItem(i);
			if (id == curData.id) {
				curData.commentCount = commentCount;
				curData.praiseNum = praiseNum;
				curData.praiseNames = praiseNames;
				curData.praiseIds = praiseIds;
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Returns the index of the first item whose id equals messageId, or -1 if there is none; the
	 * result works as the position hint for the refresh methods.
	 */
	public int containNewMessage(int messageId) {
		int position = -1;
		int size = getCount();
		for (int i = 0; i < size; i++) {
			if (getItem(i).id == messageId) {
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler hodler = null;
		// A new row is inflated and its holder is stored as the tag; a recycled row reuses the
		// tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.trans_info_list_item,
					null);
			hodler = getViewHolder(convertView);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHodler) convertView.getTag();
		}
		TransactionInfoData data = getItem(position);

		// substanceType picks both the avatar image type and the fallback picture.
		loadImageDataAsync(
				hodler.mAvatar,
				new ImageDataPersonSmall(context, data.senderId,
						data.senderAvatar, ImageDataPersonSmall
								.getImageTypeByTransactSubstance(data.substanceType)),
				ImageDataPersonSmall
						.getDefaultImageByTransactSubstance(data.substanceType));

		// Only personal and prize entries open a person from the avatar; other entries clear the
		// listener, because a recycled view may still hold one from an earlier item.
		if (SubstanceType.SUBSTANCE_TYPE_PERSONAL
				.isCurrentType(data.substanceType)
				|| SubstanceType.SUBSTANCE_TYPE_PRIZE
						.isCurrentType(data.substanceType)) {
			hodler.mAvatar.setOnClickListener(new OnItemChildClickListener(
					TRANS_INFO_CLICK_PERSON_DETAIL, position));
		} else {
			hodler.mAvatar.setOnClickListener(null);
		}
		// Both regions belong to the same row layout, so which one shows is decided again on every
		// bind.
		if (SubstanceType.SUBSTANCE_TYPE_PRIZE
				.isCurrentType(data.substanceType)) {
			Utils.setVisibleGone(hodler.prizeRegion, hodler.transRegion);
			setupPrizeItem(hodler, data, convertView, position);
		} else {
			Utils.setVisibleGone(hodler.transRegion, hodler.prizeRegion);
			setupTransItem(hodler, data, convertView, position);

		}

		return convertView;
	}

	private void setupTransItem(final ViewHodler hodler,
			TransactionInfoData data, View convertView, int position) {
		hodler.mTransInfo
				.setText(buildTransInfoSpannableString(data, position));
		// LinkMovementMethod is what lets the ClickableSpans inside the text receive taps.
		hodler.mTransInfo.setMovementMethod(LinkMovementMethod.getInstance());
		hodler.mReason.setText(data.sendReason);
		// Screened items show their content in the hint colour, and their row tap does nothing
		// (see onClick).
		if (data.isScreen) {
			hodler.mContent.setTextColor(context.getResources().getColor(
					R.color.color_hint_content));
		} else {
			hodler.mContent.setTextColor(context.getResources().getColor(
					R.color.color_black));
		}

		hodler.mContent.setText(data.getSendContent(context));

		// The voice block appears only when sendVoices is non-null. The animation image is reset
		// to a fixed frame and tagged with the item id, so a playback callback can tell when the
		// view now shows another item. For example, a sendVoicesTime of 12 gives the label 12".
		if (data.sendVoices != null) {
			hodler.voiceAll.setVisibility(View.VISIBLE);
			hodler.voiceChange
					.setBackgroundResource(R.drawable.bottle_receiver_voice_node_playing003);
			hodler.voiceChange.setTag(data.id);
			hodler.voiceText.setText(new StringBuilder()
					.append(data.sendVoicesTime).append("\"").toString());
			hodler.voicePlay.setText(Recorder.getRecorderTimeLength(context,
					data.sendVoicesTime));
			hodler.voicePlay.setOnClickListener(new OnItemChildClickListener(
					TRANS_INFO_CLICK_VOICE, position, hodler));

			// The unread marker stays visible until isReadVoice is set, either by clickVoice or by
			// rereshMyVoiceStatusRead.
			if (data.isReadVoice) {
				Utils.setGone(hodler.VoiceRead);
			} else {
				Utils.setVisible(hodler.VoiceRead);
			}
		} else {
			hodler.voiceAll.setVisibility(View.GONE);
		}

		// sendImgs is dereferenced directly, so it has to be non-null here; each bind builds a
		// fresh picture adapter for this item and position.
		if (data.sendImgs.size() > 0) {
			Utils.setVisible(hodler.mPricture);
			TransPictureAdater imgAdater = new TransPictureAdater(context,
					data, position, true);
			hodler.mPricture.setAdapter(imgAdater);
		} else {
			Utils.setGone(hodler.mPricture);
		}

		hodler.mTime.setText(data.createTimestamp);
		hodler.mCommentView.setText(context.getString(
				R.string.str_trans_info_li_review_num, data.commentCount));

		if (data.praiseNum > 0) {
			Utils.setVisible(hodler.mPraisePerson);
			hodler.mPraisePerson.setText(buildPraiseLinkSpan(data, position));
			// The praise text is always set, but its name spans only react to taps when this flag
			// has installed a movement method.
			if (PRAISE_LINK) {
				hodler.mPraisePerson.setMovementMethod(LinkMovementMethod
						.getInstance());
			}
		} else {
			Utils.setGone(hodler.mPraisePerson);
		}

		// Rows for items the user received get the darker selector background.
		if (data.isReceiver) {
			convertView.setBackgroundResource(R.drawable.common_list_selector_dark);
		} else {
			convertView.setBackgroundResource(R.drawable.common_list_selector);
		}
		// A whole-row tap opens the send detail for this item unless it is screened.
		convertView.setOnClickListener(new OnItemChildClickListener(
				TRANS_INFO_CLICK_ITEM, position));
	}

	private void setupPrizeItem(final ViewHodler hodler,
			TransactionInfoData data, View convertView, int position) {
		// On a prize row, the sender name opens the sender's detail through the default
		// constructor's senderId.
		hodler.mPrizePerson.setText(data.senderName);
		hodler.mPrizePerson.setOnClickListener(new OnItemChildClickListener(
				TRANS_INFO_CLICK_PERSON_DETAIL, position));
		// Builds prefix, the bean count in red, a space, the unit and currency, a connector
		// string, and then the prize name as a highlighted link to the prize detail; for example,
		// gooliiBeans 50 gives the red span "50".
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(context
				.getString(R.string.str_trans_info_li_prize_info_prefix));
		String prize = String.valueOf(data.gooliiBeans);
		ssb.append(SpanAttr.setSpan(prize, new SpanAttr(0, prize.length(),
				Color.RED, null)));
		ssb.append(" ")
				.append(MainApp.getInstance().getGlobalData().getUserData().getUnit(context))
				.append(MainApp.getInstance().getGlobalData().getUserData()
						.getCurrency(context));
		ssb.append(context
				.getString(R.string.str_trans_info_li_prize_info_unin));
		String prizeName = data.prizeName;
		// prizeName.length() sets the span end, so prizeName has to be non-null.
		ssb.append(SpanAttr.setSpan(prizeName, new SpanAttr(0,
				prizeName.length(),
				hlColor,
				new OnItemChildClickListener(TRANS_INFO_CLICK_PRIZE_DETAIL,
						position))));
		hodler.mPrizeInfo.setText(ssb);
		hodler.mPrizeInfo.setMovementMethod(LinkMovementMethod.getInstance());
		hodler.mPrizeTime.setText(data.createTimestamp);

		// Prize rows clear the row listener, so a recycled view does not keep a transfer row's tap
		// action.
		convertView.setOnClickListener(null);
	}

	/**
	 * Builds " name1,name2,name3" from at most three entries of the comma-separated praiseNames
	 * and praiseIds, then adds either a count with its digits highlighted or a space, then the
	 * suffix. Invalid input returns just the leading " ".
	 */
	private SpannableStringBuilder buildPraiseLinkSpan(TransactionInfoData data, int position) {

		int praiseNum = data.praiseNum;

		String[] praiseNameArray = data.praiseNames.split(",");
		String[] praiseIdArray = data.praiseIds.split(",");

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
				" ");

		if (null == praiseNameArray || null == praiseIdArray) {
			Utils.logw(TAG, "buildPraiseLinkSpan null parameter !!!");
			return spannableStringBuilder;
		}

		int nameLen = praiseNameArray.length;
		int idLen = praiseIdArray.length;
		if (nameLen <= 0) {
			Utils.logw(TAG, "buildPraiseLinkSpan invalid parameter nameLen "
					+ nameLen);
			return spannableStringBuilder;
		}

		// full name/id length consistency is only enforced when LOG_H is on; otherwise only enough
		// ids for the shown names are required
		if (Utils.LOG_H || idLen < (nameLen > 3 ? 3 : nameLen)) {
			// Example: names "A,B,C,D" (4) with ids "1,2" (2): since 2 < 3 this check runs, and 4
			// != 2 rejects the input. With ids "1,2,3" and LOG_H off, the check is skipped and the
			// three shown names pair with the three ids.
			if (idLen <= 0 || nameLen != idLen) {
				Utils.logw(TAG,
						"buildPraiseLinkSpan invalid parameter length nameLen: "
								+ nameLen + " idLen: " + idLen);
				return spannableStringBuilder;
			}
		}

		// Caps the names shown at three; for example, five praisers give length 3, and the rest
		// are covered by the count string.
		int length = nameLen > 3 ? 3 : nameLen;
		int personId = 0;

		for (int i = 0; i < length; i++) {
			// Each shown name is paired by index with its id, which becomes the person opened by
			// the span when PRAISE_LINK is on.
			personId = Integer.parseInt(praiseIdArray[i]);
			String praiseName = praiseNameArray[i];

			SpanAttr spanAttr;
			if (PRAISE_LINK) {
				spanAttr = new SpanAttr(0, praiseName.length(), hlColor,
					new OnItemChildClickListener(TRANS_INFO_CLICK_PERSON_DETAIL,
							position, personId));
			} else {
				spanAttr = new SpanAttr(0, praiseName.length(), hlColor);
			}

			spannableStringBuilder
					.append(SpanAttr.setSpan(praiseName, spanAttr));
			// Separator commas are coloured like the names, and none follows the last name.
			if (i < length - 1) {
				spannableStringBuilder.append(SpanAttr.setSpan(",",
						new SpanAttr(0, 1, hlColor)));
			}
		}

		// Example: with praiseNum 7 the formatted count string contains "7", indexOf finds it, and
		// only those digits are coloured. At 3 or fewer, the listed names cover everyone, so only
		// a space comes before the suffix.
		if (praiseNum > 3) {
			String numStr = String.valueOf(praiseNum);
			String countStr = context.getString(
					R.string.str_trans_info_li_praised_count, praiseNum);
			int start = countStr.indexOf(numStr);
			spannableStringBuilder.append(SpanAttr.setSpan(countStr,
					new SpanAttr(start, start + numStr.length(), hlColor)));
		} else {
			spannableStringBuilder.append(" ");
		}
		spannableStringBuilder.append(context
				.getString(R.string.str_trans_info_li_praised_suffix));

		return spannableStringBuilder;
	}

	/**
	 * Builds sender, the send word, the receivers, an optional receiver count and the red amount,
	 * followed by unit and currency. As with the avatar, the sender is a link only for personal
	 * and prize types.
	 */
	private SpannableStringBuilder buildTransInfoSpannableString(
			TransactionInfoData data, int position) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String sender = data.senderName;
		if (SubstanceType.SUBSTANCE_TYPE_PERSONAL
				.isCurrentType(data.substanceType)
				|| SubstanceType.SUBSTANCE_TYPE_PRIZE
						.isCurrentType(data.substanceType)) {
			ssb.append(SpanAttr.setSpan(sender, new SpanAttr(0, sender
					.length(), hlColor, new OnItemChildClickListener(
					TRANS_INFO_CLICK_PERSON_DETAIL, position))));
		} else {
			ssb.append(sender);
		}
		ssb.append(" ");
		ssb.append(context.getString(R.string.str_trans_info_li_send));
		ssb.append(" ");
		String receiver = data.receiverName;
		// Without receiverIds, the whole receiverName is coloured with no link; otherwise each
		// comma-separated name links to the id at the same index.
		if (null == data.receiverIds) {
			ssb.append(SpanAttr.setSpan(receiver, new SpanAttr(0, receiver
					.length(), hlColor)));
		} else {
			String[] receiverNameArray = data.receiverName.split(",");
			String[] receiverIdArray = data.receiverIds.split(",");

			for (int i = 0; i < receiverNameArray.length; i++) {
				int receiverId = Integer.parseInt(receiverIdArray[i]);
				String recevierName = receiverNameArray[i];
				SpanAttr spanAttr = new SpanAttr(0, recevierName.length(),
						hlColor, new OnItemChildClickListener(
								TRANS_INFO_CLICK_PERSON_DETAIL, position,
								receiverId));
				ssb.append(SpanAttr.setSpan(recevierName, spanAttr));
				if (i < receiverNameArray.length - 1) {
					ssb.append(",");
				}
			}
		}

		// With more than six receivers, a count taken from receiverCount is appended after the
		// listed names.
		if (data.receiverCount > 6) {
			String suffix = context.getString(
					R.string.str_trans_info_li_receiver_num,
					data.receiverCount);
			ssb.append(suffix);
		}

		// The amount is formatted into str_space_wrap_str and coloured red over its full length.
		String numStr = context.getString(R.string.str_space_wrap_str,
				data.sendNumberCount);

		ssb.append(SpanAttr.setSpan(numStr, new SpanAttr(0, numStr.length(),
				Color.RED)));
		ssb.append(MainApp.getInstance().getGlobalData().getUserData().getUnit(context))
				.append(MainApp.getInstance().getGlobalData().getUserData().getCurrency(context));
		return ssb;
	}

	/**
	 * Narrows the parent's item to TransactionInfoData; the cast fails for any other item type.
	 */
	@Override
	public TransactionInfoData getItem(int position) {
		return (TransactionInfoData) super.getItem(position);
	}

	/**
	 * Serves both as a view OnClickListener and as the action handed to SpanAttr for clickable
	 * spans. It keeps the position rather than the item and calls getItem(position) again when
	 * tapped, so it acts on whatever item sits at that index at that moment.
	 */
	private class OnItemChildClickListener implements
			View.OnClickListener {

		private ViewHodler hodler;
		private int position;
		private int clickIndex;
		private int personId;

		/**
		 * The default person is the item's sender, read when the listener is built.
		 */
		public OnItemChildClickListener(int clickIndex, int position) {
			this(clickIndex, position, getItem(position).senderId);
		}

		public OnItemChildClickListener(int clickIndex, int position,
				int personId) {
			this.clickIndex = clickIndex;
			this.position = position;
			this.personId = personId;
		}

		/**
		 * This voice constructor leaves personId at 0; only the voice case uses the holder.
		 */
		public OnItemChildClickListener(int clickIndex, int position,
				ViewHodler hodler) {
			this.clickIndex = clickIndex;
			this.position = position;
			this.hodler = hodler;
		}

		@Override
		public void onClick(View v) {

			TransactionInfoData transData = getItem(position);
			switch (clickIndex) {
			case TRANS_INFO_CLICK_ITEM:
				if (!transData.isScreen) {
					SendDetailActivity.startSendDetailActivity(context,
							transData.id, position);
				}
				break;
			case TRANS_INFO_CLICK_PRIZE_DETAIL:
				Utils.logh(TAG, "click to startDetailActivity: "
						+ transData.prizeName);
				PrizesDetailActivity.startPrizesDetail(context, transData.prizeId);
				break;

			case TRANS_INFO_CLICK_PERSON_DETAIL:
				// When Utils.isNotOperator accepts the id, the customer detail opens; otherwise a
				// broadcast with a fixed action string is sent instead.
				if (Utils.isNotOperator(personId)) {
					CustomerDetailActivity
							.startCustomerDetail(context, personId);
				} else {
					context.sendBroadcast(new Intent(
							"tuanduibao.action.receiver.OPEN_CENTER"));
				}
				break;

			case TRANS_INFO_CLICK_VOICE:
				clickVoice(transData, hodler);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Fetches the clip through AsyncVoiceLoader with a URL built from the item id, the voice name
	 * and the current user id, then plays it through the shared Recorder. Volume frame changes are
	 * drawn onto the holder's animation image.
	 */
	private void clickVoice(final TransactionInfoData data, final ViewHodler holder) {

		AsyncVoiceLoader.getInstance().downVoice(
				context,
				data.id,
				data.sendVoices,
				ExtendsRequest.getVoiceUrl(data.id, data.sendVoices, 0,
						MainApp.getInstance().getGlobalData().getUserData().getID()),
				new AsyncVoiceLoader.VoiceCallback() {
					@Override
					public void playVoice(String fileName) {
						Recorder.getInstance().playRecord(
								handler,
								fileName,
								new Recorder.RecordPlayListener() {
									@Override
									public void onRefreshPlayVolume(
											int volumeDrawableId) {
										// The tag comparison skips updates once the holder has
										// been rebound to another item, because setupTransItem
										// retags voiceChange with the new item's id.
										if (Integer.valueOf(data.id).equals(
												holder.voiceChange.getTag())) {
											holder.voiceChange
											.setBackgroundResource(volumeDrawableId);
										}
									}

								});
					}
				});
		// The item is marked heard at once, before the download finishes, and the marker is hidden
		// both directly and through the redraw, so later binds keep it gone.
		data.isReadVoice = true;
		Utils.setGone(holder.VoiceRead);
		notifyDataSetChanged();
	}

	/**
	 * Caches every child view of one row; the transfer fields and the prize fields fill the two
	 * regions that getView switches between.
	 */
	private class ViewHodler {
		protected RoundedImageView mAvatar;

		// trans
		protected RelativeLayout transRegion;
		protected TextView mTransInfo;
		protected TextView mReason;
		protected TextView mContent;
		protected TextView mTime;
		protected NestGridView mPricture;
		protected RelativeLayout voiceAll;
		protected TextView voicePlay;
		protected TextView voiceText;
		protected ImageView voiceChange;
		protected ImageView VoiceRead;
		protected TextView mCommentView;
		protected TextView mPraisePerson;

		// prize
		protected LinearLayout prizeRegion;
		protected TextView mPrizePerson;
		protected TextView mPrizeInfo;
		protected TextView mPrizeTime;
	}

	/**
	 * Looks up each child once by its id in trans_info_list_item; getView then keeps the result in
	 * the row tag.
	 */
	private ViewHodler getViewHolder(View view) {
		ViewHodler hodler = new ViewHodler();
		hodler.mAvatar = (RoundedImageView) view
				.findViewById(R.id.trans_info_li_avatar);

		hodler.transRegion = (RelativeLayout) view
				.findViewById(R.id.trans_info_li_trans_item);
		hodler.mTransInfo = (TextView) view
				.findViewById(R.id.trans_info_li_info);
		hodler.mReason = (TextView) view.findViewById(R.id.trans_info_li_reason);
		hodler.mContent = (TextView) view
				.findViewById(R.id.trans_info_li_content);
		hodler.mTime = (TextView) view.findViewById(R.id.trans_info_li_time);
		hodler.mPricture = (NestGridView) view
				.findViewById(R.id.trans_info_li_picture);
		hodler.voiceAll = (RelativeLayout) view
				.findViewById(R.id.trans_info_voice_li);
		hodler.voicePlay = (TextView) view
				.findViewById(R.id.trans_info_voice_play);
		hodler.voiceText = (TextView) view
				.findViewById(R.id.trans_info_voice_text);
		hodler.voiceChange = (ImageView) view
				.findViewById(R.id.trans_info_voice_change_img);
		hodler.VoiceRead = (ImageView) view
				.findViewById(R.id.trans_info_voice_isread);

		hodler.mCommentView = (TextView) view
				.findViewById(R.id.trans_info_li_comment_view);
		hodler.mPraisePerson = (TextView) view
				.findViewById(R.id.trans_info_li_praise_person);

		hodler.prizeRegion = (LinearLayout) view
				.findViewById(R.id.trans_info_li_prize_item);
		hodler.mPrizePerson = (TextView) view
				.findViewById(R.id.trans_info_li_prize_person);
		hodler.mPrizeInfo = (TextView) view
				.findViewById(R.id.trans_info_li_prize_info);
		hodler.mPrizeTime = (TextView) view
				.findViewById(R.id.trans_info_li_prize_time);
		return hodler;
	}
}
