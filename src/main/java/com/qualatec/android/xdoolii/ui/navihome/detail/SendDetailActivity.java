/*
 * Shows one sent transaction in detail: it loads the record by id, fills the sender, receivers,
 * amount, voice, pictures, praise and a two-level comment list, and lets the user praise, comment
 * and reply. onCreate builds the views and then starts the detail request, and its success handler
 * stores the record in data and calls updateViewsInfo; most later actions read that shared field,
 * so they assume the load has succeeded. Posting a comment sends a request, appends a locally
 * built entry to data.comments and rebuilds the list adapter. Leaving through either back path
 * broadcasts the current review and praise figures together with the transaction id and list
 * position, so the screen that opened this one can update its row.
 */
package com.qualatec.android.xdoolii.ui.navihome.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.NestGridView;
import cn.gl.lib.widget.NestListView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.ReviewInfoData;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.request.loader.AsyncVoiceLoader;
import com.qualatec.android.xdoolii.request.request.CommentSendRequest;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetSendMsgDetailRequest;
import com.qualatec.android.xdoolii.request.request.SetPraise;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.common.CopyToClipboardDialog;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.navihome.adapter.TransPictureAdater;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

import java.util.List;

public class SendDetailActivity extends ParentActivity  implements OnClickListener, FacePagerAdapter.OnFaceItemClickListener{

	/**
	 * Intent extra keys read in onCreate; a missing position falls back to -1 and is sent back
	 * unchanged in every broadcast this screen makes.
	 */
	public static final String BUNDLE_KEY_TRANS_ID = "transId";
	public static final String BUNDLE_KEY_TRANS_POSITION = "transPosition";
	
	/**
	 * Extra keys of the UPDATE_PRAISE_AND_REVIEW broadcast built in checkRequestUpdateResult.
	 */
	public static final String BUNDLE_KEY_RP_REVIEW_NUM="rpReviewNum";
	public static final String BUNDLE_KEY_RP_PRAISE_NUM="rpPraiseNum";
	public static final String BUNDLE_KEY_RP_PRAISE_NAMES="rpPraiseNames";
	public static final String BUNDLE_KEY_RP_PRAISE_IDS="rpPraiseIds";
	/**
	 * Passed as both replyToId and commentsId when a top-level comment is posted, and checked in
	 * reviewRequest to decide whether a reply-to name is recorded.
	 */
	private static final int NO_REPLY_TO_ID = ExtendsRequest.INVALID_ID;
	
	private static final int INVALID_POSITION = -1;
	
	/**
	 * Null until the detail request first succeeds; the back handlers check it, and most other
	 * handlers read it without a check.
	 */
	TransactionInfoData data;;
	private int transPosition;
	private int transId;
	private RoundedImageView mAvatar;
	private TextView mTransInfo;
	private TextView mReason;
	private TextView mContent;
	private TextView mTime;
	
	private ImageView mPraiseBtn;
	private LinearLayout mPraiseRegion;
	private TextView mPraisePerson;
	
	private NestGridView mPricture;

	private RelativeLayout voiceAll;	
	private TextView voicePlay;
	private TextView voiceTime;
	private ImageView voiceChange;
	private ImageView isVoiceRead;
	
	private TextView reviewSumTv;
	private NestListView ReviewListView;
	
	private RelativeLayout reviewAll;
	private View reviewOthers;
	private EditText reviewEdit;
	private LinearLayout reviewSend;
	private RelativeLayout face;
	private ImageView iconFace;
	private TextView iconFaceText;
	private TextView hintNumTv;
	private ContentTextWatcher reviewTextWatcher;
	
	private ReviewListAdapter reviewAdapter=null;
	private ReviewChildListAdapter  childReviewAdapter=null;
	
	/**
	 * Starts from data.commentCount and goes up by one for each comment this screen posts
	 * successfully; it is the review count reported back on exit.
	 */
	private int reviewTotal;
	
	/**
	 * Handed to Recorder.playRecord, which uses it when reporting volume changes during playback.
	 */
	public Handler handler = new Handler();
	
	private EmptyViewProxy emptyViewProxy;
	
	/**
	 * Set only while a detail request is pending; the success listener clears it and onDestroy
	 * cancels it if it is still set.
	 */
	private RequestTask sendDetailRequestTask;
	
	/**
	 * Used when the caller has no list row to update; the position is sent as INVALID_POSITION.
	 */
	public static void startSendDetailActivity(Activity context, int transId) {
		startSendDetailActivity(context, transId, INVALID_POSITION);
	}
	
	public static void startSendDetailActivity(Activity context, int transId, int transPosition) {
		Intent intent = new Intent(context, SendDetailActivity.class);
		intent.putExtra(BUNDLE_KEY_TRANS_ID, transId);
		intent.putExtra(BUNDLE_KEY_TRANS_POSITION, transPosition);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_detail_info);

		transPosition = getIntent().getIntExtra(BUNDLE_KEY_TRANS_POSITION, -1);
		transId = getIntent().getIntExtra(BUNDLE_KEY_TRANS_ID, -1);

		// initViews must run before the request, because the request task is given emptyViewProxy,
		// which is created there.
		initViews();
		
		getSendDetailAysnc();
		
		MobclickAgentUtils.onEventClick2TransInfoDetail(this);
	}
	
	protected void initViews() {
		super.initViews();
		
		emptyViewProxy = new EmptyViewProxy(this);
		// The retry button of the empty/error view starts the same detail request again.
		emptyViewProxy.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
			
			@Override
			public void onRetryClick() {
				getSendDetailAysnc();
			}
		});
		LinearLayout contentView = (LinearLayout)findViewById(R.id.trans_detail_layout);
		// Inserted as the second child of the content layout, so it sits just after the first
		// child.
		contentView.addView(emptyViewProxy.getProxyView(), 1, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mAvatar = (RoundedImageView) findViewById(R.id.trans_info_detail_avatar);
		mTransInfo = (TextView) findViewById(R.id.trans_info_detail_info);
		mReason = (TextView) findViewById(R.id.trans_info_detail_reason);
		mContent = (TextView) findViewById(R.id.trans_info_detail_content);
		mTime = (TextView) findViewById(R.id.trans_info_detail_time);
		
		mPraiseBtn = (ImageView) findViewById(R.id.trans_info_detail_praise_btn);
		mPraiseRegion = (LinearLayout) findViewById(R.id.trans_info_praise_person_region);
		mPraisePerson = (TextView) findViewById(R.id.trans_info_detail_praise_person);
		
		mPricture = (NestGridView) findViewById(R.id.trans_info_detail_picture);
		
		voiceAll = (RelativeLayout) findViewById(R.id.trans_info_detail_voice);
		voicePlay = (TextView) findViewById(R.id.trans_info_voice_detail_play);
		voiceTime = (TextView) findViewById(R.id.trans_info_voice_detail_text);
		voiceChange = (ImageView) findViewById(R.id.trans_info_voice_detail_change_img);
		isVoiceRead = (ImageView) findViewById(R.id.trans_info_voice_detail_isread);
		
		reviewSumTv =(TextView)findViewById(R.id.trans_info_li_review_list_sum);
		
		ReviewListView = (NestListView)findViewById(R.id.trans_info_detail_review_list);
	
		reviewAll = (RelativeLayout) findViewById(R.id.homepage_all_review);
		reviewOthers = findViewById(R.id.homepage_all_review_others);
		reviewEdit = (EditText) findViewById(R.id.homepage_all_review_send_edit_text);
		reviewSend = (LinearLayout) findViewById(R.id.homepage_all_review_send);
		
		face = (RelativeLayout) findViewById(R.id.homepage_all_review_face_layout);
		iconFace = (ImageView) findViewById(R.id.homepage_all_review_face_set_img);
		iconFaceText = (TextView) findViewById(R.id.homepage_all_review_face_set_text);
		initFaceLayoutViews((ViewPager)findViewById(R.id.homepage_all_review_face_view_pager), (LinearLayout)findViewById(R.id.homepage_all_review_face_index_container));
		
		// The review entry, the area outside the input box and the input box itself are all sent
		// to onClick below.
		setOnClickListenerWrap(this, new View[] { findViewById(R.id.trans_info_detail_review), reviewOthers, reviewEdit } );
	}
	
	protected void getSendDetailAysnc() {
		// Each call makes a fresh task, so a retry replaces the stored reference; the proxy is
		// given to the task alongside the request.
		sendDetailRequestTask = new RequestTask(new GetSendMsgDetailRequest(this, transId), emptyViewProxy);
		sendDetailRequestTask.setOnPostExecuteListener(
				new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// A result of 1 means success; on any other result data and the views keep what
				// they held before, which is null and empty on the first load.
				if (1 == result) {
					data = ((GetSendMsgDetailRequest)request).getTransactionInfoData();
					
					updateViewsInfo();
				}
				// Cleared whatever the result was, so onDestroy only cancels a request that is
				// still running.
				sendDetailRequestTask = null;
			}
		}).execute();;
	}
	
	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();
		
		/**
		 * 评论总条数
		 */
		reviewTotal  =data.commentCount;
		// The total label is shown only when the count is above zero, for example 3 shows the
		// formatted total and 0 hides the label.
		if(reviewTotal>0){
			reviewSumTv.setText(getString(R.string.str_trans_info_li_total_review,reviewTotal));
			reviewSumTv.setVisibility(View.VISIBLE);
		}else {
			reviewSumTv.setVisibility(View.GONE);
		}			
		/**
		 * 评论信息List
		 */	
		if (data.comments!=null){
			// A new adapter is built over the live data.comments list; when comments is null the
			// list keeps whatever adapter it had.
			reviewAdapter= new ReviewListAdapter(data.comments);
			ReviewListView.setAdapter(reviewAdapter);
		} 
		/**
		 * 每条交易语音信息
		 */
		if (data.sendVoices !=null){
			voiceAll.setVisibility(View.VISIBLE);	
			voiceChange.setBackgroundResource(R.drawable.bottle_receiver_voice_node_playing003);
			// The length is printed followed by a double-quote character, so a value of 12 becomes
			// 12".
			voiceTime.setText(new StringBuilder().append(data.sendVoicesTime).append("\"").toString());
			voicePlay.setText(Recorder.getRecorderTimeLength(this, data.sendVoicesTime));
			voicePlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Downloads or reuses the voice file, with a URL built from the transaction
					// id, the voice name and the current user's id, then plays it; each volume
					// step sent back is set as the background resource of the voice icon.
					AsyncVoiceLoader.getInstance().downVoice(SendDetailActivity.this, data.id, data.sendVoices,
							ExtendsRequest.getVoiceUrl(data.id, data.sendVoices, 0,
									MainApp.getInstance().getGlobalData().getUserData().getID()),
									new AsyncVoiceLoader.VoiceCallback() {
										
										@Override
										public void playVoice(String audio) {
											Recorder.getInstance().playRecord(handler, audio,
													new Recorder.RecordPlayListener() {
														@Override
														public void onRefreshPlayVolume(int indexVolume) {
															voiceChange.setBackgroundResource(indexVolume);
														}
													});
										}
									});
					// If the message not read
					if(!data.isReadVoice) {
						// On the first play only, the read state is broadcast with this screen's
						// position and id; setting isReadVoice straight after stops a second
						// broadcast on later taps.
						Intent intent = new Intent("tuanduibao.action.receiver.UPDATE_VOICE_ISREAD");
						intent.putExtra(BUNDLE_KEY_TRANS_POSITION, transPosition);
						intent.putExtra(BUNDLE_KEY_TRANS_ID, transId);
						SendDetailActivity.this.sendBroadcast(intent);
						data.isReadVoice = true;
						Utils.setGone(isVoiceRead);
					}
				}
			});
			if(data.isReadVoice) {
				isVoiceRead.setVisibility(View.GONE);
			}else {
				isVoiceRead.setVisibility(View.VISIBLE);
			}
		} else {
			voiceAll.setVisibility(View.GONE);
		} 
		
		// The avatar is taken from cache or local storage first; only when that gives null is an
		// async load started, with a default image chosen by the substance type.
		ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(this,data.senderId, data.senderAvatar, ImageDataPersonSmall.getImageTypeByTransactSubstance(data.substanceType));

		Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
		if (null == drawable) {
			imageDataPersonSmall.getImageContainer(mAvatar, null, ImageDataPersonSmall.getDefaultImageByTransactSubstance(data.substanceType), 0);
		}else {
			mAvatar.setImageDrawable(drawable);
		}
		// Only personal transactions have a tappable avatar, which onClick turns into opening the
		// sender's detail page; other types clear the listener.
		if (TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.isCurrentType(data.substanceType)) {
			mAvatar.setOnClickListener(this);
		}else {
			mAvatar.setOnClickListener(null);
		}
		
		// Hidden first so that a reload with no pictures does not leave an older gallery on
		// screen.
		mPricture.setVisibility(View.GONE);
		if (data.sendImgs != null && data.sendImgs.size() > 0) {
			mPricture.setVisibility(View.VISIBLE);
			mPricture.setAdapter(new TransPictureAdater(this, data));
		}
		
		mTransInfo.setText(buildTransSpannableString(data));
		// LinkMovementMethod is needed for the clickable name spans to react to taps.
		mTransInfo.setMovementMethod(LinkMovementMethod.getInstance());
		mReason.setText(data.sendReason);
		mContent.setText(data.getSendContent(this));
		// A long press offers to copy the content; returning false leaves the event unconsumed.
		mContent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Copy the trans information
				CopyToClipboardDialog dialog = new CopyToClipboardDialog(SendDetailActivity.this);
				dialog.showCopyDialog(data.getSendContent());
				return false;
			}
		});
		mTime.setText(data.createTimestamp);
		
		// Praise component
		if (data.isPraised) {
			mPraiseBtn.setOnClickListener(null);
			mPraiseBtn.setImageResource(R.drawable.icon_praised);
		} else {
			mPraiseBtn.setImageResource(R.drawable.icon_praise);
			mPraiseBtn.setOnClickListener(this);
		}
		updatePraiseRegion(data);
	}
	
	private void updatePraiseRegion(TransactionInfoData data) {
		// The praiser line is built and made link-clickable only when there is at least one
		// praise; at zero the whole region is hidden.
		if(data.praiseNum > 0) {
			Utils.setVisible(mPraiseRegion);
			mPraisePerson.setText(buildPraiseLinkSpan(data.praiseNames, data.praiseIds, data.praiseNum));
			mPraisePerson.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			Utils.setGone(mPraiseRegion);
		}
	}
	
	/**
	 * Builds "sender send-label receivers [count] amount unit+currency"; the sender is a link only
	 * for a personal transaction sent by someone other than the current user, and each receiver
	 * with an id is a link.
	 */
	private SpannableStringBuilder buildTransSpannableString(TransactionInfoData data) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		GlobalData gd = MainApp.getInstance().getGlobalData();
		
		String sender = data.senderName;
		// Add link text attribute
		if (TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.isCurrentType(data.substanceType) &&
				data.senderId != gd.getUserData().getID()) {
			ssb.append(getClickableCustomer(data.senderId, sender));
		} else {
			ssb.append(sender);
		}
		
		ssb.append(" ");
		
		ssb.append(getString(R.string.str_trans_info_li_send));
		ssb.append(" ");
		
		String receiver = data.receiverName;
		
		// Without receiver ids the receiver name is shown as plain text
		if(data.receiverIds == null) {
			ssb.append(receiver);
		} else {
			// Names and ids are paired by index, so both strings must list the same number of
			// entries and every id must parse as an integer; for example names "A,B" with ids
			// "3,7" give links A→3 and B→7 joined as "A,B".
			String[] receiverNameArray = data.receiverName.split(",");
			String[] receiverIdArray = data.receiverIds.split(",");
			for(int i = 0; i < receiverNameArray.length; i++) {
				int receiverId = Integer.parseInt(receiverIdArray[i]);
				String recevierName = receiverNameArray[i];
				// Add link text attribute
				ssb.append(getClickableCustomer(receiverId, recevierName));
				if(i < receiverNameArray.length -1) {
					// The last name doesn't need ","
					ssb.append(",");
				}
			}
		}
		
		ssb.append(" ");
		
		// Show the total number of receivers
		if(data.receiverCount > 1) {
			ssb.append(getString(R.string.str_trans_info_detail_li_receiver_num, data.receiverCount));
		}
		
		/*
		 * 金额数量，空格隔开
		 */
		String numStr = getString(R.string.str_space_wrap_str, data.sendNumberCount);
		ssb.append(SpanAttr.setSpan(numStr, new SpanAttr(0, numStr.length(), Color.RED)));
		
		// 单位和货币
		String currency = new StringBuilder().append(gd.getUserData().getUnit(this)).append(gd.getUserData().getCurrency(this)).toString();
		ssb.append(currency);
		
		return ssb;
	}

	@Override
	public SpannableStringBuilder buildPraiseLinkSpan(String praiseNames, String praiseIds, int praiseNum) {
		return super.buildPraiseLinkSpan(praiseNames, praiseIds, praiseNum).insert(0, getString(R.string.str_trans_info_li_praised_num, Utils.getNoteNumString(praiseNum), ""));
	}
	
	/**
	 * Does nothing but show a toast when offline; otherwise it updates the local praise data, the
	 * praiser line and the button before the server call runs.
	 */
	private void doPriase() {
		if(!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
			return ;
		}
		
		data.doPraiseRefresh();
		updatePraiseRegion(data);
		mPraiseBtn.setOnClickListener(null);
		mPraiseBtn.setImageResource(R.drawable.icon_praised);

		// Connect the server to record the operation
		new AsyncTask<Object, Object, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				return new SetPraise(SendDetailActivity.this, data.id, SetPraise.PraiseType.PRAISE_SUBSTANCE).connectUrl();
			}
		}.execute(null, null, null);
	}
		
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.trans_info_detail_avatar:
			// This case is reached only for personal transactions, the only ones that get an
			// avatar listener.
			startCustomerDetailActivity(data.senderId);
			break;
		case R.id.trans_info_detail_review:
			showReview();
			break;
		case R.id.trans_info_detail_praise_btn:
			doPriase();
			break;
		// Tapping the input box while the face panel is open closes the panel and sets the toggle
		// back to the face icon and label.
		case R.id.homepage_all_review_send_edit_text: // If click on the edit text close face layout
			if(face.getVisibility() == View.VISIBLE) {
				face.setVisibility(View.GONE);
				iconFace.setImageResource(R.drawable.icon_input_face);
				iconFaceText.setText(R.string.home_lbl_face);
			}
			break;
		case R.id.homepage_all_review_others:
			reviewGone();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the name line of a reply: the author in dark gray and, when replyToId is not -1, "
	 * reply-hint target" in lighter gray, for example "Ann reply-hint Bob".
	 */
	private SpannableStringBuilder buildSpannableStringReview(ReviewInfoData data) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		Resources res = getResources();
		// The name attribute
		String replyName = data.replyName;
		ssb.append(SpanAttr.setSpan(replyName, new SpanAttr(0, replyName.length(), res.getColor(R.color.color_txt_dark_gray))));
		
		// The reply to attribute
		if(data.replyToId != -1) {
			// Reply extra hint
			ssb.append(" ");
			ssb.append(SpanAttr.setSpan(getString(R.string.str_comment_reply_hint), 
					new SpanAttr(0, getString(R.string.str_comment_reply_hint).length(), res.getColor(R.color.color_txt_detail_gray), null)));
			
			// The name attribute
			ssb.append(" ");
			ssb.append(SpanAttr.setSpan(data.replyToName, new SpanAttr(0, data.replyToName.length(), res.getColor(R.color.color_txt_dark_gray), null)));
		}
		return ssb;
	}
	
	/**
	 * Opens the input for a top-level comment; the send listener is replaced on every open, so the
	 * last opened target is the one that gets sent.
	 */
	public void showReview(){
		reviewVisible();
		reviewEdit.requestFocus();
		reviewEdit.setHint(getResources().getString(R.string.str_comment_input_hint));
		reviewSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// -1 as the position makes reviewRequest append the new comment to data.comments
				// itself.
				reviewRequest(-1, data.id, null, Utils.getEditTextString(reviewEdit), NO_REPLY_TO_ID, NO_REPLY_TO_ID);
			}
		});
	}
	
	/**
	 * Opens the input for a reply to reviewInfoData; parentId is the id of the top-level review
	 * and ReviewPosition is its index in data.comments, where the new reply will be nested.
	 * Nothing happens when the target was written by the current user.
	 */
	public void showReview(final int ReviewPosition, final int parentId, final ReviewInfoData reviewInfoData){
		if(reviewInfoData.replyId != MainApp.getInstance().getGlobalData().getUserData().getID()) {
			reviewVisible();
			reviewEdit.requestFocus();
			// The hint reads "reply-hint：name", using a full-width colon.
			reviewEdit.setHint(new StringBuilder(getString(R.string.str_comment_reply_hint)).append("：").append(reviewInfoData.replyName).toString());
			reviewSend.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					reviewRequest(ReviewPosition, data.id, reviewInfoData.replyName, Utils.getEditTextString(reviewEdit), reviewInfoData.replyId, parentId);
				}
			});
		}
	}
	
	/**
	 * Sends the comment to the server and, on success, inserts a local copy built from the current
	 * user's details so the list updates without reloading the transaction.
	 */
	public void reviewRequest(final int ReviewPosition,int id,final String replyToName,final String comment, final int replyToId, final int commentsId){
		// Empty input only shows the input hint as a toast; no request is sent.
		if(TextUtils.isEmpty(comment)) {
			toastShort(R.string.str_comment_input_hint);
		} else {
			RequestTask commentSendRequestTask = new RequestTask(new CommentSendRequest(this, id, comment, CommentSendRequest.CommentType.COMMENT_SUBSTANCE, replyToId, commentsId), this);
			commentSendRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					if(1 == result) {
						ReviewInfoData reviewInfoData = new ReviewInfoData();
						reviewInfoData.replyId = MainApp.getInstance().getGlobalData().getUserData().getID();
						reviewInfoData.replyName = MainApp.getInstance().getGlobalData().getUserData().getNM();
						reviewInfoData.setComment(comment);
						reviewInfoData.replyToId = replyToId;
						// The release time of the local copy is a fixed string resource, not a
						// time from the server.
						reviewInfoData.releaseTime = getString(R.string.str_review_time);
						reviewInfoData.avatarUrl = MainApp.getInstance().getGlobalData().getUserData().getIMG();
						// Record the reply to person
						if(replyToId != NO_REPLY_TO_ID) {
							reviewInfoData.replyToId = replyToId;
							reviewInfoData.replyToName = replyToName;
						}
						
						// -1 adds a top-level comment; any other value is taken as an index into
						// data.comments whose child list gets the reply.
						if(ReviewPosition==-1) {
							data.comments.add(reviewInfoData);
						}
						else {
							data.comments.get(ReviewPosition).comments.add(reviewInfoData);
						}
						
						// Rebuilding the adapter also rebuilds every nested child list, so a new
						// reply appears under its review.
						reviewAdapter= new ReviewListAdapter(data.comments);
						ReviewListView.setAdapter(reviewAdapter);
						reviewGone();
						
						// The total goes up by one for replies as well as for top-level comments,
						// and its label is shown even if it was hidden at zero.
						reviewTotal +=1;
						reviewSumTv.setVisibility(View.VISIBLE);
						reviewSumTv.setText(getString(R.string.str_trans_info_li_total_review,reviewTotal));
						
						reviewEdit.setText("");
					}
					// The server's message is shown whether or not the post succeeded.
					toastShort(request.getRetMsg());
				}
			}).execute();
		}
	}
	
	@Override
	public void onBackButtonClick(View view) {
		// Send back the updated praise and review info
		if(null != data) {
			checkRequestUpdateResult();
		}
		super.onBackButtonClick(view);
	}
	
	/**
	 * Broadcasts the current review total and praise state with the transaction id and list
	 * position; it is called from both the on-screen back button and the hardware back key.
	 */
	private void checkRequestUpdateResult() {
		// Give back result
		Intent intent = new Intent("tuanduibao.action.receiver.UPDATE_PRAISE_AND_REVIEW");
		intent.putExtra(BUNDLE_KEY_RP_REVIEW_NUM, reviewTotal);
		intent.putExtra(BUNDLE_KEY_RP_PRAISE_NUM, data.praiseNum);
		intent.putExtra(BUNDLE_KEY_RP_PRAISE_NAMES, data.praiseNames);
		intent.putExtra(BUNDLE_KEY_RP_PRAISE_IDS, data.praiseIds);
		intent.putExtra(BUNDLE_KEY_TRANS_POSITION, transPosition);
		intent.putExtra(BUNDLE_KEY_TRANS_ID, transId);
		SendDetailActivity.this.sendBroadcast(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Playback is stopped and a still-pending detail request is cancelled so neither runs on
		// after the activity is gone.
		super.onDestroy();
		Recorder.getInstance().stopPlay();
		
		if(null != sendDetailRequestTask) {
			sendDetailRequestTask.cacelTask();
		}
	}

	/**
	 * Adapter for top-level comments; getCount uses reviewList while getView reads data.comments,
	 * and every adapter built in this file is given data.comments, so both refer to the same list.
	 */
	public class ReviewListAdapter extends BaseAdapter {
		
		public List<ReviewInfoData>  reviewList;
		
		public ReviewListAdapter(List<ReviewInfoData> reviewList) {
			this.reviewList = reviewList;
		}

		@Override
		public int getCount() {
			return reviewList.size();
		}
		@Override
		public Object getItem(int arg0) {
			return reviewList.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ReviewViewHodler holder;
			// Standard view-holder recycling: a row view is inflated and tagged once, then its
			// holder is reused.
			if (convertView == null) {
				
				convertView = View.inflate(SendDetailActivity.this, R.layout.trans_info_list_item_review_list_item, null);	
				holder = getReviewViewHolder(convertView);
				convertView.setTag(holder);
			} else  {						
				holder = (ReviewViewHodler)convertView.getTag();
			}	
			
			final ReviewInfoData reviewInfoData = data.comments.get(position);
			holder.reviewName.setText(reviewInfoData.replyName);
			holder.reviewTime.setText(reviewInfoData.releaseTime);
			holder.reviewContent.setText(reviewInfoData.getComment(SendDetailActivity.this));
			
			// Comment avatars always use the personal image type, whatever the transaction's type.
			ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(SendDetailActivity.this, reviewInfoData.replyId, reviewInfoData.avatarUrl, ImageDataPersonSmall.getImageTypeByTransactSubstance(TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.getTypeValue()));
			Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
			if(null == drawable) {
				imageDataPersonSmall.getImageContainer(holder.reviewImg, new ImageDataBase.ImageDataLoadCallback() {
					
					@Override
					public void onSuccessResponse() {
						// When an avatar finishes loading the list is redrawn, so the next getView
						// can find the image through getImageCacheOrLocal.
						notifyDataSetChanged();
					}
					
					@Override
					public void onPreExcute() {
						
					}
					
					@Override
					public void onErrorResponse() {
						
					}
				}, R.drawable.default_personnel, 0);
			} else {
				holder.reviewImg.setImageDrawable(drawable);
			}
			holder.reviewImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					startCustomerDetailActivity(reviewInfoData.replyId);
				}
			});
			
			// The divider under a review is shown only when it has at least one reply.
			if(null == reviewInfoData.comments || reviewInfoData.comments.size() <= 0) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			// Each row gets its own child adapter carrying the review's id and row index; the
			// shared field only holds the most recently built one.
			childReviewAdapter = new ReviewChildListAdapter(reviewInfoData.comments, reviewInfoData.id, position);
			holder.reviewChildNestListView.setAdapter(childReviewAdapter);
			
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Tapping a review opens a reply to it, using the review's own id as parent
					// and its row index as position.
					showReview(position, reviewInfoData.id, reviewInfoData);
				}
			});
			return convertView;
		}
		
		private class ReviewViewHodler {
			protected TextView reviewName;
			protected RoundedImageView reviewImg;
			protected TextView reviewTime;
			protected TextView reviewContent;
			protected NestListView reviewChildNestListView;
			protected View line;
		}
		
		private ReviewViewHodler getReviewViewHolder(View convertView) {
			ReviewViewHodler holder = new ReviewViewHodler();
			holder.reviewName = (TextView) convertView.findViewById(R.id.review_list_item_name);
			holder.reviewTime = (TextView) convertView.findViewById(R.id.review_list_item_time);
			holder.reviewImg = (RoundedImageView) convertView.findViewById(R.id.review_list_item_img);
			holder.reviewContent = (TextView)convertView.findViewById(R.id.review_list_item_content);
			holder.reviewChildNestListView = (NestListView) convertView.findViewById(R.id.review_list_child);
			holder.line=convertView.findViewById(R.id.review_list_line);
			return holder;
		}
		
	}
	
	/**
	 * Adapter for the replies nested under one top-level review; it keeps that review's id and
	 * index so any reply written from here is added to the same child list, which keeps the
	 * comments two levels deep.
	 */
	public class ReviewChildListAdapter extends BaseAdapter {
	
		// The review position
		public int ReviewPosition;
		// The review id
		public int parentId;
		public List<ReviewInfoData>  reviewChildList;
		
		public ReviewChildListAdapter(List<ReviewInfoData> reviewChildList, int parentId, int ReviewPosition){
			this.reviewChildList = reviewChildList;
			this.ReviewPosition = ReviewPosition;
			this.parentId = parentId;
		}
		
		@Override
		public int getCount() {
			return reviewChildList.size();
		}
		@Override
		public Object getItem(int arg0) {
			return reviewChildList.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReviewChildViewHodler holder;
			if (convertView == null) {	
				convertView = View.inflate(SendDetailActivity.this, R.layout.trans_info_list_item_review_child_list_item, null);		
				holder = getReviewChildViewHodler(convertView);
				convertView.setTag(holder);
			} else  {						
				holder = (ReviewChildViewHodler)convertView.getTag();
			}	
		
			final ReviewInfoData reviewChildInfoData = reviewChildList.get(position);
			// The name line may read "author reply-hint target", built by
			// buildSpannableStringReview.
			holder.reviewChildName.setText(buildSpannableStringReview(reviewChildInfoData));
			holder.reviewChildTime.setText(reviewChildInfoData.releaseTime);
			holder.reviewChildContent.setText(reviewChildInfoData.getComment(SendDetailActivity.this));
			
			ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(SendDetailActivity.this, reviewChildInfoData.replyId, reviewChildInfoData.avatarUrl, ImageDataPersonSmall.getImageTypeByTransactSubstance(TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.getTypeValue()));
			Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
			if(null == drawable) {
				imageDataPersonSmall.getImageContainer(holder.reviewChildImg, new ImageDataBase.ImageDataLoadCallback() {
					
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
				}, ImageDataPersonSmall.getDefaultImageByTransactSubstance(data.substanceType), 0);
			} else {
				holder.reviewChildImg.setImageDrawable(drawable);
			}
			holder.reviewChildImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					startCustomerDetailActivity(reviewChildInfoData.replyId);
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Replying to a reply keeps the parent review's id and position, so the new
					// entry also lands under that review.
					showReview(ReviewPosition, parentId, reviewChildInfoData);
				}
			});
			return convertView;
		}
		
		private class ReviewChildViewHodler {
			protected TextView reviewChildName;
			protected RoundedImageView reviewChildImg;
			protected TextView reviewChildTime;
			protected TextView reviewChildContent;
			
		}
		
		/**
		 * The child row layout uses the same view ids as the top-level row layout.
		 */
		private ReviewChildViewHodler getReviewChildViewHodler(View convertView) {
			ReviewChildViewHodler holder = new ReviewChildViewHodler();
			holder.reviewChildName = (TextView) convertView.findViewById(R.id.review_list_item_name);
			holder.reviewChildTime = (TextView) convertView.findViewById(R.id.review_list_item_time);
			holder.reviewChildImg = (RoundedImageView) convertView.findViewById(R.id.review_list_item_img);
			holder.reviewChildContent = (TextView)convertView.findViewById(R.id.review_list_item_content);
			return holder;
		}
	}
	
	/**
	 * Shows the comment input; the text watcher is added only on the first call, because adding it
	 * again would stack extra listeners on the same field.
	 */
	public void reviewVisible() {
		hintNumTv=(TextView) findViewById(R.id.homepage_all_review_send_num_hint);
		Utils.setGone(hintNumTv);
		reviewEdit.requestFocus();
		if (null == reviewTextWatcher) {
			reviewTextWatcher = new ContentTextWatcher(this, reviewEdit, hintNumTv, 
					getResources().getInteger(R.integer.review_hint_len), getResources().getInteger(R.integer.review_max_length));
			reviewEdit.addTextChangedListener(reviewTextWatcher);
		}
		// Face layout is visible, SoftInput is gone
		if( face.getVisibility() == View.VISIBLE) {
			face.setVisibility(View.GONE);
			iconFace.setImageResource(R.drawable.icon_input_face);
			iconFaceText.setText(R.string.home_lbl_face);
		}
		// Show the review input and the soft keyboard
		reviewAll.setVisibility(View.VISIBLE);
		reviewOthers.setVisibility(View.VISIBLE);
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state rather than forcing it open.
		m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Hides the input area and the outside overlay together and closes the keyboard for the
	 * input's window.
	 */
	public void reviewGone() {
		Utils.setGone(reviewAll, reviewOthers);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(reviewEdit.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			// Back first hides the review input
			if(reviewAll.getVisibility() == View.VISIBLE) {
				reviewAll.setVisibility(View.GONE);
				return true;
			} else if(null != data) {
				// When click on hardware back, also request to update
				checkRequestUpdateResult();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches the input between the face panel and the keyboard; the icon and label always show
	 * the mode the next tap switches to.
	 */
	public void onFaceBtnClick(View view) {
		if( getCurrentFocus() != reviewEdit ) {
			reviewEdit.requestFocus();
		}
		
		if( face.getVisibility() == View.VISIBLE) {
			iconFace.setImageResource(R.drawable.icon_input_face);
			iconFaceText.setText(R.string.home_lbl_face);
			face.setVisibility(View.GONE);
			// Open keyboard
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			iconFace.setImageResource(R.drawable.icon_input_key);
			iconFaceText.setText(R.string.home_lbl_keyboard);
			face.setVisibility(View.VISIBLE);
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(reviewEdit.getWindowToken(), 0);
		}
	}

	// Implement OnFaceItemClickListener for face icon click
	@Override
	public void onFaceItemClick(String faceText) {
		// A face is inserted at the cursor; a cursor of -1 or one at the end appends instead, for
		// example "abc" with the cursor at 1 gives "a" + face + "bc", and a cursor at 3 appends.
		int index = reviewEdit.getSelectionStart();
		Editable editable = reviewEdit.getEditableText();
		if (index < 0 || index >= editable.length()) {
		    editable.append(faceText);
		} else {
		    editable.insert(index, faceText);
		}
		reviewEdit.requestFocus();
	}

	@Override
	public void onDeleteItemClick() {
		// Deletes the one character before the cursor; a cursor at 0 deletes nothing, and a face
		// inserted as several characters needs one tap per character.
		int index = reviewEdit.getSelectionStart();
		Editable editable = reviewEdit.getEditableText();
		if(index > 0) {
			editable.delete(index - 1, index);
		}
		reviewEdit.requestFocus();
	}
}
