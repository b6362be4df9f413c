/*
 * Shows the pull-to-refresh list of colleague circle posts and a comment bar shared by every post
 * for comments and replies. ParentPtrListActivity runs the list; this class supplies the
 * CircleInfoAdapter, the paged request started from the last item's id, and the log tag.
 * commentDisplay opens the bar for one target and rebinds the send button to it.
 * SendCommentRequest posts the text, and on success adds the comment into the adapter and closes
 * the bar. A toggle swaps the soft keyboard for a face panel whose clicks edit the input at the
 * cursor, and a post returned from the publish screen is inserted at the top.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.circle.CircleCommentData;
import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.CommentSendRequest;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.circle.GetCirclesListInfoRequest;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ColleagueCircleActivity extends ParentPtrListActivity implements View.OnClickListener, FacePagerAdapter.OnFaceItemClickListener{
	
	private RelativeLayout commentRegion;
	private EditText commentInput;
	private ImageView switchInput;
	private TextView switchInputText;
	private View commentOverlay;
	private TextView commentNumHint;
	private RelativeLayout faceRegion;
	private ContentTextWatcher commentWatcher;

	public static void startColleagueCircleActivity(Context context) {
		Intent intent = new Intent(context, ColleagueCircleActivity.class);
		context.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleague_circle_public);
		MobclickAgentUtils.onEventClick2CirclePublic(this);

		// Views are looked up only after setContentView, because findViewById needs the inflated
		// layout.
		initViews();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		commentRegion = (RelativeLayout) findViewById(R.id.colleague_circle_public_comment_region);
		switchInput = (ImageView) findViewById(R.id.include_comment_switch_input);
		switchInputText = (TextView) findViewById(R.id.include_comment_switch_input_text);
		commentInput = (EditText) findViewById(R.id.include_comment_input);
		commentOverlay = findViewById(R.id.colleague_circle_public_overlay);
		commentNumHint = (TextView) findViewById(R.id.include_comment_send_num_hint);
		faceRegion = (RelativeLayout) findViewById(R.id.include_comment_face_region);
		
		// The comment bar, its overlay and the face panel start hidden until commentDisplay opens
		// them.
		Utils.setGone(commentRegion, commentOverlay, faceRegion);
		
		setOnClickListenerWrap(this, new int[]{
				R.id.colleague_circle_public_start_publish,
				R.id.include_comment_switch_input,
				R.id.include_comment_input,
				R.id.colleague_circle_public_overlay});
		initFaceLayoutViews((ViewPager)findViewById(R.id.include_comment_face_view_pager), 
				(LinearLayout)findViewById(R.id.include_comment_face_index_container));
		
		initPtrListView(R.id.colleague_circle_public_info_list);
		
	}
	
	/**
	 * A replyCommentId of INVALID_ID means a top-level comment on the post. In that case the
	 * request also gets INVALID_ID for both reply ids and ignores replyToId, and the local comment
	 * is built without a reply target.
	 */
	private void SendCommentRequest(final CircleInfoData circleData, final int replyCommentId, 
			final int commentInsertPos, final int replyToId, final String replyToName) {
		final String comment = Utils.getEditTextString(commentInput);
		// A null result from Utils.getEditTextString counts as no input: a hint toast is shown and
		// nothing is sent.
		if(null == comment) {
			toastShort(R.string.str_comment_input_hint);
		}else{
			CommentSendRequest request;
			if(ExtendsRequest.INVALID_ID == replyCommentId){
				request = new CommentSendRequest(
						this, 
						circleData.getId(), 
						comment, 
						CommentSendRequest.CommentType.COMMENT_CIRCLE,
						ExtendsRequest.INVALID_ID,
						ExtendsRequest.INVALID_ID);
			}else {
				request = new CommentSendRequest(
						this, 
						circleData.getId(), 
						comment, 
						CommentSendRequest.CommentType.COMMENT_CIRCLE,
						replyToId,
						replyCommentId);
			}
			
			RequestTask commentSendRequestTask = new RequestTask(request, this);
			commentSendRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// Only a result of 1 counts as success. The new comment is then added locally
					// at commentInsertPos without reloading the list, and the input is cleared
					// before the bar closes.
					if(1 == result) {
						if(ExtendsRequest.INVALID_ID == replyCommentId) {
							((CircleInfoAdapter)ptrListAdapter).refreshItemComment(circleData, 
									commentInsertPos,
									new CircleCommentData(comment));
						}else {
							((CircleInfoAdapter)ptrListAdapter).refreshItemComment(circleData, 
									commentInsertPos, 
									new CircleCommentData(comment, replyToId, replyToName));
						}
						
						commentInput.setText("");
						commentHidden();
					}
					// The server message is toasted whether the send succeeded or not.
					toastShort(request.getRetMsg());
				}
			}).execute();
		}
	}
	
	/**
	 * Top-level comment form: every id is INVALID_ID and there is no reply name.
	 */
	protected void commentDisplay(String hint, final CircleInfoData circleData) {
		commentDisplay(hint, circleData, ExtendsRequest.INVALID_ID, 
				ExtendsRequest.INVALID_ID, ExtendsRequest.INVALID_ID, null);
	}
	
	protected void commentDisplay(String hint, final CircleInfoData circleData, final int replyCommentId, 
			final int commentInsertPos, final int replyToId, final String replyToName) {
		// The length hint starts hidden each time the bar opens; the watcher below manages it
		// while the user types.
		Utils.setGone(commentNumHint);
		commentInput.requestFocus();
		// The watcher is attached only once, because adding it on every open would stack several
		// listeners on the same input.
		if(null == commentWatcher) {
			commentWatcher = new ContentTextWatcher(this, commentInput, commentNumHint,
					getResources().getInteger(R.integer.review_hint_len), 
					getResources().getInteger(R.integer.review_max_length));
			commentInput.addTextChangedListener(commentWatcher);
		}
		Utils.setGone(faceRegion);
		Utils.setVisible(commentRegion, commentOverlay);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
        // toggleSoftInput flips the keyboard state, so this shows the keyboard only if it was
        // hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		// The hint changes only when the input is empty; a draft typed earlier stays in the field
		// even when the target post or reply changes.
		if(null == Utils.getEditTextString(commentInput)) {
			commentInput.setHint(hint);
		}
		
		// The send listener is replaced on each open and captures these final arguments, so the
		// latest target wins.
		findViewById(R.id.include_comment_send).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendCommentRequest(circleData, replyCommentId, commentInsertPos, replyToId, replyToName);
			}
		});
	}
	
	/**
	 * Leaves the face panel as it is; commentDisplay hides it on the next open.
	 */
	private void commentHidden() {
		Utils.setGone(commentRegion, commentOverlay);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// While the comment bar shows, Back only hides the bar and overlay and consumes the event
		// by returning true. Otherwise the event goes to the parent.
		if(KeyEvent.KEYCODE_BACK == keyCode && View.VISIBLE == commentRegion.getVisibility()) {
			Utils.logh(getLogTag(), "KEYCODE_BACK and commentRegion visible ");
			Utils.setGone(commentRegion, commentOverlay);
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onFaceItemClick(String faceText) {
		// getSelectionStart is -1 when there is no cursor. That case, and a cursor at the end,
		// append the text; any other position inserts at the cursor. Example: "ab" with the cursor
		// at 2 appends, and with the cursor at 1 inserts between a and b.
		int index = commentInput.getSelectionStart();
		Editable edit = commentInput.getEditableText(); 
		if (index < 0 || index >= edit.length()) { 
			edit.append(faceText);
		}else { 
			edit.insert(index, faceText); 
		}
		commentInput.requestFocus();
	}

	@Override
	public void onDeleteItemClick() {
		int index = commentInput.getSelectionStart();
		Editable edit = commentInput.getEditableText(); 
		// Removes one character before the cursor and does nothing at position 0, so a face text
		// longer than one character takes several presses.
		if(index > 0) {
			edit.delete(index-1, index);
		}
		commentInput.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.colleague_circle_public_start_publish:
			ColleagueCirclePublishActivity.startCirclePublishForResult(this);
			break;
		case R.id.colleague_circle_public_overlay:
			commentHidden();
			break;
		// Switches between the face panel and the keyboard. The button's icon and label then show
		// the mode a next press switches to.
		case R.id.include_comment_switch_input:
			if(getCurrentFocus() != commentInput) {
				commentInput.requestFocus();
			}
			if(View.VISIBLE == faceRegion.getVisibility()) {
				switchInput.setImageResource(R.drawable.icon_input_face);
				switchInputText.setText(R.string.home_lbl_face);
				Utils.setGone(faceRegion);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}else {
				switchInput.setImageResource(R.drawable.icon_input_key);
				switchInputText.setText(R.string.home_lbl_keyboard);
				Utils.setVisible(faceRegion);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
			}
			break;
		// Tapping the input while the face panel shows closes the panel and resets the button to
		// its face mode.
		case R.id.include_comment_input:
			if(View.VISIBLE == faceRegion.getVisibility()) {
				switchInput.setImageResource(R.drawable.icon_input_face);
				switchInputText.setText(R.string.home_lbl_face);
				Utils.setGone(faceRegion);
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(getLogTag(), " ::: requestCode: " + requestCode + " resultCode: " + resultCode
				+ " intent: " + data);
		switch (requestCode) {
		// result of ColleagueCirclePublishActivity
		case Const.REQUST_CODE_COLLEAGUE_CIRCLE_PUBLISH:
			// The new post is filled with the current user's id, name and avatar and a fixed
			// publish-time string, then inserted at index 0 so it appears without a reload.
			if(Activity.RESULT_OK == resultCode && null != data) {
				CircleInfoData circleData = (CircleInfoData) data.getSerializableExtra("result_circle_data");
				Utils.logh(getLogTag(), "circleData: " + circleData + " now : " + ptrListAdapter.getCount());
				if(null != circleData) {
					Utils.logh(getLogTag(), "comments " + circleData.getComments());
					circleData.setTime(getString(R.string.str_circle_publish_time));
					circleData.setOperatorId(MainApp.getInstance().getGlobalData().getUserData().getID());
					circleData.setOperatorName(MainApp.getInstance().getGlobalData().getUserData().getNM());
					circleData.setAvatarUrl(MainApp.getInstance().getGlobalData().getUserData().getIMG());
					ptrListAdapter.insertHeadInfo(circleData, 0);
				}
			}
			break;
		default:
			// Request codes not handled here go to the parent.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}


	@Override
	public ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
		return new CircleInfoAdapter(this, ptrListView);
	}


	@Override
	protected void getListInfoAsync(final DataRequestType type) {
		// A true result from preRequestCheck stops the request before it starts.
		if(preRequestCheck(type)){
			return;
		}
		
		// The start id comes from the parent for the given refresh type, with -1 as the second id
		// and a search over all circles.
		ptrRequestTask = new RequestTask(new GetCirclesListInfoRequest(
				this,
				getStartId(type),
				-1,
				GetCirclesListInfoRequest.CirclesSearchType.CIRCLES_SEARCH_ALL));
		ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// The parent's postRequest applies the list and message according to the refresh
				// type.
				postRequest(result, request.getListData(), request.getRetMsg(), type);
			}
		}).execute();
	}

	@Override
	protected int getLastStartId() {
		// Paging continues from the last post's id; an empty list gives -1.
		CircleInfoData data = (CircleInfoData) ptrListAdapter.getLastItem();
		return (null == data ? -1 : data.getId());
	}


	@Override
	protected String getLogTag() {
		return ColleagueCircleActivity.class.getSimpleName();
	}
	
}
