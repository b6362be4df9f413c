/*
 * Hosts the app's main screen: a bottom navigation bar that swaps four tab fragments into one
 * container, a balance display, and red badge counters for unread items. One Handler carries the
 * double-back exit, periodic message-count polling and delayed department-member downloads; each
 * delayed job is a message that is removed before it is re-posted, so bursts of triggers collapse
 * into one run. Broadcasts from elsewhere in the app reach the private Receiver, which refreshes
 * the balance or badges or schedules a download. Polling runs between onStart and onStop, and
 * onDestroy cancels the tasks, receivers and messages that onCreate set up.
 */
package com.qualatec.android.xdoolii.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.db.DepartMemberService;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.MesInfoCount;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetBalance;
import com.qualatec.android.xdoolii.request.request.GetDepartmentTree;
import com.qualatec.android.xdoolii.request.request.GetMesInfoCount;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.navicenter.CenterFragment;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;
import com.qualatec.android.xdoolii.ui.navicenter.setting.LogoutReceiver;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsConversationActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.SuperviseActivity;
import com.qualatec.android.xdoolii.ui.navihome.HomePageFrgment;
import com.qualatec.android.xdoolii.ui.navihome.account.CustomerAccountDetailsActivity;
import com.qualatec.android.xdoolii.ui.navihome.detail.SendDetailActivity;
import com.qualatec.android.xdoolii.ui.naviprize.PrizesFragment;
import com.qualatec.android.xdoolii.ui.naviteam.GroupMemberFragment;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;
import com.qualatec.android.xdoolii.umeng.UmengServiceProxy;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.umeng.entity.CommentPushData;
import com.qualatec.android.xdoolii.umeng.entity.PraisePushData;
import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.umeng.entity.ReceivePushData;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

public class TuanDuiBaoActivity extends ParentActivity implements View.OnClickListener {

	public final static String TAG = TuanDuiBaoActivity.class.getSimpleName();

	/**
	 * Keyed by the view id of each navigation tab; replaceFragment and the selection loop walk
	 * these keys, so every key must be a view present in the layout.
	 */
	private SparseArray<Fragment> navigateMap = new SparseArray<Fragment>();

	private static final int CONTAINER = R.id.navigate_container;

	/**
	 * The "what" codes handled by mHandle. MSG_EXIT_WAIT carries no work; only its presence in the
	 * queue matters.
	 */
	private final static int MSG_EXIT = 1;
	private final static int MSG_EXIT_WAIT = 2;
	private final static int MSG_UPDATE_NUMBER = 3;
	private final static int MSG_UPDATE_NUMBER_ONCREATE = 4;
	private final static int MSG_DOWNLOAD_DEPART_MEMBER = 5;

	/**
	 * Delays in milliseconds: a 120 s regular poll, a 10 s retry after a failed count request, and
	 * a 10 s retry for the member download.
	 */
	private final static long UPDATE_NUMBER_DELAY = 120 * 1000;
	private final static long UPDATE_NUMBER_FAIL_DELAY = 10 * 1000;
	private final static long RECEIVER_DOWNLOAD_FAIL_DELAY = 10 * 1000;

	/**
	 * A short delay used to merge bursts of refresh requests. Each request re-posts
	 * MSG_UPDATE_NUMBER, so three broadcasts within a second give one network call.
	 */
	private final static long UPDATE_NUMBER_FILTER_DELAY = 1000;

	/**
	 * Runs on the main thread; returning false leaves no other handler to consult, since this
	 * callback does all the work.
	 */
	private Handler mHandle = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_EXIT:
				// The second back press within 2000 ms finds the MSG_EXIT_WAIT marker still
				// queued, so it hides the task instead of finishing the activity; the first press
				// only shows a hint and queues the marker.
				if (mHandle.hasMessages(MSG_EXIT_WAIT)) {
					sendDeleteBroadcast(false);
					moveTaskToBack(true);
				} else {
					toastShort(R.string.str_exit_msg);
					mHandle.sendEmptyMessageDelayed(MSG_EXIT_WAIT, 2000);
				}
				break;
			case MSG_EXIT_WAIT:
				break;
			case MSG_UPDATE_NUMBER:
			// The regular poll and the first poll after start both share one request path;
			// getUpdateNumberAysnc skips the call if a request is already in flight.
			case MSG_UPDATE_NUMBER_ONCREATE:
				getUpdateNumberAysnc();
				break;
			case MSG_DOWNLOAD_DEPART_MEMBER:
				// Drops any further queued download message so a second trigger already waiting
				// does not start a duplicate download.
				removeMessageSafe(MSG_DOWNLOAD_DEPART_MEMBER);
				Utils.logh(TAG, "receive MSG_DOWNLOAD_DEPART_MEMBER");
				downloadDepartmember();
				break;
			default:
				Utils.logw(TAG, "received unhandled message!");
				break;
			}
			return false;
		}
	});

	private TextView currentNum;
	private LinearLayout currencyRegion;

	private TextView redHintTeamNum;

	// 首页中个人信息消息数量
	private TextView redHintHomePage;

	// 我的显示消息数量
	private TextView redHintMe;

	// 团队圈动态
	private TextView redHintTeamDot;

	/**
	 * Logout stops this screen with a forced delete broadcast, unlike the non-forced one sent on
	 * the double-back exit.
	 */
	private LogoutReceiver logoutReceiver = new LogoutReceiver() {
		@Override
		protected void performLogout() {
			sendDeleteBroadcast(true);
			finish();
		}

		@Override
		protected int getPriority() {
			return PRIOTITY_MAX;
		}
	};

	private Receiver mReceiver = new Receiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Utils.logh(TAG, "onCreate ！");

		redHintHomePage = (TextView) findViewById(R.id.navi_item_home_msg_hint);
		redHintTeamDot = (TextView) findViewById(R.id.navi_item_team_msg_hint_dot);
		redHintTeamNum = (TextView) findViewById(R.id.navi_item_team_msg_hint_num);
		redHintMe = (TextView) findViewById(R.id.navi_item_me_msg_hint);
		Utils.setGone(redHintHomePage, redHintTeamDot, redHintTeamNum, redHintMe);

		currentNum = (TextView) findViewById(R.id.homepage_currency_num_txt);
		currencyRegion = (LinearLayout) findViewById(R.id.homepage_currency_num_region);

		// The logo, the gift entry and the balance region share onClick; the tab views get their
		// listener in mapNaviToFragment.
		setOnClickListenerWrap(this,
				new int[] { R.id.navi_item_present, R.id.main_txt_logo, R.id.homepage_currency_num_region });

		// Tabs are mapped before replaceFragment is called, because the first replace looks up the
		// home fragment in navigateMap.
		navigateMap.clear();
		mapNaviToFragment(R.id.navi_item_home, new HomePageFrgment());
		mapNaviToFragment(R.id.navi_item_prize, new PrizesFragment());
		mapNaviToFragment(R.id.navi_item_team, new GroupMemberFragment());
		mapNaviToFragment(R.id.navi_item_me, new CenterFragment());
		replaceFragment(getSupportFragmentManager(), R.id.navi_item_home);
		initOperation();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.logh(TAG, "onNewIntent");
		checkStartFromPush(intent);
	}

	/**
	 * Receivers are registered first, because updateNumbers and a push-started intent both send
	 * broadcasts that this activity's Receiver listens for.
	 */
	private void initOperation() {
		register();
		mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				UmengServiceProxy.startPushService(TuanDuiBaoActivity.this);
			}
		}, 3000);
		// The push service, member download and first poll all wait 3000 ms, leaving the UI to
		// settle first; updateNumbers also schedules the 120 s poll.
		sendDepartMemeberDownloadDelay(3000);
		showLoginGiveMsgDialog();
		updateCurrencyDirectly();
		updateNumbers();
		mHandle.sendEmptyMessageDelayed(MSG_UPDATE_NUMBER_ONCREATE, 3000);
		checkStartFromPush(getIntent());
	}

	private void showLoginGiveMsgDialog() {
		// Shows a one-off message from global data only when it is non-empty; the OK button does
		// nothing beyond closing the dialog.
		if (MainApp.getInstance().getGlobalData().loginGiveMsg.length() > 0) {
			new AlertDialog.Builder(this)
				.setMessage(MainApp.getInstance().getGlobalData().loginGiveMsg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		}
	}

	private void checkStartFromPush(final Intent intent) {
		// Acts only for intents flagged with "sfpush"; the "pushdata" extra is cast per type, for
		// example ReceivePushData for receive and distribution pushes. Each case first selects the
		// matching tab, then opens the detail screen above it.
		if(intent.getBooleanExtra("sfpush", false)) {
			Utils.logh(TAG, "isStartedFromPush");
			PushData data = (PushData) intent.getSerializableExtra("pushdata");
			Utils.logh(TAG, "data:" + data.toString());
			switch(data.getType()) {
			case TYPE_RECEIVE:
			case TYPE_DISTRIBUTION:
				clickSwitchContent(findViewById(R.id.navi_item_home));
				// This broadcast reaches this activity's own Receiver with account type -1.
				// updateCurency rejects -1, so the visible effect is a badge refresh in about 1 s.
				Intent transactIntent =
						new Intent("tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER");
				transactIntent.putExtra("account_type", -1);
				sendBroadcast(transactIntent);
				SendDetailActivity.startSendDetailActivity(this,
						((ReceivePushData) data).getSubstanceId());
				break;
			case TYPE_ANNOUNCE:
				clickSwitchContent(findViewById(R.id.navi_item_me));
				AnnounceActivity.startAnnouce(this);
				break;
			case TYPE_SMS:
				clickSwitchContent(findViewById(R.id.navi_item_me));
				SmsConversationActivity.startSmsConversation(this);
				break;
			case TYPE_EVENTTASK:
				clickSwitchContent(findViewById(R.id.navi_item_me));
				SuperviseActivity.startSuperviseActivity(this);
				break;
			case TYPE_PARISE:
				clickSwitchContent(findViewById(R.id.navi_item_home));
				PraisePushData praise = (PraisePushData) data;
				switch (praise.getRelationType()) {
				case TYPE_SUBSTANCE:
					SendDetailActivity.startSendDetailActivity(this,
							praise.getSubstanceId());
					break;
				case TYPE_CIRCLE:
					ColleagueCircleDetailActivity.startColleagueCircleDetailActivity(this,
							praise.getCircleId());
					break;
				}
				break;
			case TYPE_COMMENT:
				clickSwitchContent(findViewById(R.id.navi_item_home));
				CommentPushData comment = (CommentPushData) data;
				switch (comment.getRelationType()) {
				case TYPE_SUBSTANCE:
					SendDetailActivity.startSendDetailActivity(this,
							comment.getSubstanceId());
					break;
				case TYPE_CIRCLE:
					ColleagueCircleDetailActivity.startColleagueCircleDetailActivity(this,
							comment.getCircleId());
					break;
				}
				break;
			}
			// A poll is scheduled 3 s after handling a push, so badges reflect what the push
			// announced.
			mHandle.sendEmptyMessageDelayed(MSG_UPDATE_NUMBER_ONCREATE, 3000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for back stops the default finish; exit goes through MSG_EXIT and ends
		// with the task moved to the back.
		boolean handled = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mHandle.sendEmptyMessage(MSG_EXIT);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Utils.logh(TAG, " ::: requestCode: " + requestCode
				+ " resultCode: " + resultCode);

		switch (requestCode) {
		case Const.REQUST_CODE_ACCOUNT_DETAIL:
			// Re-enables the balance region that onClick disabled before opening the account
			// details, so repeated taps cannot open it twice.
			currencyRegion.setEnabled(true);
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Registers the tab as a click target, starts it unselected, and records which fragment it
	 * shows.
	 */
	private void mapNaviToFragment(int id, Fragment fragment) {
		View view = findViewById(id);
		view.setOnClickListener(this);
		view.setSelected(false);
		navigateMap.put(id, fragment);
	}

	/**
	 * Returns false for views that are not tabs; clicking the already selected tab does nothing,
	 * so the fragment is not replaced again.
	 */
	private boolean clickSwitchContent(View view) {
		boolean switched = true;
		int id = view.getId();
		if (navigateMap.indexOfKey(id) < 0) {
			switched = false;
		} else {
			if (!view.isSelected()) {
				replaceFragment(getSupportFragmentManager(), id);
			}
		}
		return switched;
	}

	/**
	 * The fragment tag is the tab id as a string. The first visit adds the mapped instance and a
	 * back stack entry; later visits reuse the fragment the manager already holds under that tag.
	 */
	private void replaceFragment(FragmentManager fm, int id) {
		String tag = String.valueOf(id);
		FragmentTransaction trans = fm.beginTransaction();
		if (null == fm.findFragmentByTag(tag)) {
			trans.replace(CONTAINER, navigateMap.get(id), tag);
			trans.addToBackStack(tag);
		} else {
			trans.replace(CONTAINER, fm.findFragmentByTag(tag), tag);
		}
		trans.commit();

		// Marks exactly one tab selected, the one just shown; clickSwitchContent relies on this
		// flag to skip redundant switches.
		int size = navigateMap.size();
		for (int i = 0; i < size; i++) {
			int curId = navigateMap.keyAt(i);
			if (curId == id) {
				findViewById(id).setSelected(true);
			} else {
				findViewById(curId).setSelected(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_txt_logo:
			clickSwitchContent(findViewById(R.id.navi_item_home));
			break;
		case R.id.homepage_currency_num_region:
			MobclickAgentUtils.onEventClick2AccountDetail(this);
			// The region stays disabled until onActivityResult sees the account-detail request
			// code.
			currencyRegion.setEnabled(false);
			// Makes the Receiver request a fresh balance (type 2) while the details screen opens.
			sendBroadcast(new Intent("tuanduibao.action.currency.UPDATE_CURRENCY"));
			CustomerAccountDetailsActivity.startCustomerAccoutDetails(this,
					MainApp.getInstance().getGlobalData().getUserData().getID());
			break;
		case R.id.navi_item_present:
			TransactActivity.startTransactActivityUp(this, TransactActivity.TRANSACT_TYPE_PRESENT);
			break;
		default:
			clickSwitchContent(v);
			break;
		}
	}

	/**
	 * Redraws the balance and all badges from cached global data, then re-posts the 120 s poll.
	 * This is how the poll repeats: poll, then a successful request, then updateNumbers, then the
	 * next poll.
	 */
	private void updateNumbers() {
		updateCurrencyDirectly();
		NumberChangedReceiver.sendNumChangedBroadcast(this);
		updateNumberMe();
		updateNumberHomePage();
		updateNumberTeam();
		updateNumberDelay();
	}

	private void updateNumberMe() {
		MesInfoCount mesInfoCount = MainApp.getInstance().getGlobalData().mesInfoCount;
		// Example: 2 SMS and 1 announcement give 3; with the event-task preference on and 3 task
		// changes, the badge shows 6.
		int centerNum = mesInfoCount.getSmsNum()
				+ mesInfoCount.getAnnouncementNum();
		if (SharedPref.getBoolean("prefs_key_push_event_task",
				this)) {
			centerNum += mesInfoCount.getEventTaskChangeNum();
		}
		if (centerNum > 0) {
			Utils.setVisible(redHintMe);
			redHintMe.setText(Utils.getNoteNumString(centerNum));
		} else {
			Utils.setGone(redHintMe);
		}
	}

	private void updateNumberHomePage() {
		int hpNum = MainApp.getInstance().getGlobalData().mesInfoCount
				.getPersonalInfoNum();
		if (hpNum > 0) {
			Utils.setVisible(redHintHomePage);
			redHintHomePage.setText(Utils.getNoteNumString(hpNum));
		} else {
			Utils.setGone(redHintHomePage);
		}
	}

	/**
	 * The team tab shows only a dot for circle activity; redHintTeamNum is hidden in onCreate and
	 * never shown here.
	 */
	private void updateNumberTeam() {
		if(MainApp.getInstance().getGlobalData()
				.mesInfoCount.getCircleNum() > 0) {
			Utils.setVisible(redHintTeamDot);
		} else {
			Utils.setGone(redHintTeamDot);
		}
	}

	/**
	 * Non-null while a count request runs; cleared in the completion listener and cancelled in
	 * destroyRealase.
	 */
	RequestTask msgCountRequestTask;

	private void getUpdateNumberAysnc() {
		if (null != msgCountRequestTask
				&& !msgCountRequestTask.isTaskFinished(TAG)) {
			Utils.logh(TAG, "getUpdateNumberAysnc running !");
		} else {
			msgCountRequestTask = new RequestTask(new GetMesInfoCount(this, 0));
			msgCountRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
						@Override
						public void onPostExecute(Integer result,
								ExtendsRequest request) {
							// A result of 1 means success. Success redraws and re-arms the 120 s
							// poll; any other result retries after 10 s.
							if (1 == result.intValue()) {
								Utils.logh(TAG, "getUpdateNumberAysnc do refresh ");
								updateNumbers();
							} else {
								Utils.logh(TAG, "getUpdateNumberAysnc fail !");
								updateNumberDelay(UPDATE_NUMBER_FAIL_DELAY);
							}
							msgCountRequestTask = null;
						}
					}).execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		int ppid = SharedPref.getInt("last_pid", this);
		int pid = android.os.Process.myPid();
		Utils.logh(TAG, "onStart ppid: " + ppid + " cur pid: " + pid);
		// A non-zero stored pid that differs from the current process pid, or invalid global data,
		// makes this instance ask the app to restart and close itself.
		if ((ppid != 0 && ppid != pid) || MainApp.getInstance().getGlobalData().isDataInvalid()) {
			Utils.logh(TAG, "xxx onStart finish ");
			sendBroadcast(new Intent("tuanduibao.action.app.RSTART_FORCE_CLOSE"));
			finish();
		} else {
			// If onStop dropped the pending first poll, it runs 1 s after returning; otherwise the
			// next poll is 120 s away.
			updateNumberDelay(numberUpdateDropped ? UPDATE_NUMBER_FILTER_DELAY : UPDATE_NUMBER_DELAY);
			numberUpdateDropped = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.logh(TAG, "<<<< onStop()");
		// Playback stops and the regular poll is cancelled whenever the screen is no longer
		// visible.
		Recorder.getInstance().stopPlay();
		removeMessageSafe(MSG_UPDATE_NUMBER);
		// A dropped first refresh runs soon after onStart instead.
		numberUpdateDropped |= removeMessageSafe(MSG_UPDATE_NUMBER_ONCREATE);
	}

	@Override
	protected void onDestroy() {
		Utils.logh(TAG, "onDestroy ");
		destroyRealase();
		super.onDestroy();
	}

	/**
	 * Undoes onCreate: cancels both running requests, unregisters both receivers registered in
	 * register(), and clears every delayed job so no callback touches a destroyed activity.
	 */
	private void destroyRealase() {
		if (null != msgCountRequestTask) {
			msgCountRequestTask.cacelTask();
			msgCountRequestTask = null;
		}

		if (null != updateBalanceRequestTask) {
			updateBalanceRequestTask.cacelTask();
			updateBalanceRequestTask = null;
		}
		Utils.logh(TAG, "<<< unregister: " + mReceiver);
		unregisterReceiver(mReceiver);
		unregisterReceiver(logoutReceiver);

		removeMessageSafe(MSG_DOWNLOAD_DEPART_MEMBER);
		removeMessageSafe(MSG_UPDATE_NUMBER_ONCREATE);
		removeMessageSafe(MSG_UPDATE_NUMBER);
	}

	/**
	 * Every action listed here must also have a branch in Receiver.onReceive; an action without a
	 * branch is received and ignored.
	 */
	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tuanduibao.action.currency.UPDATE_CURRENCY");
		filter.addAction("tuanduibao.action.receiver.TRANSACT_PRIZE_COMPLETE");
		filter.addAction("tuanduibao.action.currency.UPDATE_CURRENCY_DIRECTLY");
		filter.addAction("tuanduibao.action.receiver.DOWNLOAD_DEPART_MEMBER");
		filter.addAction("tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER");
		filter.addAction("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER");
		filter.addAction("tuanduibao.action.receiver.HP_NUM_REFRESH_DIRECTLY_RECEIVER");
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		filter.addAction("tuanduibao.action.receiver.OPEN_CENTER");
		filter.addAction("tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER");
		registerReceiver(mReceiver, filter);
		Utils.logh(TAG, ">>> register: " + mReceiver);
		registerReceiver(logoutReceiver, logoutReceiver.getIntentFilter());
	}

	private void updateCurrencyDirectly() {
		// Shows the balance cached in global user data without a network call.
		if(null != currentNum)
			currentNum.setText(String.valueOf(MainApp.getInstance()
					.getGlobalData().getUserData().getBL()));
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Utils.logh(TAG, "action: " + action);
			if ("tuanduibao.action.currency.UPDATE_CURRENCY".equals(action)
					|| "tuanduibao.action.receiver.TRANSACT_PRIZE_COMPLETE"
							.equals(action)) {
				// Both actions request the balance with type 2, the only type whose success
				// redraws the balance.
				updateCurency(2);
			} else if ("tuanduibao.action.currency.UPDATE_CURRENCY_DIRECTLY"
					.equals(action)) {
				updateCurrencyDirectly();
			} else if ("tuanduibao.action.receiver.DOWNLOAD_DEPART_MEMBER".equals(action)) {
				downloadDepartmember();
			} else if ("tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER".equals(action)) {
				// A missing account_type extra yields -1, which updateCurency rejects, so only the
				// 1 s badge refresh happens.
				int accountType = intent.getIntExtra("account_type", -1);
				updateCurency(accountType);
				updateNumberDelay(UPDATE_NUMBER_FILTER_DELAY);
			} else if ("tuanduibao.action.receiver.HP_NUM_REFRESH_DIRECTLY_RECEIVER".equals(action)) {
				NumberChangedReceiver.sendNumChangedBroadcast(TuanDuiBaoActivity.this);
				updateNumberHomePage();
				updateNumberTeam();
			} else if ("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER".equals(action)) {
				updateNumberDelay(UPDATE_NUMBER_FILTER_DELAY);
			} else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
				sendDeleteBroadcast(true);
			} else if ("tuanduibao.action.receiver.OPEN_CENTER".equals(action)) {
				// onStop removes MSG_UPDATE_NUMBER, so a pending poll is used as the sign that
				// this screen is in use; without one the request is ignored.
				if(mHandle.hasMessages(MSG_UPDATE_NUMBER)) {
					clickSwitchContent(findViewById(R.id.navi_item_me));
				} else {
					Utils.logh(TAG, "TDB_OPEN_CENTER, BUT not in homepage, ignore !!! ");
				}
			} else if ("tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER".equals(action)) {
				updateNumberDelay(UPDATE_NUMBER_FILTER_DELAY);
			}
		}
	}

	// ======================= 其他逻辑 ===============================

	private RequestTask updateBalanceRequestTask;

	/**
	 * Any type except -1 is sent to GetBalance; only one balance request runs at a time, and later
	 * calls are dropped while it is busy.
	 */
	private void updateCurency(final int type) {
		if (type == -1) {
			Utils.logh(TAG, "invalid update type !");
		} else if (null != updateBalanceRequestTask
				&& !updateBalanceRequestTask.isTaskFinished(TAG)) {
			Utils.logh(TAG, "updateCurency running !");
		} else {
			updateBalanceRequestTask = new RequestTask(new GetBalance(this, type));
			updateBalanceRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
						@Override
						public void onPostExecute(Integer result,
								ExtendsRequest request) {
							if (1 == result.intValue()) {
								// Other types complete without redrawing here; their caller
								// handles its own refresh.
								if (2 == type) {
									updateCurrencyDirectly();
								}
							}
							updateBalanceRequestTask = null;
						}
					}).execute();
		}
	}

	private void sendDepartMemeberDownloadDelay() {
		sendDepartMemeberDownloadDelay(RECEIVER_DOWNLOAD_FAIL_DELAY);
	}

	/**
	 * removeMessageSafeForDelay returns true whenever the handler exists, so any pending download
	 * is replaced. Example: 10 s requested at t=0 and again at t=4 fires once at t=14.
	 */
	private void sendDepartMemeberDownloadDelay(long delay) {
		if(removeMessageSafeForDelay(MSG_DOWNLOAD_DEPART_MEMBER)) {
			mHandle.sendEmptyMessageDelayed(MSG_DOWNLOAD_DEPART_MEMBER, delay);
		}
	}

	private void updateNumberDelay() {
		updateNumberDelay(UPDATE_NUMBER_DELAY);
	}

	/**
	 * Restarts the timer instead of adding a second message; a 1 s request therefore overrides a
	 * pending 120 s poll.
	 */
	private void updateNumberDelay(long delay) {
		if (removeMessageSafeForDelay(MSG_UPDATE_NUMBER)) {
			mHandle.sendEmptyMessageDelayed(MSG_UPDATE_NUMBER, delay);
		}
	}

	/**
	 * Returns true only if a message with this code was queued and removed; onStop uses this to
	 * detect a dropped first poll.
	 */
	private boolean removeMessageSafe(int what) {
		boolean removed = false;
		if (null != mHandle && mHandle.hasMessages(what)) {
			mHandle.removeMessages(what);
			removed = true;
		}
		return removed;
	}

	/**
	 * Returns false only when the handler is null; otherwise clears any queued message and returns
	 * true, so callers always re-post.
	 */
	private boolean removeMessageSafeForDelay(int what) {
		boolean handled = true;
		if(null == mHandle) handled = false;
		else if(mHandle.hasMessages(what)) {
			mHandle.removeMessages(what);
		}
		return handled;
	}

	/**
	 * Set in onStop, read and cleared in onStart.
	 */
	private boolean numberUpdateDropped = false;

	/**
	 * Static, so it is shared by every instance and read through isReceiverDownloading; it is set
	 * on the main thread before the task starts and cleared in onPostExecute.
	 */
	private static volatile boolean receiverDownloading = false;

	public static boolean isReceiverDownloading() {
		return receiverDownloading;
	}

	/**
	 * The checks run in order: no network or invalid data retries in 10 s; stored company data is
	 * reloaded from the local store without downloading; an in-flight download is left alone;
	 * otherwise the tree is fetched in the background.
	 */
	private void downloadDepartmember() {
		if(!Utils.isConnected()) {
			sendDepartMemeberDownloadDelay();
			Utils.logh(TAG, "downloadReceiver network disconnect !");
		} else if (MainApp.getInstance().getGlobalData().isDataInvalid()) {
			sendDepartMemeberDownloadDelay();
			Utils.logh(TAG, "xxx gd.isDataInvalid() !");
		} else if (new DepartMemberService(this).isCompanyExists(
				MainApp.getInstance().getGlobalData().getUserData().getCID())) {
			DepartMember.getInstance().resetReceiverData(this);
			Utils.logh(TAG, "file exists !");
		} else if(receiverDownloading) {
			Utils.logw(TAG, "force refresh but loading !");
		} else {
			receiverDownloading = true;
			new AsyncTask<Object, Object, Integer>() {
				final GetDepartmentTree request = new GetDepartmentTree(
						TuanDuiBaoActivity.this);

				@Override
				protected Integer doInBackground(Object... params) {
					// Runs off the main thread with 60000 passed to connectUrl; the result is 1 on
					// success.
					return request.connectUrl(60000);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					receiverDownloading = false;
					if (1 == result.intValue()) {
						Utils.logh(TAG, "receiver download ok !");
					} else {
						Utils.logh(TAG, "receiver download fail !");
						// A failed download is retried only while the company's data is still
						// missing from the local store.
						if (!new DepartMemberService(TuanDuiBaoActivity.this)
								.isCompanyExists(
										MainApp.getInstance().getGlobalData()
												.getUserData().getCID())) {
							Utils.logh(TAG,
									"==============  and data not exist !");
							sendDepartMemeberDownloadDelay();
						}
					}
				}
			}.execute(null, null, null);
		}
	}

	/**
	 * Asks for downloaded data to be deleted; the force flag is true from logout and low storage,
	 * and false from the double-back exit.
	 */
	private void sendDeleteBroadcast(boolean force) {
		Intent broadIntent = new Intent(
				"tuanduibao.action.local.DELETE_DOWNLOAD");
		broadIntent.putExtra("tdb_delete_doload_force", force);
		sendBroadcast(broadIntent);
	}
}
