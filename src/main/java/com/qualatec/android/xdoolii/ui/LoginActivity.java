/*
 * Login screen. It prefills the company and user name from saved preferences and from the first
 * stored login record, and it checks the inputs. It then runs a Login request through a
 * RequestTask; on success it saves the credentials and the record and opens TuanDuiBaoActivity. A
 * dropdown popup of stored logins lets the user pick or delete one. Resize events from
 * ImeResizeLayout pass through InputHandler, which hides or restores the logo as the keyboard
 * opens or closes. A long press on the login button, or a menu item, edits the server path.
 */
package com.qualatec.android.xdoolii.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.ImeResizeLayout;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.db.LoginInfoService;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.UserLoginInfo;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.Login;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class LoginActivity extends ParentActivity {
	
	/**
	 * Message code that toggles the stored-login popup; resize events use code 1.
	 */
	private static final int MSG_RESET_POPWIN = 2;
	
	private static final String TAG = "LoginActivity";
	private static final String CHECK_OK = "ok";
	private static final String KEY_LOGOUT = "logout";
	
	private EditText mComNameEt;
	private EditText mUserNameEt;
	private EditText mPwdEt;
	
	private ImeResizeLayout mImeResizeLayout;
	
	private String mServerPathStr;
	private boolean startedFromPush;
	
	private ImageView ivLoginName;
	private RelativeLayout rlayLogin;
	private ListView mPopDisplay;
    private View mPopView;
    private PopupWindow mPopupWindow;
    private LoginInfoService loginInfo;
    private int screenHeight;
    private LinearLayout logoLayout;
	
	/**
	 * Runs on the thread that created the activity. Both resize handling and the delayed popup
	 * reopening pass through here.
	 */
	private Handler InputHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// The branch logged as BIGGER shows the logo again. If the popup was open, it is
				// dismissed and a reset is posted after 500 ms; by then the popup is closed, so
				// resetPopupWindow shows it again at the new layout position.
				if (msg.arg1 == 1) {
					if (mImeResizeLayout.getStatus()) {
						Utils.setVisible(logoLayout);
						if(mPopupWindow != null && mPopupWindow.isShowing()) {
							mPopupWindow.dismiss();
			                InputHandler.sendEmptyMessageDelayed(MSG_RESET_POPWIN, 500);
			                Utils.logh(TAG, " VVV ImeResizeLayout.BIGGER ");
						}
					}
				} else {
					if (mImeResizeLayout.getStatus()) {
						Rect r = new Rect();
						LoginActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);  
						Utils.logh(TAG, " ... ImeResizeLayout.SMALLER" + mImeResizeLayout.getHeight() + " " + r.top + " " + (screenHeight - r.top));
						// The layout is compared with the visible height below the top of the
						// window frame. For example, with screenHeight 1920 and r.top 72 the limit
						// is 1848, so a 1100 px layout with the keyboard open hides the logo.
						if(mImeResizeLayout.getHeight() < (screenHeight - r.top)) {
							Utils.setGone(logoLayout);
						}
					}
				}
				// Set after every resize message, so both branches above act only once this flag
				// has been set.
				mImeResizeLayout.setStatus(true);
				break;
			case MSG_RESET_POPWIN:
			    resetPopupWindow();
			    break;
			}
			// Returning false lets Handler run its own handleMessage as well; the Handler built
			// here has none of its own.
			return false;
		}
	});
	
	/**
	 * The logout extra makes clearPwd wipe the stored password when the screen opens.
	 */
	public static void startLoginByLogout(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(KEY_LOGOUT, true);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// When this flag is set, startMainActivity reuses this intent, so its extras reach the
		// main screen.
		startedFromPush = getIntent().getBooleanExtra("sfpush", false);
		
		DisplayMetrics metrics = MainApp.getInstance().getGlobalData().getMetrics(this);
		// Must be set before getDataAndViews, which sizes the logo to half of it; the keyboard
		// check in InputHandler also uses it.
		this.screenHeight = metrics.heightPixels;
		
		getDataAndViews();
		Utils.logh(TAG, ">>>>>>>>>> screenHeight : " + screenHeight);
        
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		if(mImeResizeLayout != null) 
			mImeResizeLayout.requestFocus();// 获得焦点区分是否监听键盘事件
		
		// Queried again on every resume. Because onResume follows onCreate, the first stored
		// record overwrites the company and user name taken from preferences. An empty result
		// hides the dropdown arrow.
		ArrayList<UserLoginInfo> userInfoList = (ArrayList<UserLoginInfo>) loginInfo.queryUserInfo();
        if(userInfoList.size() > 0) {
            Utils.setVisible(ivLoginName);
            UserLoginInfo oldInfo = userInfoList.get(0);
            mComNameEt.setText(oldInfo.getInputCompanyName());
            mUserNameEt.setText(oldInfo.getLoginName());
        } else {
            Utils.setGone(ivLoginName);
        }
	}
	
	private void getDataAndViews() {
		// The order matters: loginInfo must exist before the popup adapter is filled, and mPwdEt
		// must be found before clearPwd runs at the end.
		mImeResizeLayout = (ImeResizeLayout) findViewById(R.id.login_resize_layout);
		logoLayout = (LinearLayout) findViewById(R.id.login_logo_layout);
        // 获取逻辑上的手机像素，LinearLayout高度设为屏幕高度的一半
        logoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight/2));
		mImeResizeLayout.setOnResizeListener(new ImeResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int resize) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = resize;
				InputHandler.sendMessage(msg);

			}
		});
		
		loginInfo = new LoginInfoService(this);
        ArrayList<UserLoginInfo> userInfoList = (ArrayList<UserLoginInfo>) loginInfo.queryUserInfo();
        
        mPopView = View.inflate(this, R.layout.activity_login_name_popuwindow, null);
        mPopDisplay = (ListView) mPopView.findViewById(R.id.home_popupwindow_display);
        // The adapter keeps this one list for the activity's whole life. Deletions edit it
        // directly, and onResume's query does not replace it.
        mPopDisplay.setAdapter(new PopupWindowAdapter(userInfoList));  
        
        this.rlayLogin = (RelativeLayout) findViewById(R.id.rlay_login);
        this.ivLoginName = (ImageView) findViewById(R.id.iv_login_name);
        initPopupWindow();
        ivLoginName.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                resetPopupWindow();
            }
        });
        
		// Returning true consumes the long press, so the login click does not also fire.
		findViewById(R.id.login_btn_login).setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                showSetupDialog();
                return true;
            }
        });
		
		mComNameEt = (EditText) findViewById(R.id.login_com_name);
		mUserNameEt = (EditText) findViewById(R.id.login_user_name);
		mPwdEt = (EditText) findViewById(R.id.login_pwd);
        
        mServerPathStr = MainApp.getInstance().getServerPath();
        
        Intent intent = getIntent();
        
		// Fields start from saved preferences, including the stored password; clearPwd then wipes
		// the password if the screen was opened for logout.
		mComNameEt.setText(SharedPref.getString("prefs_key_default_com_name", LoginActivity.this));
		mUserNameEt.setText(SharedPref.getString("prefs_key_default_user_name", LoginActivity.this));
		mPwdEt.setText(SharedPref.getPrefPwd(LoginActivity.this));
		clearPwd(intent);
	}
	
	private void initPopupWindow() {
	    // Full width, height wrapped to the list, and focusable so that list rows and the delete
	    // buttons receive touches.
	    mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupWindow.setFocusable(true);
	    // A transparent background keeps the popup free of a frame of its own.
	    mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                // Resets the arrow icon however the popup closes, whether by toggle, item pick,
                // delete or an outside touch.
                ivLoginName.setImageResource(R.drawable.ic_login_pop_off);
            }
        });
	}
	
	/**
	 * Toggles the popup; it is rebuilt first if it was never created.
	 */
	private void resetPopupWindow() {
	    if(mPopupWindow == null)
	        initPopupWindow();
	    if(mPopupWindow.isShowing()) {
	        mPopupWindow.dismiss();
        } else {
            mPopupWindow.showAsDropDown(rlayLogin);
            ivLoginName.setImageResource(R.drawable.ic_login_pop_on);
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.logh(TAG, "onNewIntent ");
		// Handles a logout intent delivered to an instance that is already running.
		clearPwd(intent);
	}
	
	private void clearPwd(Intent intent) {
		// The password is cleared both in preferences and on screen, and focus moves to the
		// password field so the user can type it again.
		if(intent != null && intent.getBooleanExtra(KEY_LOGOUT, false)) {
			SharedPref.clearPrefPwd(LoginActivity.this);
			mPwdEt.setText("");
			mPwdEt.requestFocus();
		}
	}
	
	/**
	 * Returns CHECK_OK or the message to show. Network is checked first, then the fields in screen
	 * order, so the first missing field gets focus. A null from getEditTextString counts as
	 * missing.
	 */
	private String preLoginCheck() {
		if(!Utils.isConnected()) {
			return getString(R.string.str_toast_network_disconnect);
		}
		if(Utils.getEditTextString(mComNameEt) == null) {
			mComNameEt.requestFocus();
			return getString(R.string.str_toast_no_com_name);
		}
		if(Utils.getEditTextString(mUserNameEt) == null) {
			mUserNameEt.requestFocus();
			return getString(R.string.str_toast_no_user_name);
		}
		if(Utils.getEditTextString(mPwdEt) == null) {
			mPwdEt.requestFocus();
			return getString(R.string.str_toast_no_pwd);
		}
		int pwdMinLen = getResources().getInteger(R.integer.pwd_min_len);
		// If pwd_min_len were 6, a 4-character password would fail here, and the message would be
		// formatted with 6.
		if(Utils.getEditTextString(mPwdEt).length() < pwdMinLen) {
			mPwdEt.requestFocus();
			return String.format(getString(R.string.str_toast_pwd_invalid_len), pwdMinLen);
		}
		return CHECK_OK;
	}
	
	private void startMainActivity() {
		Intent intent;
		if(startedFromPush) {
			// Reusing the incoming intent carries the push extras through; setClass then points it
			// at the main screen.
			intent = getIntent();
		} else {
			intent = new Intent();
		}
		intent.setClass(LoginActivity.this, TuanDuiBaoActivity.class);
		startActivity(intent);
		// Finishing removes the login screen, so Back from the main screen does not return here.
		finish();
	}
	public void onLoadClick(View view) {
		String str = preLoginCheck();
		if(!CHECK_OK.equals(str)) {
			Utils.toastShort(str, this);
			return;
		}
		
		// The fields are read again after the check passes and kept final so the result listener
		// can save them.
		final String comName = Utils.getEditTextString(mComNameEt);
		final String userName = Utils.getEditTextString(mUserNameEt);
		final String userPwd = Utils.getEditTextString(mPwdEt);
		RequestTask task = new RequestTask(
				new Login(LoginActivity.this, comName, userName, userPwd), 
				LoginActivity.this, 
				R.string.str_dialog_login_wait, 
				false);
		task.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// 1 is success: preferences and the stored record are written before the main
				// screen opens, and the return skips the error toast.
				if(1 == result) {
					setDefaultLoginSpInfo(comName, userName, userPwd);
	                loginInfo.saveLoginInfo(new UserLoginInfo(MainApp.getInstance().getGlobalData(), comName));
					startMainActivity();
					return;
				}
				
				// Error codes 10, 11 and 12 clear the company, user or password field
				// respectively; 16 and 17 only move focus. Every non-success result, listed or
				// not, ends with the request's message as a toast.
				switch (result) {
				case 10:
					mComNameEt.setText("");
					mComNameEt.requestFocus();
					break;
					
				case 11:
					mUserNameEt.setText("");
					mUserNameEt.requestFocus();
					break;
					
				case 12:
					mPwdEt.setText("");
					mPwdEt.requestFocus();
					break;
					
				case 16:
				case 17:
					mComNameEt.requestFocus();
				}
				
				toastShort(request.getRetMsg());
			}
		});
		task.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_login_server_setup:
			showSetupDialog();
			break;
		}
		// Consumes every item selection, including ones not matched above.
		return true;
	}
	
	private void showSetupDialog() {
		final EditText serverPathEt = new EditText(this);
		serverPathEt.setText(mServerPathStr);

		new AlertDialog.Builder(this)
				.setTitle(R.string.str_dialog_server_path_title).setView(serverPathEt)
				.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = serverPathEt.getText().toString().trim();
						// A blank entry leaves the server path unchanged. Otherwise the path is
						// updated in this activity, in the application and in preferences, so it
						// outlives this screen.
						if(value.length() > 0) {
							mServerPathStr = value;
							MainApp.getInstance().setServerPath(value);
							SharedPref.setString("prefs_key_server_path", value, LoginActivity.this);
						}
					}
						}).setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										return;
									}
								}).show();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After leaving the screen, the stored "last_pid" and current version are both reset to 0.
		SharedPref.setInt("last_pid", 0, LoginActivity.this);
		SharedPref.saveCurrentVersion(LoginActivity.this, 0);
	}
	
	/**
	 * Passing empty strings clears the saved defaults, as the delete handler does.
	 */
	private void setDefaultLoginSpInfo(String comName, String userName, String pwd) {
		SharedPref.setString("prefs_key_default_com_name", comName, LoginActivity.this);
		SharedPref.setString("prefs_key_default_user_name", userName, LoginActivity.this);
		SharedPref.setPrefPwd(LoginActivity.this, pwd);
	}
	
	@Override
	public ParentActivity.AnimType getAnimType() {
		return ParentActivity.AnimType.ANIM_TYPE_SYSTEM;
	}
	
	private class PopupWindowAdapter extends BaseAdapter {
	    
	    private ArrayList<UserLoginInfo> userInfoList;
	    
	    private class ViewHolder {
	        TextView tvCode;
	        TextView tvCompanyName;
	        Button btnDelete;
	    }
	    
	    public PopupWindowAdapter(ArrayList<UserLoginInfo> userInfoList) {
	        this.userInfoList = userInfoList;
	    }

	    @Override
	    public View getView(int pos, View convertView, ViewGroup parent) {
	        ViewHolder holder;
            
            // Standard view-holder recycling: row views are looked up once and cached in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(LoginActivity.this).inflate(
                        R.layout.activity_login_name_popuwindow_item, parent, false);

                holder = new ViewHolder();
                holder.tvCode = (TextView) convertView.findViewById(R.id.login_code);
                holder.tvCompanyName = (TextView) convertView.findViewById(R.id.login_com_name);
                holder.btnDelete = (Button) convertView.findViewById(R.id.btn_user_delete);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            UserLoginInfo loginInfo = userInfoList.get(pos);
            holder.tvCode.setText(loginInfo.getInputCompanyName());
            // The short company name shows only for company-number logins; other rows leave it
            // blank.
            holder.tvCompanyName.setText(loginInfo.isCompanyNumberLogin() ? loginInfo.getCompanyShortName() : "");
            // New listeners are built on every bind, so each one captures the row's current
            // position.
            holder.btnDelete.setOnClickListener(new OnDeleteClickListener(pos));
            convertView.setOnClickListener(new OnPopItemClickListener(pos));
            
            return convertView;
	    }
	    
	    @Override
	    public int getCount() {
	        return userInfoList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return userInfoList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    private class OnDeleteClickListener implements View.OnClickListener {
	        private int position;
	        
	        public OnDeleteClickListener(int position) {
	            this.position = position;
	        }
	        
	        @Override
	        public void onClick(View v) {
	            Dialog alertDialog = new AlertDialog.Builder(LoginActivity.this).setTitle(
                        R.string.str_sms_dialog_conv_del_title).setMessage(
                        getString(R.string.str_sms_dialog_conv_del_content)
                        + userInfoList.get(position).getCompanyNum()
                        + getString(R.string.str_sms_dialog_conv_del_ma)).setPositiveButton(
                        R.string.str_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The record is deleted from storage by company number, then
                                // removed from the adapter's list. The position stays valid
                                // because notifyDataSetChanged rebinds every row afterwards.
                                loginInfo.deleteLoginItemByCompanyNum(userInfoList.get(
                                        position).getCompanyNum());
                                userInfoList.remove(position);
                                // With no records left, the arrow is hidden and every field and
                                // saved default is cleared. Otherwise the form is refilled from
                                // the new first record with an empty password.
                                if(userInfoList.isEmpty()) {
                                    Utils.setGone(ivLoginName);
                                    mComNameEt.setText("");
                                    mUserNameEt.setText("");
                                    mPwdEt.setText("");
                                    setDefaultLoginSpInfo("", "", "");
                                    mPopupWindow.dismiss();
                                    mComNameEt.requestFocus();
                                } else {
                                    UserLoginInfo oldInfo = userInfoList.get(0);
                                    String oldComName = oldInfo.getInputCompanyName();
                                    String oldUserName = oldInfo.getLoginName();
                                    mComNameEt.setText(oldComName);
                                    mUserNameEt.setText(oldUserName);
                                    mPwdEt.setText("");
                                    setDefaultLoginSpInfo(oldComName, oldUserName, "");
                                    mPopupWindow.dismiss();
                                    mPwdEt.requestFocus();
                                }
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.str_cancel,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                alertDialog.show();// 显示对话框
	        }
	    }
	    
	    private class OnPopItemClickListener implements View.OnClickListener {
	        private int position;
	        
	        public OnPopItemClickListener(int position) {
	            this.position = position;
	        }
	        
	        @Override
	        public void onClick(View v) {
	            // 初始化登陆界面数据（公司号、用户名，清空密码）
	            UserLoginInfo oldInfo = userInfoList.get(position);
	            mComNameEt.setText(oldInfo.getInputCompanyName());
	            mUserNameEt.setText(oldInfo.getLoginName());
	            mPwdEt.setText("");
	            mPopupWindow.dismiss();
	            mPwdEt.requestFocus();
	        }
	    }
	    
	}
}
