/*
 * Shows one task's details from the server and the actions the server allows on it, and sends
 * those actions back. startTaskDetailActivity passes the task id and a password flag, which
 * onCreate reads. Each onStart either asks for a password or calls getTaskDetail. That method runs
 * GetTaskDetailRequest off the UI thread and then calls setUi, which fills the views and up to
 * three action buttons from a comma-separated code string. Each button's OptionOnClickListener
 * maps its code to an action method; on success most of these reload the details and broadcast an
 * intent. eventTaskId, pwd and data are shared by all of these steps.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.gl.lib.widget.NestListView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskDetailData;
import com.qualatec.android.xdoolii.request.data.task.TaskRecords;
import com.qualatec.android.xdoolii.request.request.task.AcceptTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.ActiveTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.CompleteTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.ConfirmTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.DeleteTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.GetTaskDetailRequest;
import com.qualatec.android.xdoolii.request.request.task.OverTaskRequest;
import com.qualatec.android.xdoolii.request.request.task.RemindTaskRequest;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter.TaskProcessAdapter;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.CreateWriteReportActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.operation.TaskTransferActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

/**
 * 任务详情
 */
public class TaskDetailActivity extends ParentActivity {
	private String TAG = "TaskDetailActivity";

	// 意图id
	private static final String BUNDLE_KEY_TASK_DETAIL_ID = "task_id";
	/**
	 * Both intent keys are written by startTaskDetailActivity and read back in onCreate, so the
	 * two must stay identical.
	 */
	private static final String BUNDLE_KEY_TASK_DETAIL_NEED_PWD = "task_need_pwd";
	// 自定义加载失败类
	private LoadingRetry mLrView;

	// 任务id
	private int eventTaskId;
	/**
	 * An empty string means no password has been entered yet; onStart checks for that. The value
	 * is sent with every detail request, so once set, later onStart calls reload without asking
	 * again.
	 */
	private String pwd = "";
	private boolean needPwd;

	/**
	 * Made visible by setUi only when there are more than three process records; later loads never
	 * hide it again.
	 */
	private LinearLayout findMore;
	private NestListView listView;

	// 标题、内容、创建人、操作人、抄送人、开始时间、完成时间、任务类型、提醒方式、是否加密
	private TextView title, content, createPerson, operator, copySendPerson,
			startTime, finishTime, taskType, remind, readPwd;
	private TableRow rowCopySend;
	/**
	 * Shown in onCreate and hidden only when a load actually starts, so it stays over the content
	 * while offline.
	 */
	private TextView cover;

	// 第一、第二、第三操作捷径
	private TextView first, second, third;
	/**
	 * Holds the three action buttons and is hidden when the task has no option string.
	 */
	private LinearLayout allImg;
	/**
	 * opt and tag are scratch values reused by each pass of setUi's loop; each button's listener
	 * captures tag's value at the time it is created.
	 */
	private int opt;
	private int tag;

	/**
	 * Replaced at the end of every detail load, failed ones included; deleteTask and the report
	 * and transfer actions read the title, executor and id from it.
	 */
	private TaskDetailData data;

	// 启动
	public static void startTaskDetailActivity(Activity act, int id,
			boolean needPwd) {
		// Callers must use this so both extras are present; a missing id reads back as 0 through
		// Bundle.getInt.
		Intent intent = new Intent(act, TaskDetailActivity.class);
		intent.putExtra(BUNDLE_KEY_TASK_DETAIL_ID, id);
		intent.putExtra(BUNDLE_KEY_TASK_DETAIL_NEED_PWD, needPwd);
		act.startActivity(intent);
	}

	// 内容加载失败回调监听
	public LoadingRetry.onRetryClickListener mRetryListener = new LoadingRetry.onRetryClickListener() {
		@Override
		public void onRetryClick() {
			Utils.logh(TAG, "onRetryClick");
			// With a password required, retry opens the prompt again rather than resending the
			// stored pwd, so a wrong password can be replaced.
			if (needPwd) {
				pwdCheck();
			} else {
				getTaskDetail();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);

		mLrView = new LoadingRetry(this,
				findViewById(R.id.task_detail_loading),
				findViewById(R.id.task_detail_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		// getView must run after setContentView and before cover is used, since it is what assigns
		// cover.
		getView();
		cover.setVisibility(View.VISIBLE);

		// get the passed in value
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		eventTaskId = bundle.getInt(BUNDLE_KEY_TASK_DETAIL_ID);
		needPwd = bundle.getBoolean(BUNDLE_KEY_TASK_DETAIL_NEED_PWD);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs on each return from the report, transfer or process screens, so the
		// details reload every time the activity comes back to the front.
		if ("".equals(pwd) && needPwd) {
			pwdCheck();
		} else {
			getTaskDetail();
		}
	}

	// check read pwd
	public void pwdCheck() {
		// Cancel closes the whole activity. OK stores the typed text and loads the details; if the
		// text is empty, pwd stays "" and the next onStart prompts again.
		final EditText inputPwd = new EditText(this);
		inputPwd.setBackgroundDrawable(null);
		inputPwd.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_input_pwd))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finishWithAnim();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								pwd = String.valueOf(inputPwd.getText());
								getTaskDetail();
							}
						}).setView(inputPwd).show();
	}

	public void findMore(View view) {
		// Opens the full process list for the same task id, for when more than three records
		// exist.
		TaskProcessActivity.startTaskProcessActivity(this, eventTaskId);
	}

	public void taskTransfer(View view) {
		// Starts the transfer screen with no extras, unlike option code 5, which passes the
		// executor, title and id.
		Intent intent = new Intent(TaskDetailActivity.this,
				TaskTransferActivity.class);
		startActivity(intent);
	}

	public void getView() {
		// Caches every view that setUi, the dialogs and the visibility changes touch.
		findMore = (LinearLayout) findViewById(R.id.find_more);
		listView = (NestListView) findViewById(R.id.task_process_list);
		title = (TextView) findViewById(R.id.task_detail_title);
		content = (TextView) findViewById(R.id.task_detail_content);
		createPerson = (TextView) findViewById(R.id.task_detail_create_person);
		operator = (TextView) findViewById(R.id.task_detail_operator);
		copySendPerson = (TextView) findViewById(R.id.task_detail_copy_send_person);
		startTime = (TextView) findViewById(R.id.task_detail_start_time);
		finishTime = (TextView) findViewById(R.id.task_detail_finish_time);
		taskType = (TextView) findViewById(R.id.task_detail_task_type);
		remind = (TextView) findViewById(R.id.task_detail_remind);
		readPwd = (TextView) findViewById(R.id.task_detail_read_pwd);
		rowCopySend = (TableRow) findViewById(R.id.row_copy_send);
		cover = (TextView) findViewById(R.id.cover_task_detail);

		// 操作图标
		first = (TextView) findViewById(R.id.first_img);
		second = (TextView) findViewById(R.id.second_img);
		third = (TextView) findViewById(R.id.third_img);
		allImg = (LinearLayout) findViewById(R.id.all_img);
	}

	public void getTaskDetail() {
		if (!Utils.isConnected()) {
			// Offline, nothing else happens: no loading view, no request, and cover stays visible.
			Utils.logh(TAG, "refreshOperInfo net disconnected !");
		} else {
			cover.setVisibility(View.GONE);
			// 加载等待图
			mLrView.displayLoading(getString(R.string.str_loading_wait));
			final GetTaskDetailRequest request = new GetTaskDetailRequest(this,
					eventTaskId, pwd);
			// connectUrl runs on a background thread and onPostExecute runs back on the UI thread;
			// a result of 1 means success and any other value shows the retry view with the
			// server's message.
			AsyncTask task = new AsyncTask<Object, Object, Integer>() {
				@Override
				protected Integer doInBackground(Object... params) {
					return request.connectUrl();
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					Utils.logh(TAG, String.valueOf(result));
					// data is taken from the request before the result is checked, so a failed
					// load replaces it as well.
					data = request.getTaskDetailData();
					if (1 == result) {
						mLrView.displayNone();
						setUi();
						// Sent only after a successful load, so receivers elsewhere can treat the
						// task as read.
						sendBroadcast(new Intent(
								"tuanduibao.action.receiver.IS_READ"));
					} else {
						mLrView.displayRetry(request.getRetMsg());
					}
				};
			};
			task.execute(null, null, null);
		}
	}

	/**
	 * Replaced on every setUi; the cast requires getListRecords to hand back an ArrayList.
	 */
	private ArrayList<TaskRecords> listRecords = new ArrayList<TaskRecords>();

	// 赋值操作
	private void setUi() {
		if (data.getListRecordsSize() > 3) {
			findMore.setVisibility(View.VISIBLE);
		}
		listRecords = (ArrayList<TaskRecords>) data.getListRecords();
		title.setText(data.getTitle());
		content.setText(data.getContent());
		createPerson.setText(data.getReleaseName());
		operator.setText(data.getExecutorName());
		// With no report name the whole row is hidden; a reload that brings one shows it again.
		if (data.getReportName() == null) {
			rowCopySend.setVisibility(View.GONE);
		} else {
			rowCopySend.setVisibility(View.VISIBLE);
			copySendPerson.setText(data.getReportName());
		}
		startTime.setText(data.getStartTime());
		finishTime.setText(data.getEndTime());
		taskType.setText(data.getType());
		remind.setText(data.getRemindType());
		readPwd.setText(data.getIsEncrypt());

		// A fresh adapter is built on each load, so the list always reflects the latest records.
		TaskProcessAdapter taskProcessAdapter = new TaskProcessAdapter(this,
				listRecords, true);
		listView.setAdapter(taskProcessAdapter);

		if (data.getOption() == null) {
			allImg.setVisibility(View.GONE);
		} else {
			allImg.setVisibility(View.VISIBLE);
			// All three buttons are cleared first, so a reload with fewer options leaves no old
			// text, icon or listener behind. The views themselves stay visible and just go blank.
			first.setText("");
			first.setCompoundDrawables(null, null, null, null);
			first.setOnClickListener(null);
			second.setText("");
			second.setCompoundDrawables(null, null, null, null);
			second.setOnClickListener(null);
			third.setText("");
			third.setCompoundDrawables(null, null, null, null);
			third.setOnClickListener(null);

			// Each entry must parse as an integer. A non-numeric entry, including the single empty
			// entry from an empty string, makes Integer.valueOf throw NumberFormatException.
			String[] option = data.getOption().split(",");
			int len = option.length;
			// Only indexes 0 to 2 reach a button. For "3,2,8,9" the buttons read 完成, 报告 and 终止,
			// and the 9 is parsed but placed nowhere.
			for (int i = 0; i < len; i++) {
				opt = Integer.valueOf(option[i]);
				String str = "";
				// The accept icon is the starting value, so a code outside 1 to 9 still has a
				// drawable. Such a code keeps the label empty and leaves tag at its previous
				// value.
				Drawable img = getResources().getDrawable(R.drawable.task_accept);
				// The codes 1 to 9 here must match OptionOnClickListener's switch, which turns the
				// same numbers into actions.
				switch (opt) {
				case 1:
					tag = 1;
					str = "接受";
					img = getResources().getDrawable(R.drawable.task_accept);
					break;
				case 2:
					tag = 2;
					str = "报告";
					img = getResources().getDrawable(R.drawable.task_report);
					break;
				case 3:
					tag = 3;
					str = "完成";
					img = getResources().getDrawable(R.drawable.task_ok);
					break;
				case 4:
					tag = 4;
					str = "提醒";
					img = getResources().getDrawable(R.drawable.task_alert);
					break;
				case 5:
					tag = 5;
					str = "转交";
					img = getResources().getDrawable(R.drawable.task_transfer);
					break;
				case 6:
					tag = 6;
					img = getResources().getDrawable(R.drawable.task_comfirm);
					str = "确认";
					break;
				case 7:
					tag = 7;
					img = getResources().getDrawable(R.drawable.task_active);
					str = "激活";
					break;
				case 8:
					tag = 8;
					str = "终止";
					img = getResources().getDrawable(R.drawable.task_stop);
					break;
				case 9:
					tag = 9;
					str = "删除";
					img = getResources().getDrawable(R.drawable.task_delete);
					break;
				default:
					break;
				}
				if (i == 0) {
					first.setText(str);
					// setCompoundDrawables uses the drawable's own bounds, so without setBounds
					// the icon would have no size and would not show.
					img.setBounds(0, 0, img.getMinimumWidth(),
							img.getMinimumHeight());
					first.setCompoundDrawables(img, null, null, null);
					// A new listener is built per button, holding this pass's tag, so later passes
					// changing the field do not affect it.
					first.setOnClickListener(new OptionOnClickListener(tag));
				}
				if (i == 1) {
					second.setText(str);
					img.setBounds(0, 0, img.getMinimumWidth(),
							img.getMinimumHeight());
					second.setCompoundDrawables(img, null, null, null);
					second.setOnClickListener(new OptionOnClickListener(tag));
				}
				if (i == 2) {
					third.setText(str);
					img.setBounds(0, 0, img.getMinimumWidth(),
							img.getMinimumHeight());
					third.setCompoundDrawables(img, null, null, null);
					third.setOnClickListener(new OptionOnClickListener(tag));
				}
			}
		}
	}

	// 限制输入的字数为100
	private InputFilter[] filters = { new InputFilter.LengthFilter(100) };

	// 确认任务
	public void confirmTask() {
		final EditText text = new EditText(this);
		// Converts 100dp to pixels for the input height; at a display density of 2.0 this gives
		// 200.
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, this.getResources().getDisplayMetrics());
		text.setHeight(h);
		text.setGravity(Gravity.TOP);
		// Each setGravity call replaces the whole gravity, so after these two calls the text keeps
		// LEFT alone.
		text.setGravity(Gravity.LEFT);
		text.setHint("请输入确认信息");
		// Shares the 100-character length filter with the other action dialogs.
		text.setFilters(filters);
		new AlertDialog.Builder(this)
				.setTitle("确认任务")
				.setView(text)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel only dismisses the dialog; no request is sent.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = text.getText().toString();
								// Empty input shows a toast and opens a fresh dialog by calling
								// confirmTask again, since the button click has already dismissed
								// this one.
								if (str == null || "".equals(str)) {
									toastShort("请输入确认信息！");
									confirmTask();
								} else {
									final ConfirmTaskRequest request = new ConfirmTaskRequest(
											TaskDetailActivity.this,
											eventTaskId, String.valueOf(text
													.getText()));
									AsyncTask task = new AsyncTask<Object, Object, Integer>() {
										@Override
										protected Integer doInBackground(
												Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											super.onPostExecute(result);
											Utils.logh(TAG,
													String.valueOf(result));
											// On success the server message is shown, the details
											// reload so the buttons match the task's new state,
											// and a CONFIRM_TASK broadcast goes out. On failure
											// only the message is shown.
											if (1 == result) {
												toastShort(request.getRetMsg());
												getTaskDetail();
												sendBroadcast(new Intent(
														"tuanduibao.action.receiver.CONFIRM_TASK"));
											} else {
												toastShort(request.getRetMsg());
											}
										};
									};
									task.execute(null, null, null);
								}
							}
						}).show();
	}

	// 完成任务
	public void finishTask() {
		// Same input-dialog flow as confirmTask, but it sends CompleteTaskRequest and broadcasts
		// FINISH_TASK on success.
		final EditText text = new EditText(this);
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, this.getResources().getDisplayMetrics());
		text.setHeight(h);
		text.setGravity(Gravity.TOP);
		text.setGravity(Gravity.LEFT);
		text.setHint("请输入完成信息");
		text.setFilters(filters);
		new AlertDialog.Builder(this)
				.setTitle("完成任务")
				.setView(text)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = text.getText().toString();
								if (str == null || "".equals(str)) {
									toastShort("请输入完成信息！");
									finishTask();
								} else {
									final CompleteTaskRequest request = new CompleteTaskRequest(
											TaskDetailActivity.this,
											eventTaskId, String.valueOf(text
													.getText()));
									AsyncTask task = new AsyncTask<Object, Object, Integer>() {
										@Override
										protected Integer doInBackground(
												Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											super.onPostExecute(result);
											Utils.logh(TAG,
													String.valueOf(result));
											// A successful completion reloads the details so the
											// action buttons reflect the new state.
											if (1 == result) {
												toastShort(request.getRetMsg());
												getTaskDetail();
												sendBroadcast(new Intent(
														"tuanduibao.action.receiver.FINISH_TASK"));
											} else {
												toastShort(request.getRetMsg());
											}
										};
									};
									task.execute(null, null, null);
								}
							}
						}).show();
	}

	// 激活任务
	public void activeTask() {
		// Same input-dialog flow as confirmTask, but it sends ActiveTaskRequest and broadcasts
		// ACTIVE_TASK on success.
		final EditText text = new EditText(this);
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, this.getResources().getDisplayMetrics());
		text.setHeight(h);
		text.setGravity(Gravity.TOP);
		text.setGravity(Gravity.LEFT);
		text.setHint("请输入激活信息");
		text.setFilters(filters);
		new AlertDialog.Builder(this)
				.setTitle("激活任务")
				.setView(text)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = text.getText().toString();
								if (str == null || "".equals(str)) {
									toastShort("请输入激活信息！");
									activeTask();
								} else {
									final ActiveTaskRequest request = new ActiveTaskRequest(
											TaskDetailActivity.this,
											eventTaskId, String.valueOf(text
													.getText()));
									AsyncTask task = new AsyncTask<Object, Object, Integer>() {
										@Override
										protected Integer doInBackground(
												Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											super.onPostExecute(result);
											Utils.logh(TAG,
													String.valueOf(result));
											if (1 == result) {
												toastShort(request.getRetMsg());
												getTaskDetail();
												sendBroadcast(new Intent(
														"tuanduibao.action.receiver.ACTIVE_TASK"));
											} else {
												toastShort(request.getRetMsg());
											}
										};
									};
									task.execute(null, null, null);
								}
							}
						}).show();
	}

	// 提醒任务信息
	public void remindTask() {
		// Same input-dialog flow as confirmTask, but it sends RemindTaskRequest.
		final EditText text = new EditText(this);
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, this.getResources().getDisplayMetrics());
		text.setHeight(h);
		text.setGravity(Gravity.TOP);
		text.setGravity(Gravity.LEFT);
		text.setHint("请输入提醒信息");
		text.setFilters(filters);
		new AlertDialog.Builder(this)
				.setTitle("提醒任务")
				.setView(text)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = text.getText().toString();
								if (str == null || "".equals(str)) {
									toastShort("请输入提醒信息！");
									remindTask();
								} else {
									final RemindTaskRequest request = new RemindTaskRequest(
											TaskDetailActivity.this,
											eventTaskId, String.valueOf(text
													.getText()));
									AsyncTask task = new AsyncTask<Object, Object, Integer>() {
										@Override
										protected Integer doInBackground(
												Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											super.onPostExecute(result);
											Utils.logh(TAG,
													String.valueOf(result));
											// Unlike the other actions, a successful reminder only
											// reloads the details and sends no broadcast.
											if (1 == result) {
												toastShort(request.getRetMsg());
												getTaskDetail();
											} else {
												toastShort(request.getRetMsg());
											}
										};
									};
									task.execute(null, null, null);
								}
							}
						}).show();
	}

	// 终止任务
	public void stopTask() {
		// Same input-dialog flow as confirmTask, but asks for a reason, sends OverTaskRequest and
		// broadcasts STOP_TASK on success.
		final EditText text = new EditText(this);
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, this.getResources().getDisplayMetrics());
		text.setHeight(h);
		text.setGravity(Gravity.TOP);
		text.setGravity(Gravity.LEFT);
		text.setHint("请输入终止原因");
		text.setFilters(filters);
		new AlertDialog.Builder(this)
				.setTitle("终止任务")
				.setView(text)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = text.getText().toString();
								if (str == null || "".equals(str)) {
									toastShort("请输入终止原因！");
									stopTask();
								} else {
									final OverTaskRequest request = new OverTaskRequest(
											TaskDetailActivity.this,
											eventTaskId, String.valueOf(text
													.getText()));
									AsyncTask task = new AsyncTask<Object, Object, Integer>() {
										@Override
										protected Integer doInBackground(
												Object... params) {
											return request.connectUrl();
										}

										@Override
										protected void onPostExecute(
												Integer result) {
											super.onPostExecute(result);
											Utils.logh(TAG,
													String.valueOf(result));
											if (1 == result) {
												toastShort(request.getRetMsg());
												getTaskDetail();
												sendBroadcast(new Intent(
														"tuanduibao.action.receiver.STOP_TASK"));
											} else {
												toastShort(request.getRetMsg());
											}
										};
									};
									task.execute(null, null, null);
								}
							}
						}).show();
	}

	// 接受任务
	public void acceptTask() {
		// Runs at once with no dialog or text; only the task id is sent.
		final AcceptTaskRequest request = new AcceptTaskRequest(
				TaskDetailActivity.this, eventTaskId);
		AsyncTask task = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				return request.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				Utils.logh(TAG, String.valueOf(result));
				// On success it reloads and broadcasts ACCEPT_TASK so other screens can update
				// their lists.
				if (1 == result) {
					toastShort(request.getRetMsg());
					getTaskDetail();
					sendBroadcast(new Intent(
							"tuanduibao.action.receiver.ACCEPT_TASK"));
				} else {
					toastShort(request.getRetMsg());
				}
			};
		};
		task.execute(null, null, null);
	}

	// 删除任务
	public void deleteTask() {
		// Reads the title from data, so it relies on a detail load having finished; it is reached
		// only through a button that setUi built from that data.
		new AlertDialog.Builder(this)
				.setTitle(data.getTitle())
				.setMessage(
						String.format(
								getString(R.string.str_confirm_delete_content),
								data.getTitle()))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel runs getAnimType and sends no request.
								getAnimType();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final DeleteTaskRequest request = new DeleteTaskRequest(
										TaskDetailActivity.this, eventTaskId);
								AsyncTask task = new AsyncTask<Object, Object, Integer>() {
									@Override
									protected Integer doInBackground(
											Object... params) {
										return request.connectUrl();
									}

									@Override
									protected void onPostExecute(Integer result) {
										super.onPostExecute(result);
										Utils.logh(TAG, String.valueOf(result));
										// On success it broadcasts DELETE_TASK with the id under
										// "deleteId", then closes this screen since the task no
										// longer exists. On failure the screen stays open with the
										// message.
										if (1 == result) {
											toastShort(request.getRetMsg());
											Intent intent = new Intent(
													"tuanduibao.action.receiver.DELETE_TASK");
											// 发广播，参数是deleteId
											intent.putExtra("deleteId",
													eventTaskId);
											sendBroadcast(intent);
											finishWithAnim();
										} else {
											toastShort(request.getRetMsg());
										}
									};
								};
								task.execute(null, null, null);
							}
						}).show();
	}

	// 调用不同请求处理类
	class OptionOnClickListener implements View.OnClickListener {

		/**
		 * Holds the action code chosen in setUi when this listener was built.
		 */
		private int onclickTag;

		public OptionOnClickListener(int tag) {
			onclickTag = tag;
		}

		@Override
		public void onClick(View v) {
			switch (onclickTag) {
			case 1:
				acceptTask();
				break;
			case 2:
				// Cases 2 and 5 take the id from data, the last loaded details, not from
				// eventTaskId.
				CreateWriteReportActivity.startCreateWriteReportActivity(
						TaskDetailActivity.this, data.getId());
				break;
			case 3:
				finishTask();
				break;
			case 4:
				remindTask();
				break;
			case 5:
				// 任务转交
				TaskTransferActivity.startTaskTransferActivity(
						TaskDetailActivity.this, data.getExecutorName(),
						data.getTitle(), data.getId());
				break;
			case 6:
				confirmTask();
				break;
			case 7:
				activeTask();
				break;
			case 8:
				stopTask();
				break;
			case 9:
				deleteTask();
				break;
			default:
				break;
			}
		}
	};
}
