/*
 * Runs the app's launch screen: it fades in the splash layout, then on a background task opens the
 * local database, picks the server path, checks for an app update and, if none is reported, tries
 * a silent login with the saved company name, user name and password. The background result
 * decides what follows: the main screen, the login screen, the guide screen first when the
 * installed version code is above the stored one, or a forced or optional update dialog.
 * Navigation goes through the handler's delayed messages, so the splash stays up for at least
 * MIN_LOAD_DELAY minus loadTime. Push extras are passed on to the main screen.
 */
package com.qualatec.android.xdoolii.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.db.TdbDatabase;
import com.qualatec.android.xdoolii.request.request.CheckUpdate;
import com.qualatec.android.xdoolii.request.request.Login;
import com.qualatec.android.xdoolii.ui.guide.GuideActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.DownloadApk;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SplashActivity extends ParentActivity implements DownloadApk.OnDownloadApkListener {

    private static final String TAG = "SplashActivity";
    /**
     * Minimum splash time in milliseconds, also used as the fade-in length. loadTime is subtracted
     * from it: a 600 ms background check leaves a 1200 ms delay.
     */
    private static final long MIN_LOAD_DELAY = 1800;
    private static final int START_LOGIN_ACTIVITY = 3;
    private static final int START_MAIN_ACTIVITY = 4;
    private static final int START_GUIDE_ACTIVITY = 5;

    private String down_url;
    private int updateType;
    private String updateInfo;
    private Bundle pushBundle;
    /**
     * Only set at the end of the login path of the background task. Early returns for no
     * connection or a reported update leave it at 0, so the full delay applies.
     */
    private long loadTime = 0;
    private boolean startedFromPush;
    /**
     * Written by startGuideActivity before any delayed message is sent, because
     * doStartGuideActivity reads it later from the handler.
     */
    private GuideActivity.StartTarget startTarget;
    private DownloadApk downloadApk = null;

    /**
     * Handles the START_* codes sent with a delay by the start* methods. onDestroy removes them so
     * a pending message cannot open a screen after the splash is gone.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case START_LOGIN_ACTIVITY:
                    doLoginActivity();
                    break;
                case START_MAIN_ACTIVITY:
                    doStartMainActivity();
                    break;
                case START_GUIDE_ACTIVITY:
                    doStartGuideActivity();
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true "sfpush" extra marks a launch from a notification. All of the app's notifications
        // are then cleared, and the launch intent is later reused as the next screen's intent.
        startedFromPush = getIntent().getBooleanExtra("sfpush", false);
        if (startedFromPush) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        View view = View.inflate(this, R.layout.activity_splash, null);
        setContentView(view);

        // 渐变展示启动屏
        AlphaAnimation start_anima = new AlphaAnimation(0.3f, 1.0f);
        start_anima.setDuration(MIN_LOAD_DELAY);
        view.startAnimation(start_anima);

        if (null != getIntent()) {
            pushBundle = getIntent().getExtras();
        }
        else {
            Utils.logh(TAG, "getIntent() null ");
        }

        // Stores this process id under "last_pid" in preferences on every splash start.
        SharedPref.setInt("last_pid", android.os.Process.myPid(), this);
        asyncTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + data);

        // Any result for the update request code closes the splash, whatever resultCode is.
        if (requestCode == Const.REQUST_CODE_UPDATE) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops delayed navigation messages so that none of them fires after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        Utils.logh(TAG, "startMainActivity loadTime: " + loadTime);
        // Waits only for the part of the minimum splash time not already spent in the background
        // task.
        if(MIN_LOAD_DELAY > loadTime) {
            handler.sendEmptyMessageDelayed(START_MAIN_ACTIVITY, MIN_LOAD_DELAY - loadTime);
        }
        else {
            doStartMainActivity();
        }
    }

    private void doStartMainActivity() {
        Intent intent;
        // When launched from a push, the original intent is reused and retargeted by setClass, so
        // its action and extras reach the main screen. Otherwise a fresh intent is used.
        if(!startedFromPush) {
            intent = new Intent();
        }
        else {
            intent = getIntent();
        }
        intent.setClass(SplashActivity.this, TuanDuiBaoActivity.class);
        if (null != pushBundle) {
            intent.putExtras(pushBundle);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void startLoginActivity() {
        Utils.logh(TAG, "startLoginActivity loadTime: " + loadTime);
        if(MIN_LOAD_DELAY > loadTime) {
            handler.sendEmptyMessageDelayed(START_LOGIN_ACTIVITY, MIN_LOAD_DELAY - loadTime);
        }
        else {
            doLoginActivity();
        }
    }

    /**
     * Unlike doStartMainActivity, this does not add pushBundle. Extras arrive only through the
     * reused push intent.
     */
    private void doLoginActivity() {
        Intent intent;
        if(!startedFromPush) {
            intent = new Intent();
        }
        else {
            intent = getIntent();
        }
        intent.setClass(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    private void startGuideActivity(GuideActivity.StartTarget target) {
        // Stored first because the delayed path reads it from the field, not from the argument.
        startTarget = target;
        Utils.logh(TAG, "startGuideActivity loadTime: " + loadTime);
        if(MIN_LOAD_DELAY > loadTime) {
            handler.sendEmptyMessageDelayed(START_GUIDE_ACTIVITY, MIN_LOAD_DELAY - loadTime);
        }
        else {
            doStartGuideActivity();
        }
    }
    
    private void doStartGuideActivity() {
        GuideActivity.startGuideActivity(this, startTarget);
        finish();
    }

    private boolean validatePreAutoLogin(final String comName, final String userName, final String pwd) {
        // Auto-login needs all three saved values to be non-empty; a null or empty one rules it
        // out.
        return !TextUtils.isEmpty(comName) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd);
    }
    
    /**
     * Runs after the optional update dialog is declined or cancelled. It logs in again on its own
     * task without the guide check: a result of 1 opens the main screen, anything else opens the
     * login screen and shows the login's returned message.
     */
    private void doLoginRequest() {
        String comName = SharedPref.getString("prefs_key_default_com_name", this);
        String userName = SharedPref.getString("prefs_key_default_user_name", this);
        String pwd = SharedPref.getPrefPwd(this);
        
        //判断是否能自动登录
        if(validatePreAutoLogin(comName, userName, pwd)) {
            
            final Login login = new Login(this , comName , userName , pwd);
            new AsyncTask<Object, Object, Integer>() {
                @Override
                protected Integer doInBackground(Object... arg0) {
                    return login.connectUrl();
                }
                
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // The activity may already be finishing, for example after the exit button,
                    // while the request ran, so no screen is started then.
                    if (isFinishing()) return;
                    if(1 == result) {
                        startMainActivity();
                    }
                    else {
                        startLoginActivity();
                        toastShort(login.getRetMsg());
                    }
                }
            }.execute(null, null, null);
        }
        else {
            //无法自动登录
            startLoginActivity();
        }
    }
    
    protected void doAsyncOperations() {
        String serverPath = SharedPref.getString("prefs_key_server_path", this);
        // Falls back to the application's current server path when the saved one is invalid. The
        // result is always written back to MainApp.
        if(SharedPref.isInvalidPrefString(serverPath)) {
            serverPath = MainApp.getInstance().getServerPath();
        }

        MainApp.getInstance().setServerPath(serverPath);
    }

    /**
     * Returns true only when the password is non-empty and the saved login time, read as epoch
     * milliseconds, falls on today's calendar date.
     */
    private boolean isGetLoginInfoFromSharePreference(String password, String lastLoginTime) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        long logintime = Long.valueOf(SharedPref.getLoginTime(this));
        Date upDate = new Date(logintime);
        Date nowDate = new Date();
        if (areSameDay(nowDate, upDate)) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares year, month and day in the default time zone. 23:59 and 00:01 of the next day count
     * as different days.
     */
    private boolean areSameDay(Date currentTime, Date lastLoginTime)  {
        Calendar calDateA = Calendar.getInstance();
        calDateA.setTime(currentTime);
        
        Calendar calDateB = Calendar.getInstance();
        calDateB.setTime(lastLoginTime);
        
        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
                && calDateA.get(Calendar.DAY_OF_MONTH) == calDateB.get(Calendar.DAY_OF_MONTH);
    }
    
    private void asyncTask() {
        new AsyncTask<Object, Object, Integer>() {
            // Result codes: 101 means no network, 99 means logged in, 100 means no saved
            // credentials. Other values are passed through from the request objects.
            private static final int CONNECT_FAIL = 101;
            private static final int LOGIN_SUCCESS = 99;
            private static final int LOGIN_FAIL = 100;
            CheckUpdate request = new CheckUpdate(SplashActivity.this, Utils.getVersionCode(SplashActivity.this));

            @Override
            protected Integer doInBackground(Object... arg0) {
                long startTime = System.currentTimeMillis();
                // The database instance is created first. Its time is logged but kept out of
                // loadTime, because startTime is reset below.
                TdbDatabase.getInstance(SplashActivity.this);
                Utils.logh(TAG, "db time : " + (System.currentTimeMillis() - startTime));

                startTime = System.currentTimeMillis();
                doAsyncOperations();
                if(!Utils.isConnected()) {
                    return CONNECT_FAIL;
                }
                int ret = request.connectUrl(5000);
                // When an update is reported, the raw update result is returned at once and login
                // is skipped, so onPostExecute can show the dialog.
                if(request.updateStatus()){
                    return ret;
                }

                String comName = SharedPref.getString("prefs_key_default_com_name", SplashActivity.this);
                String userName = SharedPref.getString("prefs_key_default_user_name", SplashActivity.this);
                String pwd = SharedPref.getPrefPwd(SplashActivity.this);
                Utils.logh(TAG, "comName:" + comName + ";userName:" + userName);
                if(validatePreAutoLogin(comName, userName, pwd)) {
                    Utils.logh(TAG, "VVVVVVV data valid: " + (!MainApp.getInstance().getGlobalData().isDataInvalid()));
                    // The server is contacted only when the global data is invalid. Otherwise the
                    // existing data counts as a successful login.
                    if(MainApp.getInstance().getGlobalData().isDataInvalid()) {
                        //服务器请求
                        Login login = new Login(SplashActivity.this , comName , userName , pwd);
                        ret = login.connectUrl();

                        // Maps the login's success value 1 to LOGIN_SUCCESS so it cannot be
                        // mistaken for the update result 1 checked in onPostExecute.
                        ret = 1 == ret ? LOGIN_SUCCESS : ret;
                    }
                    else {
                        ret = LOGIN_SUCCESS;
                    }
                    Utils.logh(TAG, "VVVVVVV result: " + ret);
                }
                else {
                    ret = LOGIN_FAIL;
                }
                loadTime += (System.currentTimeMillis() - startTime);
                return ret;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (isFinishing()) return;
                Utils.logh(TAG, "   " + result);
                // Checks run in order: login success, then update, then new version (guide before
                // login), then plain login.
                if(LOGIN_SUCCESS == result) {
                    if(Utils.getVersionCode(SplashActivity.this) > SharedPref.getCurrentVersion(SplashActivity.this)) {
                        SplashActivity.this.startGuideActivity(GuideActivity.StartTarget.TARGET_MAIN);
                    }
                    else {
                        SplashActivity.this.startMainActivity();
                    }
                }else if(1 == result.intValue() && request.updateStatus()){
                    down_url = request.getApkUrl();
                    updateType = request.getUpdateType();
                    updateInfo = request.getUpdateInfo();
                    // Turns literal backslash-n pairs in the update text into real line breaks.
                    updateInfo = updateInfo.replace("\\n", "\n");
                    // An update type of 0 gets the forced dialog; any other value gets the
                    // optional one.
                    if(updateType==0){
                        showForceUpdate(updateInfo);
                    }else{
                        showUpdate(updateInfo);
                    }
                }else if(Utils.getVersionCode(SplashActivity.this) > SharedPref.getCurrentVersion(SplashActivity.this)) {
                    SplashActivity.this.startGuideActivity(GuideActivity.StartTarget.TARGET_LOGIN);
                }
                else {
                    SplashActivity.this.startLoginActivity();
                    // The toast is shown for every failure except missing credentials; for
                    // example, a no-network result of 101 shows it.
                    if(LOGIN_FAIL != result.intValue()) {
                        SplashActivity.this.toastShort(R.string.str_toast_request_exc);
                    }
                }
            }
            
        }.execute(null, null, null);
    }
    /**
     * Forced update: the dialog cannot be cancelled, so the user can only exit or download.
     */
    public void showForceUpdate(String str_update){
        new AlertDialog.Builder(this).setTitle(R.string.str_dialog_update_title)
                .setMessage(str_update).setNegativeButton(R.string.str_dialog_exit_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).setPositiveButton(R.string.str_dialog_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                getDownloadApk().downloadApk(down_url);
            }
        }).setCancelable(false).show();
    }
    /**
     * Optional update: both "later" and cancelling with back continue to the auto-login attempt.
     */
    public void showUpdate(String str_update){
        new AlertDialog.Builder(this).setTitle(R.string.str_dialog_update_title)
                .setMessage(str_update).setNegativeButton(R.string.str_dialog_update_after, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                doLoginRequest();
            }
        }).setPositiveButton(R.string.str_dialog_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                getDownloadApk().downloadApk(down_url);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                doLoginRequest();
            }
        }).setCancelable(true).show();
    }

    @Override
    public void onDownError() {
        // A failed download shows the same dialog again, chosen by the stored updateType, so the
        // user can retry or leave.
        if(updateType==0){
            showForceUpdate(updateInfo);
        }else{
            showUpdate(updateInfo);
        }
    }
    /**
     * Created on first use, and the same instance is reused for later download attempts.
     */
    private DownloadApk getDownloadApk(){
        if(downloadApk == null){
            downloadApk = new DownloadApk(this);
        }
        return downloadApk;
    }
}
