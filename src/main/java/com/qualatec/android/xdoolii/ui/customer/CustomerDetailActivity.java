/*
 * Shows one colleague's profile, fetched from the server by id, and lets the user follow or
 * unfollow them, call or copy their phone number, and open related screens. The static starters
 * put the id and a request code into the intent. onCreate reads them, binds views, and sends the
 * detail request. On success the result is stored in operatorInfo and updateViewsInfo fills the
 * views, first syncing the cached member tree through findMember. On back,
 * checkRequestUpdateResult compares the follow state and the recorded avatar or phone changes, and
 * reports them to the caller as set by the request code.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.db.DepartMemberService;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.OperatorInfoData;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.request.request.AttentionPersonnel;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetOperatorInfoById;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.CopyToClipboardDialog;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsDetailActivity;
import com.qualatec.android.xdoolii.ui.navicenter.statistics.ReceiveStatisticsActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.RateAnimUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

import java.util.List;

public class CustomerDetailActivity extends ParentActivity implements
		View.OnLongClickListener, View.OnClickListener {

	/**
	 * Intent extra key for the customer id, also put into the result intent; the transaction
	 * screens read the same key.
	 */
	public static final String BUNDLE_DETAIL_CUSTOMEER_ID = "customer_id";
	/**
	 * Result extra keys for a new avatar and phone, sent only for the member-refresh request code.
	 */
	public static final String BUNDLE_DETAIL_REFRESH_AVATAR = "detail_refresh_avatar";
	public static final String BUNDLE_DETAIL_REFRESH_PHONE = "detail_refresh_phone";
	private static final String BUNDLE_DETAIL_REQUEST_CODE = "request_code";

	/**
	 * Marks a launch that expects no result; checkRequestUpdateResult then hits its default branch
	 * and sets nothing.
	 */
	private static final int INVALID_REQUEST_CODE = -1;

	protected static final String TAG = "CustomerDetailActivity";

	private EmptyViewProxy emptyViewProxy;
	private RequestTask detailRequestTask;

	private RoundedImageView avatarIv;
	private TextView nameTextView;
	private TextView departTextView;
	private TextView balanceTextView;
	private TextView signatureTextView;
	private Button attendBtn;
	private LinearLayout bottomBtnLayout;
	private RatingBar serviceRate;
	private TextView serveiceTime;
	private TextView phoneTextView;
	private RelativeLayout callRelayout;
	private ImageView phonCallIv;

	private RequestTask attentionRequestTask;

	private int requestCode = INVALID_REQUEST_CODE;
	private int customerId;
	private OperatorInfoData operatorInfo;

	/**
	 * isAttention is the live follow state. originAttention is the state as loaded from the
	 * server; the two are compared on exit to decide the result and the broadcast.
	 */
	private boolean isAttention;
	private boolean originAttention;

	/** operator avatar is updated */
	private String updateAvatar = null;
	/**
	 * Set by findMember only when the server value differs from the cached member; non-null values
	 * are returned to a member-refresh caller.
	 */
	private String updatePhone = null;

	/**
	 * Opens the screen without expecting a result; nothing opens when Utils.isNotOperator rejects
	 * the id.
	 */
	public static void startCustomerDetail(Activity context, int customerId) {
		if (Utils.isNotOperator(customerId)) {
			context.startActivity(getCommonIntent(context, customerId,
					INVALID_REQUEST_CODE));
		}
	}

	/**
	 * For this launch the caller gets RESULT_OK, with the new avatar and phone, when findMember
	 * found either one changed.
	 */
	public static void startCustomerDetailRefreshForResult(Activity context,
			int customerId) {
		if (Utils.isNotOperator(customerId)) {
			final int requestCode = Const.REQUST_CODE_DETAIL_MEMBER_REFRESH;
			context.startActivityForResult(
					getCommonIntent(context, customerId, requestCode),
					requestCode);
		}
	}

	/**
	 * For this launch the caller gets RESULT_OK, with the customer id, when the follow state on
	 * leaving differs from the loaded one.
	 */
	public static void startCustomerDetailForMyAttention(Activity context,
			int customerId) {
		if (Utils.isNotOperator(customerId)) {
			final int requestCode = Const.REQUST_CODE_DETAIL_CHANGE_ATTENTION;
			context.startActivityForResult(
					getCommonIntent(context, customerId, requestCode),
					requestCode);
		}
	}

	private static Intent getCommonIntent(Activity context, int customerId,
			int requestCode) {
		Intent intent = new Intent(context, CustomerDetailActivity.class);
		intent.putExtra(BUNDLE_DETAIL_REQUEST_CODE, requestCode);
		intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, customerId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);

		// A missing request code falls back to INVALID_REQUEST_CODE, so no result is set on exit.
		requestCode = getIntent().getIntExtra(BUNDLE_DETAIL_REQUEST_CODE,
				INVALID_REQUEST_CODE);
		// Bundle.getInt returns 0 when the key is absent.
		customerId = getIntent().getExtras()
				.getInt(BUNDLE_DETAIL_CUSTOMEER_ID);
		Utils.logh(TAG, "customerId: " + customerId + " requestCode: "
				+ requestCode);
		if (isInvalideId(customerId)) {
			return;
		}

		// initViews must run first, because the request task is built with emptyViewProxy.
		initViews();
		getCustomerDetailAysnc();
	}

	@Override
	protected void initViews() {
		super.initViews();

		emptyViewProxy = new EmptyViewProxy(this);
		// The retry button on the empty/error view sends the detail request again.
		emptyViewProxy.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {

			@Override
			public void onRetryClick() {
				getCustomerDetailAysnc();
			}
		});

		LinearLayout contentView = (LinearLayout) findViewById(R.id.customer_detail_layout);
		// The proxy view goes in at child index 1 of the content layout, so it sits after the
		// first child.
		contentView.addView(emptyViewProxy.getProxyView(), 1,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

		avatarIv = (RoundedImageView) findViewById(R.id.customer_detail_avatar);
		nameTextView = (TextView) findViewById(R.id.customer_detail_name);
		departTextView = (TextView) findViewById(R.id.customer_detail_depart);
		balanceTextView = (TextView) findViewById(R.id.customer_detail_balance);

		attendBtn = (Button) findViewById(R.id.customer_detail_btn_attend);
		bottomBtnLayout = (LinearLayout) findViewById(R.id.customer_detail_bottom_btns);

		serviceRate = (RatingBar) findViewById(R.id.customer_detail_service_time_bar);
		serveiceTime = (TextView) findViewById(R.id.customer_detail_service_time);

		phoneTextView = (TextView) findViewById(R.id.customer_detail_phone_text);
		callRelayout = (RelativeLayout) findViewById(R.id.customer_detail_phone);
		phonCallIv = (ImageView) findViewById(R.id.customer_detail_phone_call);

		signatureTextView = (TextView) findViewById(R.id.customer_detail_signature);
		// Lets a long signature scroll inside its TextView.
		signatureTextView.setMovementMethod(ScrollingMovementMethod
				.getInstance());

		// Every click on these ids goes to onClick. The call icon gets its listener later, in
		// updateViewsInfo, and only when a phone number exists.
		setOnClickListenerWrap(
				this,
				new int[] { R.id.customer_detail_avatar,
						R.id.customer_detail_btn_attend,
						R.id.customer_detail_colleague_circle,
						R.id.customer_detail_receive_statistics,
						R.id.customer_detail_transact_info,
						R.id.customer_detail_btn_sms,
						R.id.customer_detail_btn_transact });
	}

	/**
	 * Precondition: operatorInfo is non-null, as it is only called after a successful fetch.
	 * Rebinds every view, so a retry fully refreshes the screen.
	 */
	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();

		Utils.logh(TAG, "" + avatarIv);
		List<ReceiverData> members = DepartMember.getInstance().getReceiverData(this);
		if (members != null) { // no member tree cached yet (null, as its other callers check)
			findMember(members, operatorInfo);
		}

		// Uses a cached or local avatar drawable directly when there is one; otherwise
		// getImageContainer loads into avatarIv with default_personnel as the placeholder.
		ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(
				this, customerId, operatorInfo.getIMG());
		Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
		if (drawable == null) {
			imageDataPersonSmall.getImageContainer(avatarIv, null,
					R.drawable.default_personnel, 0);
		} else {
			avatarIv.setImageDrawable(drawable);
		}
		nameTextView.setText(operatorInfo.getNM());
		departTextView.setText(operatorInfo.getDNAME());

		StringBuilder balanceText = new StringBuilder();
		// The balance text is the prefix plus BL. Only the part after the prefix is red: a 3-char
		// prefix and a BL of "120" give a span of 3 to 6.
		balanceText.append(getString(R.string.str_balance_pre)).append(
				operatorInfo.getBL());
		balanceTextView.setText(SpanAttr.setSpan(
				balanceText.toString(),
				new SpanAttr(getString(R.string.str_balance_pre).length(),
						balanceText.length(), Color.RED)));

		// Both are reset on each load, so the exit comparison is made against the latest server
		// state.
		isAttention = operatorInfo.isAttention();
		originAttention = isAttention;

		// The bottom buttons and the follow button show only for a valid operator. The icon offers
		// the opposite action: the cancel icon while following, the follow icon otherwise.
		if (operatorInfo.isOperatorValid()) {
			Utils.setVisible(bottomBtnLayout, attendBtn);
			if (isAttention) {
				attendBtn.setBackgroundResource(R.drawable.icon_attention_cacel);
			} else {
				attendBtn.setBackgroundResource(R.drawable.icon_attention_do);
			}
		} else {
			Utils.setGone(bottomBtnLayout, attendBtn);
		}

		if (!TextUtils.isEmpty(operatorInfo.getStarLevel())) {
			RateAnimUtils utils = new RateAnimUtils();
			// The star level string is parsed as a float and animated on the bar, up to its star
			// count.
			utils.startRateBarAnim(serviceRate,
					Float.valueOf(operatorInfo.getStarLevel()),
					serviceRate.getNumStars());
		} else {
			serviceRate.setRating(0);
		}

		if (!TextUtils.isEmpty(operatorInfo.getEntryDays())) {
			// Joins the gray label and the entry-days value in blue into one spannable.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(SpanAttr.setSpan(getString(R.string.str_customer_service),
							new SpanAttr(0,
									getString(R.string.str_customer_service)
											.length(), getResources()
											.getColor(R.color.color_txt_detail_gray))));
			ssb.append(SpanAttr
					.setSpan(operatorInfo.getEntryDays(),
							new SpanAttr(0, operatorInfo.getEntryDays()
									.length(), getResources()
									.getColor(R.color.color_blue))));
			serveiceTime.setText(ssb);
		} else {
			serveiceTime.setTextColor(getResources().getColor(
					R.color.color_txt_detail_gray));
			serveiceTime.setText(R.string.str_customer_no_set_start_work_time);
		}

		// With a number, long-pressing the row copies it and tapping the icon offers a call.
		// Without one, both listeners are removed and the no-phone icon is shown.
		if (!TextUtils.isEmpty(operatorInfo.getPhone())) {
			phoneTextView.setText(operatorInfo.getPhone());
			callRelayout.setOnLongClickListener(this);
			phonCallIv.setImageResource(R.drawable.icon_tel);
			phonCallIv.setOnClickListener(this);
		} else {
			callRelayout.setOnLongClickListener(null);
			phoneTextView.setText(getResources().getString(
					R.string.str_customer_detail_no_set));
			phonCallIv.setImageResource(R.drawable.icon_no_tel);
			phonCallIv.setOnClickListener(null);
		}

		// The signature is replaced only when non-null; otherwise the view keeps its current text.
		if (operatorInfo.getSTE() != null) {
			signatureTextView.setText(operatorInfo.getSTE());
		}
	}

	private void getCustomerDetailAysnc() {
		// Each call replaces detailRequestTask, so onDestroy cancels the latest one. A result of 1
		// means success; any other result leaves operatorInfo and the views unchanged.
		detailRequestTask = new RequestTask(new GetOperatorInfoById(this,
				customerId), emptyViewProxy);
		detailRequestTask
				.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

					@Override
					public void onPostExecute(Integer result,
							ExtendsRequest request) {
						if (1 == result) {
							operatorInfo = ((GetOperatorInfoById) request)
									.getOperatorInfoData();
							updateViewsInfo();
						}
					}
				}).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels whichever request tasks this screen started.
		if (detailRequestTask != null) {
			detailRequestTask.cacelTask();
		}
		if (attentionRequestTask != null) {
			attentionRequestTask.cacelTask();
		}
	}

	/**
	 * Walks the cached department tree depth-first. Department nodes are only recursed into, and
	 * members are matched on customerId. On a match, a differing phone or avatar is written
	 * through DepartMemberService and recorded in updatePhone/updateAvatar. The break leaves only
	 * the current level, so sibling branches of the ancestors are still walked.
	 */
	public void findMember(List<ReceiverData> list, OperatorInfoData data) {
		for (ReceiverData receiverData : list) {
			if (receiverData.isDepart()) {
				if (receiverData.getChildren() != null) {
					findMember(receiverData.getChildren(), data);
				}
				continue;
			}
			if (customerId == receiverData.getId()) {
				// The service is created lazily and shared by the phone and avatar updates, so it
				// is built at most once per match.
				DepartMemberService dm = null;
				if (!data.getPhone().equals(receiverData.getPhone())) {
					dm = new DepartMemberService(this);
					dm.updatePhone(customerId, data.getPhone());
					updatePhone = data.getPhone();
				}
				if (!data.getIMG().equals(receiverData.getAvatar())) {
					if (dm == null) {
						dm = new DepartMemberService(this);
					}
					dm.updateAvater(customerId, data.getIMG());
					updateAvatar = data.getIMG();
				}
				// The cached tree is reset whenever either field is non-null. They are never
				// cleared, so a change found on an earlier load still triggers the reset.
				if (updatePhone != null || updateAvatar != null) {
					DepartMember.getInstance().resetReceiverData(this);
				}

				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every case except the follow and call buttons reads operatorInfo to pass the name,
		// avatar or id to the next screen.
		switch (v.getId()) {
		case R.id.customer_detail_btn_sms:
			SmsDetailActivity.startSmsDetail(this, customerId,
					operatorInfo.getNM());
			break;

		case R.id.customer_detail_btn_transact:
			TransactActivity.startTransactActivityUp(this, TransactActivity.TRANSACT_TYPE_PRESENT,
					customerId, operatorInfo.getNM());
			break;

		case R.id.customer_detail_avatar:
			ImagePagerAvatarActivity.startImagePagerCustomer(this, 0,
					operatorInfo.getIMG(), String.valueOf(customerId),
					operatorInfo.getNM());
			break;

		case R.id.customer_detail_btn_attend:
			onFriendBtnClick();
			break;

		case R.id.customer_detail_phone_call:
			showPhoneCallDialog();
			break;

		case R.id.customer_detail_colleague_circle:
			CustomerColleagueCircleActivity
					.startCustomerColleagueCircleActivity(this, customerId,
							operatorInfo.getNM());
			break;

		case R.id.customer_detail_receive_statistics:
			ReceiveStatisticsActivity.startReceiveStatistics(this, customerId);
			break;

		case R.id.customer_detail_transact_info:
			CustomerTransInfoActivity
					.startCustomerTransInfo(this, customerId);
			break;

		default:
			break;
		}
	}

	/**
	 * Confirms before calling. The positive button starts ACTION_CALL with a tel: URI, which dials
	 * directly rather than opening the dialer.
	 */
	private void showPhoneCallDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_customer_detail_call_phone_title)
				.setMessage(operatorInfo.getPhone())
				.setPositiveButton(R.string.str_customer_detail_call_phone,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:"
										+ operatorInfo.getPhone()));
								startActivity(intent);
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void onFriendBtnClick() {
		// Sends the cancel request while following and the add request otherwise.
		AttentionPersonnel.AttentionType type = isAttention ? AttentionPersonnel.AttentionType.ATTENTION_CANCEL
				: AttentionPersonnel.AttentionType.ATTENTION_ADD;
		attentionRequestTask = new RequestTask(new AttentionPersonnel(this,
				String.valueOf(customerId), type), this);
		attentionRequestTask
				.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

					@Override
					public void onPostExecute(Integer result,
							ExtendsRequest request) {
						// On success (result 1) the icon switches to the opposite action before
						// isAttention is flipped, since both read the pre-click state. The server
						// message is shown as a toast on success and on failure.
						if (1 == result) {
							if (isAttention) {
								attendBtn.setBackgroundResource(R.drawable.icon_attention_do);
							} else {
								attendBtn.setBackgroundResource(R.drawable.icon_attention_cacel);
							}
							isAttention = !isAttention;
						}
						toastShort(request.getRetMsg());
					}
				}).execute();
	}

	/**
	 * Maps the launch request code to the activity result, as set up by the starters. It must run
	 * before the activity finishes for the result to reach the caller.
	 */
	private void checkRequestUpdateResult() {
		switch (requestCode) {
		case Const.REQUST_CODE_DETAIL_CHANGE_ATTENTION:
			if (originAttention != isAttention) {
				Intent intent = new Intent();
				intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, customerId);
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			break;

		case Const.REQUST_CODE_DETAIL_MEMBER_REFRESH:
			// Either extra may be null when only one of avatar or phone changed.
			if (updateAvatar != null || updatePhone != null) {
				Intent intentAll = new Intent();
				intentAll.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, customerId);
				intentAll.putExtra(BUNDLE_DETAIL_REFRESH_AVATAR, updateAvatar);
				intentAll.putExtra(BUNDLE_DETAIL_REFRESH_PHONE, updatePhone);
				setResult(Activity.RESULT_OK, intentAll);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			break;

		default:
			break;
		}
		// Sent whenever the follow state changed, whatever the request code, so other screens can
		// update too.
		if (originAttention != isAttention) {
			sendBroadcast(new Intent(
					"tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER"));
		}
	}

	@Override
	public void onBackButtonClick(View view) {
		checkRequestUpdateResult();
		super.onBackButtonClick(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			checkRequestUpdateResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public AnimType getAnimType() {
		// Uses the system transition animation for this screen.
		return AnimType.ANIM_TYPE_SYSTEM;
	}

	@Override
	public boolean onLongClick(View v) {
		// Long-pressing the phone row opens a dialog to copy the number. Returns false, so the
		// long click is reported as not consumed.
		switch (v.getId()) {
		case R.id.customer_detail_phone:
			CopyToClipboardDialog dialog = new CopyToClipboardDialog(this);
			dialog.showCopyDialog(operatorInfo.getPhone());
			break;
			
		default:
			break;
		}

		return false;
	}

}
