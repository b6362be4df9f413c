/*
 * Settings screen for push switches, a pictures-over-WLAN-only switch, cache clearing, an about
 * page, a help phone call and logout. The push switches are loaded from stored 0/1 ints in
 * SharedPref but only edited on screen. requestConfigChange compares them with the stored values
 * when the screen is left by a key press, the back button or logout. It sends one
 * SetPushMessageConfig request per changed switch and writes the stored value only after a result
 * of 1. The picture switch is saved at once. Logout sends the ordered logout broadcast, which
 * logoutReceiver, registered in onCreate and unregistered in onDestroy, handles by stopping push
 * and returning to login.
 */
package com.qualatec.android.xdoolii.ui.navicenter.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SetPushMessageConfig;
import com.qualatec.android.xdoolii.ui.LoginActivity;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.umeng.UmengServiceProxy;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;

public class MessageConfigActivity extends ParentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    protected static final String TAG = MessageConfigActivity.class.getSimpleName();

    private static final String BUNDLE_DETAIL_CUSTOMEER_ID = "customer_id";


    /**
     * Type codes passed to SetPushMessageConfig and matched in changeMessageConfigStatus to choose
     * which SharedPref key to update.
     */
    private static final int MESSAGE_CONFIG_TYPE_ABOUT_ME = 0;
    private static final int MESSAGE_CONFIG_TYPE_ABOUT_ALL = 1;
    private static final int MESSAGE_CONFIG_TYPE_ABOUT_SMS = 2;

    private ToggleButton aboutAllBtn;
    private ToggleButton aboutMeBtn;

    private ToggleButton picWlanOnlyBtn;

    private ToggleButton aboutSmsBtn;

    private RelativeLayout aboutapp;

    private RelativeLayout logout;

    private RelativeLayout clearcache;

    private RelativeLayout phoneMenu;

    public static void startMessageConfig(Activity context, int customerId) {
        Intent intent = new Intent(context, MessageConfigActivity.class);
        intent.putExtra(BUNDLE_DETAIL_CUSTOMEER_ID, customerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_config);

        initViews();
        initInfo();

        registerReceiver(logoutReceiver, logoutReceiver.getIntentFilter());
    }

    @Override
    protected void initViews() {
        super.initViews();
        aboutMeBtn = (ToggleButton) findViewById(R.id.setting_toggle_notifyme);
        aboutAllBtn = (ToggleButton) findViewById(R.id.setting_toggle_notifyall);

        picWlanOnlyBtn = (ToggleButton) findViewById(R.id.setting_toggle_picwlan);

        aboutSmsBtn = (ToggleButton) findViewById(R.id.setting_toggle_sms);

        aboutapp = (RelativeLayout) findViewById(R.id.setting_menu_aboutapp);

        logout = (RelativeLayout) findViewById(R.id.setting_menu_logout);

        clearcache = (RelativeLayout) findViewById(R.id.setting_menu_clearcache);
        phoneMenu = (RelativeLayout) findViewById(R.id.setting_help_phone);

        picWlanOnlyBtn.setOnCheckedChangeListener(this);

        aboutAllBtn.setOnCheckedChangeListener(this);
        aboutMeBtn.setOnCheckedChangeListener(this);

        aboutSmsBtn.setOnCheckedChangeListener(this);

        phoneMenu.setOnClickListener(this);
        aboutapp.setOnClickListener(this);

        logout.setOnClickListener(this);
        clearcache.setOnClickListener(this);

        // The listener is attached above, so restoring the saved state calls onCheckedChanged
        // whenever the state changes, which writes the same value back.
        picWlanOnlyBtn.setChecked(SharedPref.getPictureWifiOnly(this));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utils.logh(TAG, "onChecked change:" + isChecked);
        // Only the all and picture switches react here; the personal and SMS switches fall to
        // default and are picked up later by requestConfigChange.
        switch (buttonView.getId()) {
            case R.id.setting_toggle_notifyall:
                // Turning all on forces personal on and locks it, so the pair can never read
                // all=1, me=0. Turning all off unlocks personal but leaves it checked.
                if (isChecked) {
                    aboutMeBtn.setChecked(true);
                    aboutMeBtn.setClickable(false);
                } else {
                    aboutMeBtn.setClickable(true);
                }
                break;
            case R.id.setting_toggle_picwlan:
                SharedPref.setPictureWifiOnly(this, isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the wait dialog shown on logout, because performLogout finishes this screen
        // while that dialog is still up.
        WaitDialog.getInstance(this).dismissWaitDialog();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(logoutReceiver);
    }

    private void initInfo() {
        // When offline, the push toggles are still loaded from the stored values. requestConfigChange
        // skips when offline, so nothing is sent from them.
        if (!Utils.isConnected()) {
            Utils.logh(TAG, "refreshOperInfo net disconnected !");
            initMessageConfigInfo();
            return;
        }
        initMessageConfigInfo();
    }

    /**
     * Maps the stored pair to the switches. all=1 gives both on with personal locked, whatever
     * personal holds. all=0, me=0 gives both off. all=0, me=1 gives personal on and all off. Any
     * other stored combination leaves these two switches as they were.
     */
    private void initMessageConfigInfo() {
        if (SharedPref.getInt("prefs_key_push_transact_all_setup", this) == 1) {
            aboutMeBtn.setChecked(true);
            aboutAllBtn.setChecked(true);
            aboutMeBtn.setClickable(false);
        } else if (SharedPref.getInt("prefs_key_push_transact_all_setup", this) == 0
                && SharedPref.getInt("prefs_key_push_transact_personal_setup", this) == 0) {
            aboutMeBtn.setChecked(false);
            aboutAllBtn.setChecked(false);
            aboutMeBtn.setClickable(true);
        } else if (SharedPref.getInt("prefs_key_push_transact_all_setup", this) == 0
                && SharedPref.getInt("prefs_key_push_transact_personal_setup", this) == 1) {
            aboutMeBtn.setChecked(true);
            aboutAllBtn.setChecked(false);
            aboutMeBtn.setClickable(true);
        }
        // The SMS switch is on only when the stored value is exactly 1.
        if (SharedPref.getInt("prefs_key_push_sms_setup", this) == 1) {
            aboutSmsBtn.setChecked(true);
        } else {
            aboutSmsBtn.setChecked(false);
        }
    }


    /**
     * Does nothing when offline. Otherwise the request runs asynchronously and only a result of 1
     * counts as success. On any other result the stored value stays as it was, so the next time
     * the screen opens it shows the old state.
     */
    private void setMessageConfig(final int type, final int newValue) {
        if (!Utils.isConnected()) {
            return;
        }

        final RequestTask requestTask = new RequestTask(
                new SetPushMessageConfig(this, type, newValue));
        requestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

            @Override
            public void onPostExecute(Integer result, ExtendsRequest request) {
                Utils.logh(TAG, "onPostExecute ...");
                if (1 != result) {
                    return;
                }
                // Updating the stored value after success makes later requestConfigChange calls
                // see no difference, so the same change is not sent twice.
                changeMessageConfigStatus(type, newValue);
            }
        }).execute();
    }

    private void changeMessageConfigStatus(int type, int newValue) {
        switch (type) {
            case MESSAGE_CONFIG_TYPE_ABOUT_ME:
                Utils.logh(TAG, "MESSAGE_CONFIG_TYPE_ABOUT_ME:" + newValue);
                SharedPref.setInt("prefs_key_push_transact_personal_setup", newValue, this);
                break;
            case MESSAGE_CONFIG_TYPE_ABOUT_ALL:
                Utils.logh(TAG, "MESSAGE_CONFIG_TYPE_ABOUT_ALL:" + newValue);
                SharedPref.setInt("prefs_key_push_transact_all_setup", newValue, this);
                break;
            case MESSAGE_CONFIG_TYPE_ABOUT_SMS:
                Utils.logh(TAG, "MESSAGE_CONFIG_TYPE_ABOUT_SMS:" + newValue);
                SharedPref.setInt("prefs_key_push_sms_setup", newValue, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_menu_clearcache:
                showClearCacheConfirmDialog();
                break;
            case R.id.setting_menu_aboutapp:
                AboutActivity.startAboutActivity(MessageConfigActivity.this);
                break;
            case R.id.setting_help_phone:
                final String phone = getString(R.string.str_personal_center_help_phone);
                new AlertDialog.Builder(this).setTitle(R.string.str_customer_detail_call_phone_title).setMessage(phone)
                        .setPositiveButton(R.string.str_customer_detail_call_phone, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // ACTION_CALL places the call directly instead of opening the
                                // dialer, which Android allows only with the CALL_PHONE
                                // permission.
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + phone));
                                startActivity(intent);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            case R.id.setting_menu_logout:
                // The wait dialog goes up first, then pending push changes are sent, then the
                // logout broadcast is ordered. Receivers with higher priority run before this
                // screen's lowest-priority receiver.
                WaitDialog.getInstance(MessageConfigActivity.this).showWaitDialog(
                        R.string.str_loading_logout);

                requestConfigChange();
                LogoutReceiver.sendLogoutBroadcast(this);

                break;
            default:
                break;
        }

    }



    private void showClearCacheConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_setting_clearcache_cfmdialog_title)
                .setMessage(R.string.str_setting_clearcache_cfmdialog_msg)
                .setNegativeButton(R.string.str_cancel, null)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface cfmdialog, int which) {
                        String base = FileUtils.externalFilesDir(MessageConfigActivity.this);
                        // When no external files directory is available, nothing is deleted and no
                        // progress dialog is shown.
                        if (base != null) {
                            performClearCache(base, FileUtils.getClearPaths());
                        }
                    }
                }).create().show();
    }

    private void performClearCache(final String base, final String... subPaths) {
        // The dialog cannot be cancelled by the user and stays up until onPostExecute dismisses
        // it.
        final ProgressDialog dialog = ProgressDialog.show(this,
                getString(R.string.str_setting_ckearcache_prgdialog_title),
                getString(R.string.str_setting_ckearcache_prgdialog_msg), false, false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Each sub-path is deleted under base on the background thread. The department
                // member data is deleted after all of them.
                for (String path : subPaths) {
                    Utils.logh(TAG, "clear cache : deleting " + path);
                    FileUtils.deleteDir(base + File.separator + path);
                }

                FileUtils.deleteDepartMemeberData(MessageConfigActivity.this);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after every deletion is done, broadcasting the
                // DOWNLOAD_DEPART_MEMBER action before the dialog closes.
                sendBroadcast(new Intent("tuanduibao.action.receiver.DOWNLOAD_DEPART_MEMBER"));
                dialog.dismiss();
            }
        }.execute();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pending push changes are sent before the default key handling, so a back press that
        // closes the screen still submits them.
        requestConfigChange();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackButtonClick(View view) {
        requestConfigChange();
        super.onBackButtonClick(view);
    }


    /**
     * Sends a request for each switch whose state differs from its stored value. Example: stored
     * all=0, me=1; the user turns all on, giving all=1, me=1, so only the ALL request is sent.
     * When offline it returns at once, and the on-screen changes are never stored.
     */
    private void requestConfigChange() {
        if (!Utils.isConnected()) {
            Utils.logh(TAG, "requestConfigChange net disconnected !");
            return;
        }

        int all = aboutAllBtn.isChecked() ? 1 : 0;
        int me = aboutMeBtn.isChecked() ? 1 : 0;

        if (SharedPref.getInt("prefs_key_push_transact_all_setup", MessageConfigActivity.this) != all) {
            Utils.logh(TAG, "aboutAllBtn change true");
            setMessageConfig(MESSAGE_CONFIG_TYPE_ABOUT_ALL, all);
        }
        if (SharedPref.getInt("prefs_key_push_transact_personal_setup", MessageConfigActivity.this) != me) {
            Utils.logh(TAG, "aboutMeBtn change true");
            setMessageConfig(MESSAGE_CONFIG_TYPE_ABOUT_ME, me);
        }


        int i = aboutSmsBtn.isChecked() ? 1 : 0;
        if (SharedPref.getInt("prefs_key_push_sms_setup", MessageConfigActivity.this) != i) {
            Utils.logh(TAG, "mobileMessageStatus change true");
            setMessageConfig(MESSAGE_CONFIG_TYPE_ABOUT_SMS, i);
        }
    }

    /**
     * Handles the logout broadcast by stopping the push service, opening login, finishing this
     * screen and playing the slide animation. PRIOTITY_MIN places it last among receivers of
     * higher priority.
     */
    private LogoutReceiver logoutReceiver = new LogoutReceiver() {

        @Override
        protected void performLogout() {
            UmengServiceProxy.stopPushService(MessageConfigActivity.this);
            LoginActivity.startLoginByLogout(MessageConfigActivity.this);
            finish();
            overridePendingTransition(R.anim.ac_slide_left_in, R.anim.ac_slide_right_out);
        }

        @Override
        protected int getPriority() {
            return PRIOTITY_MIN;
        }

    };

}
