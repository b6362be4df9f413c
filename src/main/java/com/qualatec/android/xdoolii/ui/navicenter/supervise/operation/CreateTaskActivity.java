/*
 * Builds a form for a new task (type, reminder period, title, content, start and end dates,
 * operators, copy-send receivers and an encrypt flag), checks it, and sends it to the server in
 * the background. Receiver lists are chosen in separate select or delete activities launched for a
 * result. Before each launch the shared DepartMember selection is seeded with the ids already held
 * for that list, and onActivityResult reads the names and ids back from it. Task type and reminder
 * are kept as indexes picked from list dialogs, and dates as Calendars cleared to midnight. On
 * commit the checks run in a fixed order, and only a fully valid form builds AddTaskParamsData and
 * runs AddTaskRequest off the main thread.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.request.task.AddTaskParamsData;
import com.qualatec.android.xdoolii.request.request.task.AddTaskRequest;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverDeleteActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateTaskActivity extends ParentActivity {

	private static final String TAG = "CreateTaskActivity";
	
	private RelativeLayout taskType;
	private RelativeLayout allRemind;

	private TextView tasktypeView;
	private TextView timeRemind;
	private TextView startTime;
	private TextView endTime;
	private TextView addOperator;
	private TextView addCopySendPerson;
	
	private EditText addTitle;
	private EditText addContent;
	private ToggleButton isEncrypt;
	
	/**
	 * Null until the user picks a date; onCommitTaskClick treats null as a missing start or end
	 * date and rejects the form.
	 */
	private Calendar startCurDate = null;
	private Calendar endCurDate = null;
	
	/**
	 * Display names and ids of the chosen operators and copy-send receivers, copied from
	 * DepartMember after each pick; null means none are chosen. Operator ids are required on
	 * commit, while copy-send ids are sent as an empty string when null.
	 */
	private String receiverOperatorNames = null;
	private String receiverCopysendNames = null;
	
	private String receiverOperatorIds = null;
	private String receiverCopysendIds = null;

	/**
	 * Index of the chosen entry in the three-item task type dialog, sent as the task type; it
	 * holds 2, the index of the third entry, until the user picks.
	 */
	private int tastType = 2;
	/**
	 * Index of the chosen period in the three-item reminder dialog, sent as remindTime; it holds
	 * the first entry until the user picks.
	 */
	private int remindType = 0;
	
	/**
	 * Starts this screen from the given activity with no extras, so all form state begins empty.
	 */
	public static void startCreateTask(Activity context) {
		Intent intent = new Intent(context, CreateTaskActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_task);

		taskType = (RelativeLayout) findViewById(R.id.task_type);
		allRemind = (RelativeLayout) findViewById(R.id.all_time_remind);
		
		tasktypeView = (TextView) findViewById(R.id.add_task_type);
		timeRemind = (TextView) findViewById(R.id.add_time_remind);
		startTime = (TextView) findViewById(R.id.add_start_time);
		endTime = (TextView) findViewById(R.id.add_end_time);
		addOperator = (TextView) findViewById(R.id.add_operator);
		addCopySendPerson = (TextView) findViewById(R.id.add_copy_send_person);
		
		addTitle = (EditText) findViewById(R.id.add_title);
		addContent = (EditText) findViewById(R.id.add_content);
		isEncrypt = (ToggleButton) findViewById(R.id.read_pwd_check_btn);
		
		// Each tap opens a fresh list dialog; picking an item overwrites both the stored index and
		// the row's label.
		taskType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTaskTypeSelect();
			}
		});
		
		allRemind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemindTypeSelect();
			}
		});
	}

	/**
	 * Builds the three labels from string resources and shows them in a list dialog. The picked
	 * position is stored as tastType, so the order of the labels fixes the value sent to the
	 * server. Cancel closes the dialog without any change.
	 */
	private void showTaskTypeSelect() {
		final String[] type = new String[]{getString(R.string.str_year_task), getString(R.string.str_temp_task), getString(R.string.str_meeting_task)};
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_task_type)).setItems(
				type, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of the selected item
				    	tastType = which;
				    	tasktypeView.setText(type[which]);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
					}
				}).show();
	}
	
	/**
	 * Works like showTaskTypeSelect, but the picked position becomes remindType and the label goes
	 * to the reminder row.
	 */
	private void showRemindTypeSelect() {
		final String[] remind = new String[]{getString(R.string.str_one_day), getString(R.string.str_one_week), getString(R.string.str_one_mon)};
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_task_remind)).setItems(
				remind, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position of the selected item
				    	remindType = which;
				    	timeRemind.setText(remind[which]);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
					}
				}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + intent);
		
		// Each branch reads from the DepartMember singleton, not from the returned Intent, so the
		// select and delete activities must leave their choice in that shared selection. Results
		// with other request codes, or without RESULT_OK, leave the fields as they were.
		switch (requestCode) {
	        // operator receivers added
	        case Const.REQUST_CODE_SELECT_OPERATOR_PERSION: {
	            if(Activity.RESULT_OK == resultCode) {
	            	// For a select result, a null Intent is treated as no change even when the
	            	// result is RESULT_OK; the delete branches do not check the Intent.
	            	if (intent != null) {
		            	receiverOperatorNames = DepartMember.getInstance().getReceiverSelectNames();
		            	receiverOperatorIds = DepartMember.getInstance().getReceiverSelectIds();
		            	
		            	refreshOperatorReceiverRegion();
	            	}
	            }
	            break;
	        }
	        
	        // copy-send receivers added
	        case Const.REQUST_CODE_SELECT_COPY_SEND_PERSION: {
	            if(Activity.RESULT_OK == resultCode) {
	            	if ( intent != null) {
		            	receiverCopysendNames = DepartMember.getInstance().getReceiverSelectNames();
		            	receiverCopysendIds = DepartMember.getInstance().getReceiverSelectIds();
		            	
		            	refreshCopySendReceiverRegion();
	            	}
	            }
	            break;
	        }
	        
	        // operator receivers deleted
	        case Const.REQUST_CODE_DELETE_OPERATOR_PERSION: {
	            if(Activity.RESULT_OK == resultCode ) {
	            	
	            	// After deletes the selection can be empty. With zero selected, both fields
	            	// are reset to null, so commit reports a missing operator and the region shows
	            	// its hint again.
	            	int selectNum = DepartMember.getInstance().getSelectNum();
	            	if ( 0 == selectNum) {
	            		receiverOperatorNames = null;
	            		receiverOperatorIds = null;
	            	} else { 
	            		receiverOperatorNames = DepartMember.getInstance().getReceiverSelectNames();
	            		receiverOperatorIds = DepartMember.getInstance().getReceiverSelectIds();
	            	}
	            	
	            	refreshOperatorReceiverRegion();
	            	
	            	Utils.logh(TAG, "selectNum: " + selectNum + " receiverOperatorNames: " + receiverOperatorNames);
	            }
	            break;
	        }
	        
	        // copy-send receivers deleted
	        case Const.REQUST_CODE_DELETE_COPY_SEND_PERSION: {
	            if(Activity.RESULT_OK == resultCode) {
	            	
	            	// Same rule for copy-send; with none left, commit sends an empty reportIds
	            	// string.
	            	int selectNum = DepartMember.getInstance().getSelectNum();            	
	            	if (0 == selectNum) {
	            		receiverCopysendNames = null;
	            		receiverCopysendIds = null;
	            	} else {
	            		receiverCopysendNames = DepartMember.getInstance().getReceiverSelectNames();
	            		receiverCopysendIds = DepartMember.getInstance().getReceiverSelectIds();
	            	}
	            	
	            	refreshCopySendReceiverRegion();
	            	
	            	Utils.logh(TAG, "selectNum: " + selectNum + " receiverCopysendNames: " + receiverCopysendNames);
	            }
	            break;
	        }
	    }
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Opens a date picker set to today, and each pick overwrites the year, month and day of
	 * startCurDate. monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged, and
	 * the label shows the date as yyyy-MM-dd in the default locale.
	 */
	public void setupStartTime(View view){
		Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        
        DatePickerDialog dpDialog = new DatePickerDialog(this, 
        		new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Utils.logh(TAG, "onDateSet year: " + year + " monthOfYear: " + monthOfYear + " dayOfMonth: " + dayOfMonth);
						// The Calendar is created on the first pick only, cleared to midnight, so
						// that it holds the date alone and the start-after-end check compares dates.
						if (null == startCurDate) {
							startCurDate = Calendar.getInstance();
							startCurDate.clear();
						}
						
						startCurDate.set(Calendar.YEAR, year);
						startCurDate.set(Calendar.MONTH, monthOfYear);
						startCurDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						startTime.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(startCurDate.getTimeInMillis())));
					}
		        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        
		dpDialog.show();
	}
	
	/**
	 * Works like setupStartTime for endCurDate. The two dates are not checked against each other
	 * here, only on commit.
	 */
	public void setupEndTime(View view){
		Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        
        DatePickerDialog dpDialog = new DatePickerDialog(this, 
        		new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Utils.logh(TAG, "onDateSet year: " + year + " monthOfYear: " + monthOfYear + " dayOfMonth: " + dayOfMonth);
						// Same rule as for the start date: the date alone, at midnight.
						if (null == endCurDate) {
							endCurDate = Calendar.getInstance();
							endCurDate.clear();
						}
						
						endCurDate.set(Calendar.YEAR, year);
						endCurDate.set(Calendar.MONTH, monthOfYear);
						endCurDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						endTime.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(endCurDate.getTimeInMillis())));
					}
		        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        
		dpDialog.show();
	}
	
    
    /**
     * Operator and copy-send lists share the one DepartMember selection, so the selection is
     * seeded before launch. Without the reset, the picker would open with whatever the other list
     * or an earlier pick left there. This handler always opens the select activity, even when
     * operators are already chosen.
     */
    public void onOperatorCreateNewReceiverAddClick(View view) {
    	if (null != receiverOperatorIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverOperatorIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
		
    	Intent intent = new Intent(this, ReceiverSelectActivity.class);
    	startActivityForResult(intent, Const.REQUST_CODE_SELECT_OPERATOR_PERSION);
    }
    
    /**
     * Opens the delete activity when the operator names are non-blank after trimming, so entries
     * can be removed, and the select activity when none are held. A names string of only spaces
     * counts as empty.
     */
    public void onOperatorCreateNewReceiverRegionClick(View view) {
    	if (null != receiverOperatorIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverOperatorIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
    	
        Utils.logh(TAG, "onOperatorCreateNewReceiverRegionClick");
        final String finalName = (null == receiverOperatorNames)? "":receiverOperatorNames.trim();

        if ( finalName.length() > 0 ) {
        	Utils.logh(TAG, "onOperatorCreateNewReceiverRegionClick delete ---");
    		Intent intent = new Intent(this, ReceiverDeleteActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_DELETE_OPERATOR_PERSION);
    	} else {
    		Utils.logh(TAG, "onOperatorCreateNewReceiverRegionClick add +++");
    		Intent intent = new Intent(this, ReceiverSelectActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_SELECT_OPERATOR_PERSION);
    	}
    }
    
    /**
     * Same seeding and branching as onOperatorCreateNewReceiverRegionClick, with only its log text
     * different.
     */
    public void onOperatorSignClick(View view) {
    	if (null != receiverOperatorIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverOperatorIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
    	
    	Utils.logh(TAG, "onOperatorSignClick");
        final String finalName = (null == receiverOperatorNames)? "":receiverOperatorNames.trim();

        if ( finalName.length() > 0 ) {
        	Utils.logh(TAG, "onOperatorSignClick delete ---");
    		Intent intent = new Intent(this, ReceiverDeleteActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_DELETE_OPERATOR_PERSION);
    	} else {
    		Utils.logh(TAG, "onOperatorSignClick add +++");
    		Intent intent = new Intent(this, ReceiverSelectActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_SELECT_OPERATOR_PERSION);
    	}
    }
    
    /**
     * Copy-send counterpart of onOperatorCreateNewReceiverAddClick: it seeds the shared selection
     * with the copy-send ids, then always opens the select activity.
     */
    public void onCopySendCreateNewReceiverAddClick(View view) {
    	if (null != receiverCopysendIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverCopysendIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
		
    	Intent intent = new Intent(this, ReceiverSelectActivity.class);
    	startActivityForResult(intent, Const.REQUST_CODE_SELECT_COPY_SEND_PERSION);
    }
    
    /**
     * Copy-send counterpart of onOperatorSignClick. Its request codes route the result to the
     * copy-send branches of onActivityResult, so only the copy-send fields change.
     */
    public void onCopySendSignClick(View view) {
    	if (null != receiverCopysendIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverCopysendIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
    	
    	Utils.logh(TAG, "onCopySendSignClick");
        final String finalName = (null == receiverCopysendNames)? "":receiverCopysendNames.trim();

        if ( finalName.length() > 0 ) {
        	Utils.logh(TAG, "onCopySendSignClick delete ---");
    		Intent intent = new Intent(this, ReceiverDeleteActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_DELETE_COPY_SEND_PERSION);
    	} else {
    		Utils.logh(TAG, "onCopySendSignClick add +++");
    		Intent intent = new Intent(this, ReceiverSelectActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_SELECT_COPY_SEND_PERSION);
    	}
    }
    
    /**
     * Same behaviour as onCopySendSignClick, with only its log text different.
     */
    public void onCopySendCreateNewReceiverRegionClick(View view) {
    	if (null != receiverCopysendIds) {
			DepartMember.getInstance().resetReceiverSelection(receiverCopysendIds);
		} else {
			DepartMember.getInstance().clearReceiverSelection();
		}
		
    	Utils.logh(TAG, "onCopySendCreateNewReceiverRegionClick");
        final String finalName = (null == receiverCopysendNames)? "":receiverCopysendNames.trim();

        if ( finalName.length() > 0 ) {
        	Utils.logh(TAG, "onCopySendCreateNewReceiverRegionClick delete ---");
    		Intent intent = new Intent(this, ReceiverDeleteActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_DELETE_COPY_SEND_PERSION);
    	} else {
    		Utils.logh(TAG, "onCopySendCreateNewReceiverRegionClick add +++");
    		Intent intent = new Intent(this, ReceiverSelectActivity.class);
            startActivityForResult(intent, Const.REQUST_CODE_SELECT_COPY_SEND_PERSION);
    	}
    }
    
    /**
     * Shows the trimmed operator names in the highlight colour, or the hint string in the hint
     * colour when there are none, so the label also shows whether the field is filled.
     */
    private void refreshOperatorReceiverRegion() {
    	final String finalName = (null == receiverOperatorNames)? "":receiverOperatorNames.trim();
    	
        if ( finalName.length() > 0 ) {
        	addOperator.setText(finalName);
        	addOperator.setTextColor(getResources().getColor(R.color.color_hl_content));
        } else {
        	addOperator.setText(R.string.str_operator_hint);
        	addOperator.setTextColor(getResources().getColor(R.color.color_hint_content));
        }
    }

    /**
     * Copy-send version of refreshOperatorReceiverRegion, using its own hint string.
     */
    private void refreshCopySendReceiverRegion() {
    	final String finalName = (null == receiverCopysendNames)? "":receiverCopysendNames.trim();
    	
        if ( finalName.length() > 0 ) {
        	addCopySendPerson.setText(finalName);
        	addCopySendPerson.setTextColor(getResources().getColor(R.color.color_hl_content));
        } else {
        	addCopySendPerson.setText(R.string.str_copy_send_hint);
        	addCopySendPerson.setTextColor(getResources().getColor(R.color.color_hint_content));
        }
    }
    
    /**
     * Checks run in order and stop at the first failure, each showing its own toast: operators,
     * title, content, start date, end date, start not after end, start not before today. Only when
     * all pass is the request built and sent.
     */
    public void onCommitTaskClick(View view) {
    	if (null == receiverOperatorIds) {
    		toastShort(R.string.str_create_task_inval_operator);
    	} else if (null == Utils.getEditTextString(addTitle)) {
    		toastShort(R.string.str_create_task_inval_title);
    	} else if (null == Utils.getEditTextString(addContent)) {
    		toastShort(R.string.str_create_task_inval_content);
    	} else if (null == startCurDate) {
    		toastShort(R.string.str_create_task_inval_start_time);
    	} else if (null == endCurDate) {
    		toastShort(R.string.str_create_task_inval_end_time);
    	} else if (startCurDate.compareTo(endCurDate) == 1) {
    		toastShort(R.string.str_create_task_inval_compare_time);
    	} else {
    		// now is rebuilt as today's midnight in the default time zone, so a start date of
    		// today compares equal and is accepted, while a start of yesterday is earlier and
    		// rejected.
    		Calendar now = Calendar.getInstance();
    		now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    		now.set(Calendar.MILLISECOND, 0);
    		if (now.compareTo(startCurDate) == 1) {
    			toastShort(R.string.str_create_task_inval_now_start_time);
    		} else {
    			AddTaskParamsData data = new AddTaskParamsData();
    			data.content = Utils.getEditTextString(addContent);
    			// Times are sent as epoch milliseconds of each chosen date's local midnight.
    			data.endTime = endCurDate.getTimeInMillis();
    			data.executorIds = receiverOperatorIds;
    			data.isEncrypt = isEncrypt.isChecked();
    			data.remindTime = remindType;
    			// Copy-send is optional, so missing ids are sent as an empty string; executorIds
    			// is already known to be non-null from the first check.
    			data.reportIds = (receiverCopysendIds == null) ? "" : receiverCopysendIds;
    			data.startTime = startCurDate.getTimeInMillis();
    			data.title = Utils.getEditTextString(addTitle);
    			data.type = tastType;
    			
    			// The wait dialog is shown before the request starts and is dismissed in
    			// onPostExecute, on the main thread, whatever the result.
    			WaitDialog.getInstance(this).showWaitDialog();
    			final AddTaskRequest request = new AddTaskRequest(this, data);
    			new AsyncTask<Object, Object, Integer>() {
    				@Override
    				protected Integer doInBackground(Object... params) {
    					// connectUrl runs on the background thread, so the network call stays off
    					// the main thread.
    					return request.connectUrl();
    				}
    				
    				@Override
    				protected void onPostExecute(Integer result) {
    					super.onPostExecute(result);
    					WaitDialog.getInstance(CreateTaskActivity.this).dismissWaitDialog();
    					// A result of 1 closes the screen and broadcasts the create-task action so
    					// listeners for it can react; any other result keeps the form open. The
    					// server message is shown as a toast in both cases.
    					if (1 == result) {
    						finishWithAnim();
    		                sendBroadcast(new Intent("tuanduibao.action.receiver.CREATE_TASK"));
    					}
    					toastShort(request.getRetMsg());
    				}
    			}.execute(null, null, null);
    		}
    	}
    }
    
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared DepartMember selection on the way out, so the next screen that uses it
		// does not start with this form's receivers.
		DepartMember.getInstance().clearReceiverSelection();
	}
	      
}
