/*
 * Shows one colleague-circle post fetched from the server by id and lets the user praise it,
 * comment, reply to comments, copy its text, delete it or, as a manager, screen it. The caller
 * starts it with startColleagueCircleDetailActivity. onCreate reads the id, binds the views and
 * starts the detail load; a successful load fills circleData and then updateViewsInfo draws the
 * post. Comment and praise actions change circleData in place and set dataChanged, and both back
 * paths turn that flag into a CIRCLE_DETAIL_CHANGE result. Delete and screen results are set
 * before the activity finishes. A Handler with a one-shot flag tells a tap on a name link apart
 * from a tap on the comment row around it.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.circle.CircleCommentData;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.CommentSendRequest;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SetPraise;
import com.qualatec.android.xdoolii.request.request.circle.DeleteCircleRequest;
import com.qualatec.android.xdoolii.request.request.circle.GetCircleDetailRequest;
import com.qualatec.android.xdoolii.request.request.circle.ScreenCircleRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

import java.security.InvalidParameterException;

/**
 * Serves as the click listener for the comment-bar ids and the post's action icons, and as the
 * face panel's listener for inserting and deleting emoji text in the comment box.
 */
public class ColleagueCircleDetailActivity extends ParentActivity implements View.OnClickListener, FacePagerAdapter.OnFaceItemClickListener{

	private static final String TAG = ColleagueCircleDetailActivity.class.getSimpleName();
	/**
	 * Only startColleagueCircleDetailActivity writes this private extra key, and only onCreate
	 * reads it.
	 */
	private static final String BUNDLE_CIRCLE_DETAIL_ID = "circle_id";
	
	/**
	 * The change-type extra holds the enum ordinal, not its name, so reordering the constants
	 * changes the numbers that receivers read back.
	 */
	public static final String BUNDLE_CIRCLE_DETAIL_CHG_TYPE = "circle_detail_change_type";
	public static final String BUNDLE_CIRCLE_DETAIL_RESULT_DATA = "result_circle_data";
	
	/**
	 * With the current order, DELETE is sent as 0, SCREEN as 1 and CHANGE as 2.
	 */
	public static enum CiecleDetailChangeType {
		CIRCLE_DETAIL_DELETE,
		CIRCLE_DETAIL_SCREEN,
		CIRCLE_DETAIL_CHANGE,
	}
	
	/**
	 * Uses startActivityForResult with a fixed request code so the caller's onActivityResult can
	 * pick out this screen's result extras.
	 */
	public static void startColleagueCircleDetailActivity(Activity context, int circleId) {
		Intent intent = new Intent(context, ColleagueCircleDetailActivity.class);
		intent.putExtra(BUNDLE_CIRCLE_DETAIL_ID, circleId);
		context.startActivityForResult(intent, Const.REQUST_CODE_COLLEAGUE_CIRCLE_DETAIL_CHANGE);
	}

	private LinearLayout detailContainer;
	private CircleViewHodler detailViewHolder;

	private EmptyViewProxy emptyViewProxy;
	
	private ImageView switchInput;
	private TextView switchInputText;
	
	private RelativeLayout commentRegion;
	private EditText commentInput;
	private View commentOverlay;
	private TextView commentNumHint;
	
	private RelativeLayout faceRegion;
	private ContentTextWatcher commentWatcher;
	
	/** ID of circle to load in server */
	private int circleId;
	
	/**
	 * Replaced by every detail response, even a failed one, and then changed in place by praise
	 * and comment actions; it is the object sent back as the result data.
	 */
	private CircleInfoData circleData;
	
	/**
	 * Set only after a successful comment or a local praise. It matters only on the back paths,
	 * where it selects the CIRCLE_DETAIL_CHANGE result.
	 */
	private boolean dataChanged = false;

	/**
	 * Non-null only while a detail load is pending: the load callback clears it and onDestroy
	 * cancels whatever is still held.
	 */
	private RequestTask circleDetailRequestTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleague_circle_detail);
		
		// Expects the intent to carry extras, as startColleagueCircleDetailActivity always
		// provides.
		circleId = getIntent().getExtras().getInt(BUNDLE_CIRCLE_DETAIL_ID);
		// When the id is judged invalid, onCreate stops before any view is bound or any load
		// starts.
		if(isInvalideId(circleId)) return;
		
		initViews();

		getCircleDetailAysnc();
	}

	@Override
	protected void initViews() {
		super.initViews();
		detailContainer = (LinearLayout) findViewById(R.id.colleague_circle_detail_container);
		detailViewHolder = CircleViewHodler.getViewHolder(detailContainer);
		
		//init with empty view
		emptyViewProxy = new EmptyViewProxy(this);
		emptyViewProxy.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
			@Override
			public void onRetryClick() {
				getCircleDetailAysnc();
			}
		});
		// Index 1 places the proxy right after the container's first child.
		detailContainer.addView(emptyViewProxy.getProxyView(), 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		/** 
		 * comment region
		 */
		switchInput = (ImageView) findViewById(R.id.include_comment_switch_input);
		switchInputText = (TextView) findViewById(R.id.include_comment_switch_input_text);
		
		commentRegion = (RelativeLayout) findViewById(R.id.colleague_circle_detail_comment_region);
		commentInput = (EditText) findViewById(R.id.include_comment_input);
		commentOverlay = findViewById(R.id.colleague_circle_detail_overlay);
		commentNumHint = (TextView) findViewById(R.id.include_comment_send_num_hint);

		faceRegion = (RelativeLayout) findViewById(R.id.include_comment_face_region);

		// The comment bar, the dimming overlay and the face panel stay hidden until commentDisplay
		// opens them.
		Utils.setGone(commentRegion, commentOverlay, faceRegion);

		// Only the comment-bar controls are wired here. The praise, delete and comment icons get
		// their listeners in updateViewsInfo, once there is data behind them.
		setOnClickListenerWrap(this, new int[] {R.id.include_comment_switch_input, R.id.include_comment_input, R.id.colleague_circle_detail_overlay});
		
		/** 
		 * face layout
		 */
		initFaceLayoutViews((ViewPager)findViewById(R.id.include_comment_face_view_pager), (LinearLayout)findViewById(R.id.include_comment_face_index_container));
		
	}
	
	/* load circle detail from server */
	private void getCircleDetailAysnc() {
		// Each call replaces the field, so a retry overwrites the reference to the earlier task.
		circleDetailRequestTask = new RequestTask(new GetCircleDetailRequest(this, circleId), emptyViewProxy);
		circleDetailRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer retCode, ExtendsRequest request) {
				
				// circleData is read before the return code is checked, so the 91 and 92 branches
				// can stamp the id and flags onto it before it goes back as result data. Any other
				// code leaves the views untouched.
				circleData = ((GetCircleDetailRequest)request).getCircleInfoData();
				
				// Code 1 draws the post. Code 91 is handled as screened: it shows the server
				// message, marks the data screened and finishes with a SCREEN result. Code 92 is
				// handled as deleted and finishes with a DELETE result.
				if (1 == retCode) {
					updateViewsInfo();
				} else if (91 == retCode) {
					toastShort(request.getRetMsg());
					
					circleData.setId(circleId);
					circleData.setScreen(true);
					setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN);
					finishWithAnim();
				}else if(92==retCode){
					toastShort(request.getRetMsg());
					
					circleData.setId(circleId);
					setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_DELETE);
					finishWithAnim();
				}
				// Clearing the field keeps onDestroy from cancelling a task that has already
				// finished.
				circleDetailRequestTask = null;
			}
		}).execute();
		
	}

	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();
		
		ImageDataPersonSmall imgData = new ImageDataPersonSmall(this, 
				circleData.getOperatorId(), 
				circleData.getAvatarUrl());
		
		// Uses a cached or local avatar when one exists. Otherwise it hands the image view to an
		// asynchronous load with the default person drawable as a placeholder.
		Drawable drawable = imgData.getImageCacheOrLocal();
		if (drawable == null) {
			imgData.getImageContainer(detailViewHolder.avatarRiv, null, R.drawable.default_personnel, 0);
		}
		else {
			detailViewHolder.avatarRiv.setImageDrawable(drawable);
		}
		
		detailViewHolder.nameTv.setText(circleData.getOperatorName());
		detailViewHolder.timeTv.setText(circleData.getTime());
		
		
		// The delete action appears only when the post's author id equals the signed-in user's id.
		if (circleData.getOperatorId() == MainApp.getInstance().getGlobalData().getUserData().getID()){
			Utils.setVisible(detailViewHolder.deleteTv);
		}else{
			Utils.setGone(detailViewHolder.deleteTv);
		}
		// Collapsing is turned off so the detail screen always shows the full text.
		detailViewHolder.contentTv.disableCollapse();
		
		//content textview transfer with Emoj and anchor
		detailViewHolder.contentTv.setText(circleData.getTransferContent(this));
		
		// A long press opens a copy menu, and managers also get a screen entry.
		detailViewHolder.contentTv.getRealTextView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Utils.logh(TAG, "contentTv onItemLongClick ...");
				showContentListDialog();
				return true;
			}
		});
		
		// The picture grid is shown only when the post has images. A long press on an image offers
		// screening to managers; for anyone else it shows nothing.
		if (circleData.getCircleImgsNum() > 0) {
			Utils.setVisible(detailViewHolder.pictureNgv);
			detailViewHolder.pictureNgv.setAdapter(new CirclePictureAdapter(this, circleData));
			detailViewHolder.pictureNgv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Utils.logh(TAG, "pictureNgv onItemLongClick ..." + position);
					showManagerScreenListDialog();
					return true;
				}
			});
		}else {
			Utils.setGone(detailViewHolder.pictureNgv);
		}
		
		if (circleData.getIsPraised()) {
			detailViewHolder.praiseIv.setImageResource(R.drawable.icon_praised);
		} else {
			detailViewHolder.praiseIv.setImageResource(R.drawable.icon_praise);
		}

		updatePraiseRegion();
		
		updateCommentRegion();
		
		// These icons are registered only after data exists. doPraise later clears the praise
		// icon's listener so a second praise can't be sent.
		setOnClickListenerWrap(this, new View[] {detailViewHolder.praiseIv, detailViewHolder.deleteTv, detailViewHolder.commentIv});
	}
	
	/**
	 * Non-managers get a one-item copy menu, so which is ignored. The manager menu maps index 0 to
	 * copy and 1 to the screen confirmation.
	 */
	private void showContentListDialog() {
		if (!Utils.isCompanyManager()) {
			new AlertDialog.Builder(this)
			.setItems(new String[] { getString(R.string.str_circle_dialog_menu_copy)}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					Utils.copyToClipboard(ColleagueCircleDetailActivity.this, circleData.getContent());
				}
			}).show();
		} else {
			new AlertDialog.Builder(this)
			.setItems(new String[] { getString(R.string.str_circle_dialog_menu_copy), getString(R.string.str_circle_dialog_menu_screen)}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch (which) {							
							case 0:
								Utils.copyToClipboard(ColleagueCircleDetailActivity.this, circleData.getContent());
								break;
								
							case 1:
								showScreenConfirmDialog();
								break;
		
							default:
								break;
							}
						}
					}).show();
		}
	}
	
	/**
	 * Shows nothing unless the user is a company manager.
	 */
	private void showManagerScreenListDialog() {
		if (Utils.isCompanyManager()) {
			new AlertDialog.Builder(this)
			.setItems(new String[] { getString(R.string.str_circle_dialog_menu_screen)}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showScreenConfirmDialog();
						}
					}).show();
		}
	}
	
	/**
	 * Asks for confirmation before sending a screen request. On code 1 it marks the data screened,
	 * sets a SCREEN result and finishes; any other code only shows the server message.
	 */
	private void showScreenConfirmDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.str_circle_screen_dialog_title)
		.setMessage(R.string.str_circle_screen_dialog_msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestTask task = new RequestTask(new ScreenCircleRequest(ColleagueCircleDetailActivity.this, circleData.getId()), ColleagueCircleDetailActivity.this);
				task.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
					
					@Override
					public void onPostExecute(Integer retCode, ExtendsRequest request) {
						if (1 == retCode) {
							circleData.setId(circleId);
							circleData.setScreen(true);
							setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_SCREEN);
							finishWithAnim();
						} else {
							toastShort(request.getRetMsg());
						}
					}
				}).execute();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * Sends the delete request with the id from the intent. On code 1 it sets a DELETE result
	 * carrying circleData and finishes, and any other code shows the server message.
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.str_circle_delete_dialog_title)
		.setMessage(R.string.str_circle_delete_dialog_msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RequestTask task = new RequestTask(new DeleteCircleRequest(ColleagueCircleDetailActivity.this, circleId), ColleagueCircleDetailActivity.this);
				task.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
					
					@Override
					public void onPostExecute(Integer retCode, ExtendsRequest request) {
						if (1 == retCode) {
							setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_DELETE);
							finishWithAnim();
						} else {
							toastShort(request.getRetMsg());
						}
					}
				}).execute();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	
	/**
	 * A null from getEditTextString counts as empty input and only prompts the user. A successful
	 * send appends a local comment, sets dataChanged, clears and closes the bar and redraws the
	 * list. The server message is shown whether or not the send succeeded.
	 */
	private void SendCommentRequest(final int replyCommentId, final int commentInsertPos, final int replyToId, final String replyToName) {
		final String comment = Utils.getEditTextString(commentInput);
		if (comment == null) {
			toastShort(R.string.str_comment_input_hint);
			return;
		}
		
		CommentSendRequest request;
		
		// replyCommentId decides the kind of comment: INVALID_ID posts a top-level comment and
		// sends INVALID_ID for both reply fields, while anything else sends the reply target and
		// the comment being answered.
		if (ExtendsRequest.INVALID_ID == replyCommentId) {
			request = new CommentSendRequest(this, circleData.getId(), comment, CommentSendRequest.CommentType.COMMENT_CIRCLE, ExtendsRequest.INVALID_ID, ExtendsRequest.INVALID_ID);
		}
		else {
			request = new CommentSendRequest(this, circleData.getId(), comment, CommentSendRequest.CommentType.COMMENT_CIRCLE, replyToId, replyCommentId);	
		}
		RequestTask commentSendRequestTask= new RequestTask(request, this);
		commentSendRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer retCode, ExtendsRequest request) {
				if (1 == retCode) {
					if (ExtendsRequest.INVALID_ID == replyCommentId) {
						// Adding the comment locally lets updateCommentRegion redraw the list
						// without another detail load.
						circleData.addComments(new CircleCommentData(comment));						
					} else {
						circleData.addComments(new CircleCommentData(comment, replyToId, replyToName));	
					}
					if (!dataChanged) {
						dataChanged = true;
					}
					commentInput.setText("");
					commentHidden();
					updateCommentRegion();
				}
				toastShort(request.getRetMsg());
			}
		}).execute();
	}
	
	/**
	 * Opens the bar for a top-level comment by passing INVALID_ID for every reply field and no
	 * reply name.
	 */
	private void commentDisplay(String hint) {
		commentDisplay(hint, ExtendsRequest.INVALID_ID, ExtendsRequest.INVALID_ID, ExtendsRequest.INVALID_ID, null);
	}

	/**
	 * The watcher is created and attached only on the first call, with hint and maximum lengths
	 * taken from integer resources. The send button's listener is replaced on every call, so a
	 * send always goes to the most recently chosen reply target.
	 */
	private void commentDisplay(String hint, final int replyCommentId, final int commentInsertPos, final int replyToId, final String replyToName) {
		Utils.setGone(commentNumHint);
		commentInput.requestFocus();
		if(null == commentWatcher) {
			commentWatcher = new ContentTextWatcher(this,
					commentInput, commentNumHint, getResources().getInteger(
							R.integer.review_hint_len), getResources().getInteger(
							R.integer.review_max_length));
			commentInput.addTextChangedListener(commentWatcher);
		}
		
		Utils.setGone(faceRegion);
		Utils.setVisible(commentRegion, commentOverlay);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		
		// A draft left in the box keeps its text, and the new hint applies only to an empty box.
		if (Utils.getEditTextString(commentInput) == null) {//if input has content ,not show hint
			commentInput.setHint(hint);
		}
		findViewById(R.id.include_comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendCommentRequest(replyCommentId, commentInsertPos, replyToId, replyToName);
			}
		});
	}
	
	private void updateCommentRegion() {
		// The loop below uses getCommentCount as its bound for get(i), so the count and the list
		// size must match. With LOG_H on, a mismatch fails right away here.
		if (Utils.LOG_H && (circleData.getComments() != null) && circleData.getCommentCount() != circleData.getComments().size()) {
			throw new InvalidParameterException("INVALID comment parameter, comment count: " 
													+ circleData.getCommentCount() + " real num: " + circleData.getComments().size());
		}

		if (circleData.getCommentCount() > 0) {
			// The rows are rebuilt from scratch on every call, so earlier rows and their listeners
			// are dropped.
			detailViewHolder.commentContainerLl.removeAllViews();
			Utils.setVisible(detailViewHolder.commentContainerLl);
			
			for (int i = 0; i < circleData.getCommentCount(); i++) {
				final CircleCommentData comment = (CircleCommentData) circleData.getComments().get(i);
				
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// The commenter's name is a clickable span. Its callback posts MSG_CLICK_TO_LINK
				// so that the row click raised by the same tap does not open a reply.
				ssb.append(getClickableCustomer(
							comment.getReplyId(), 
							comment.getReplyName(), 
							new ParentActivity.TextViewLinkMovementClickListener() {
								
								@Override
								public void onLinkMovementClick() {
									Utils.logh(TAG, "onLinkMovementClick ... " + comment.getReplyId() + " " + comment.getReplyName());
									handler.sendEmptyMessage(MSG_CLICK_TO_LINK);
								}
							},
							new int[] {circleData.getOperatorId()})
				);
				
				// For replies, the text " <reply hint> <target name>" is appended in the hint
				// color between the name and the colon.
				if (comment.isReplyToValid()) {
					final String replyStr = new StringBuilder(getString(R.string.str_space))
						.append(getString(R.string.str_comment_reply_hint))
						.append(getString(R.string.str_space))
						.append(comment.getReplyToName()).toString();
					ssb.append(SpanAttr.setSpan(replyStr, new SpanAttr(0, replyStr.length(), getResources().getColor(R.color.color_hint_content))));
				}
				
				ssb.append(getString(R.string.str_colon));
				ssb.append(comment.getComment(this));
				
				final TextView commentTv = (TextView) View.inflate(this, R.layout.include_comment_content, null);
				// Each row carries its commenter, comment id and position into a reply click,
				// which goes through the handler.
				commentTv.setOnClickListener(new OnCommentReplyClickListener(comment.getReplyId(), comment.getReplyName(), comment.getId(), i));
				commentTv.setText(ssb);
				// LinkMovementMethod is needed for the name spans to receive clicks at all.
				commentTv.setMovementMethod(LinkMovementMethod.getInstance());
				detailViewHolder.commentContainerLl.addView(commentTv);
			}
		}
		else {
			Utils.setGone(detailViewHolder.commentContainerLl);
		}
	}

	/*
	 * Praise request 
	 */
	private void doPraise() {
		// Praise is one-way: nothing happens once the post is already praised, and when the device
		// is offline it only shows a toast.
		if (!circleData.getIsPraised()) {
			if (!Utils.isConnected()) {
				toastShort(R.string.str_toast_network_disconnect);
			} else {
				// The request runs without a result listener. The local count, names and icon are
				// updated at once as if it had succeeded.
				RequestTask praiseRequestTask = new RequestTask(new SetPraise(this, circleData.getId(), SetPraise.PraiseType.PRAISE_CIRCLE));
				praiseRequestTask.execute();
				
				circleData.doPraiseRefresh();
				if (!dataChanged) {
					dataChanged = true;
				}
				
				updatePraiseRegion();
				
				detailViewHolder.praiseIv.setImageResource(R.drawable.icon_praised);
				// Removing the listener stops any further praise requests from this screen.
				detailViewHolder.praiseIv.setOnClickListener(null);
			}
		}
	}
	
	private void updatePraiseRegion() {
		// The praiser list is built as link spans from the names, ids and count. With zero praises
		// the whole row is hidden.
		if (circleData.getPraiseNum() > 0) {
			Utils.setVisible(detailViewHolder.praisePersonLl);
			detailViewHolder.praisePersonTv.setText(
					buildPraiseLinkSpan(circleData.getPraiseNames(), circleData.getPraiseIds(), circleData.getPraiseNum(), circleData.getOperatorId()));
			detailViewHolder.praisePersonTv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			Utils.setGone(detailViewHolder.praisePersonLl);
		}
	}
	
	/**
	 * Puts the change type's ordinal and the current circleData into a RESULT_OK intent. Callers
	 * still have to finish the activity themselves.
	 */
	private void setResultForChange(CiecleDetailChangeType type) {
		Intent intent = new Intent();
		intent.putExtra(BUNDLE_CIRCLE_DETAIL_CHG_TYPE, type.ordinal());
		intent.putExtra(BUNDLE_CIRCLE_DETAIL_RESULT_DATA, circleData);
		setResult(RESULT_OK, intent);
	}

	/**
	 * One tap on a name span sends MSG_CLICK_TO_LINK and then the row's
	 * MSG_CLICK_TO_REPLY_COMMENT. The logic relies on that order, so the flag swallows exactly one
	 * reply message.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		// Set by a link message and cleared by the next reply message, so it never affects more
		// than one row click.
		private boolean clickLink = false;
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLICK_TO_LINK:
				clickLink = true;
				break;
				
			case MSG_CLICK_TO_REPLY_COMMENT:
				if (clickLink) {
					Utils.logh(TAG, "MSG_CLICK_TV_TO_REPLY_COMMENT >>> click on name !!! ");
					clickLink = false;
				}
				else {
					Utils.logh(TAG, "MSG_CLICK_TV_TO_REPLY_COMMENT >>> NOT click on name !!! ");
					CommentReplyData commentReplyData = (CommentReplyData) msg.obj;
					// A tap on the user's own comment is ignored, because nobody replies to
					// themselves.
					if (commentReplyData.replyToId == MainApp.getInstance().getGlobalData().getUserData().getID()) {
						Utils.logh(TAG, "click self comment ! ");
						break;
					}
					commentDisplay(commentReplyData.hint, 
						commentReplyData.replyCommentId, 
						commentReplyData.commentInsertPos, 
						commentReplyData.replyToId, 
						commentReplyData.replyToName);
				}
				break;

			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	private static final int MSG_CLICK_TO_LINK = 1;
	private static final int MSG_CLICK_TO_REPLY_COMMENT = 2;

	/**
	 * Keeps each row's reply target. The comment's author becomes replyToId and replyToName, and
	 * the hint is the reply-hint string followed directly by that name.
	 */
	private class OnCommentReplyClickListener implements View.OnClickListener {
		
		private int replyToId;
		private String replyToName;
		private int replyCommentId;
		private int commentInsertPos;
		
		public OnCommentReplyClickListener(int replyToId, String replyToName, int replyCommentId, int commentInsertPos) {
			this.replyToId = replyToId;
			this.replyToName = replyToName;
			this.replyCommentId = replyCommentId;
			this.commentInsertPos = commentInsertPos;
		}

		@Override
		public void onClick(View v) {
			Utils.logh(TAG, "click Reply comment reply to " + replyToName + " replyCommentId: " + replyCommentId);
			handler.sendMessage(handler.obtainMessage(MSG_CLICK_TO_REPLY_COMMENT, 
						new CommentReplyData(new StringBuilder(getString(R.string.str_comment_reply_hint)).append(replyToName).toString(), 
						replyCommentId, commentInsertPos, replyToId, replyToName)));
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open comment bar and consumes the key. Otherwise, when data
		// changed, it sets the CHANGE result before the default handling finishes the activity.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			if(commentRegion.getVisibility() == View.VISIBLE){
				Utils.logh(TAG, "KEYCODE_BACK and commentRegion visible ");
				Utils.setGone(commentRegion, commentOverlay);
				return true;
			} else if (dataChanged) {
				setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_CHANGE);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackButtonClick(View view) {
		if (dataChanged) {
			setResultForChange(CiecleDetailChangeType.CIRCLE_DETAIL_CHANGE);
		}
		super.onBackButtonClick(view);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.colleague_circle_detail_overlay:
			commentHidden();
			break;

		case R.id.include_comment_switch_input:
			// Switches between the face panel and the keyboard. The icon and label always show the
			// mode the next tap will switch to.
			if (getCurrentFocus() != commentInput) {
				commentInput.requestFocus();
			}
			if (faceRegion.getVisibility() == View.VISIBLE) {
				switchInput.setImageResource(R.drawable.icon_input_face);
				switchInputText.setText(R.string.home_lbl_face);
				Utils.setGone(faceRegion);

				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				switchInput.setImageResource(R.drawable.icon_input_key);
				switchInputText.setText(R.string.home_lbl_keyboard);
				Utils.setVisible(faceRegion);

				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
			}
			break;

		// Tapping the input closes the face panel, so the keyboard is the only input in use.
		case R.id.include_comment_input:
			if (faceRegion.getVisibility() == View.VISIBLE) {
				switchInput.setImageResource(R.drawable.icon_input_face);
				switchInputText.setText(R.string.home_lbl_face);
				Utils.setGone(faceRegion);
			}
			break;
		// These ids belong to the post's action views, which updateViewsInfo registers.
		case R.id.circle_public_info_comment:
			commentDisplay(getString(R.string.str_comment_input_hint));
			break;
			
		case R.id.circle_public_info_praise:
			doPraise();
			break;
	
		case R.id.circle_public_info_delete:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the bar and the keyboard but keeps the typed text, so commentDisplay can pick up the
	 * draft again.
	 */
	private void commentHidden() {
		Utils.setGone(commentRegion, commentOverlay);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
	}

	@Override
	public void onFaceItemClick(String faceStr) {
		// Inserts at the cursor. For example, with "abc" and the cursor at 1, the result is "a" +
		// face + "bc"; with the cursor at 3, which is the end, or at -1 with no selection, the
		// face is appended.
		int index = commentInput.getSelectionStart();
		Editable edit = commentInput.getEditableText();// 获取编辑框内容  
		
		if (index >= 0 && index < edit.length()) {
			edit.insert(index, faceStr);// 光标所在位置插入文字  
		} else {
			edit.append(faceStr);
		}
		
		commentInput.requestFocus();
	}
	
	@Override
	public void onDeleteItemClick() {
		// Deletes the one character before the cursor. With the cursor at 0 nothing is deleted.
		int index = commentInput.getSelectionStart();
		Editable edit = commentInput.getEditableText();// 获取编辑框内容  
		
		if (index > 0) {
			edit.delete(index - 1, index);// 光标所在位置删除文字  
		} 
		commentInput.requestFocus();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a detail load that is still pending when the activity is destroyed.
		if (circleDetailRequestTask != null) {
			circleDetailRequestTask.cacelTask();
		}
	}
	
}
