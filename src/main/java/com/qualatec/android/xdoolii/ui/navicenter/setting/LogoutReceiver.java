package com.qualatec.android.xdoolii.ui.navicenter.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Base for screens that must react to logout. The broadcast is ordered, so receivers run one at a
 * time, highest priority first.
 */
public abstract class LogoutReceiver extends BroadcastReceiver {
    
    private static final String LOG_TAG = "LogoutReceiver";

    private static final String ACTION_LOGOUT = "com.qualatec.tdb.action.LOGOUT";

    private static final String EXTRA_TOKEN = "com.qualatec.tdb.extra.LOGOUT_TOKEN";

    /**
     * Per-process value that only logout broadcasts sent from this process carry.
     */
    private static final String TOKEN = UUID.randomUUID().toString();
    
    /**
     * Subclass priorities fall between these bounds.
     */
    protected static final int PRIOTITY_MAX = 100;
    protected static final int PRIOTITY_MIN = 0;
    
    protected static void sendLogoutBroadcast(Context context) {
        Intent intent = new Intent(ACTION_LOGOUT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TOKEN, TOKEN);
        context.sendOrderedBroadcast(intent, null);
    }
    
    
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOGOUT);
        intentFilter.setPriority(getPriority());
        return intentFilter;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
            return;
        }
        // This logs the enclosing class, so subclasses are meant to be nested or anonymous classes
        // inside the screen they close.
        Utils.logh(LOG_TAG, this.getClass().getEnclosingClass().getSimpleName()+" received logout action.");
        performLogout();
    }
    
    /**
     * Implementation should perform the logout.
     */
    protected abstract void performLogout();
    
    /**
     * Priority used for broadcast receiver, when receiving the same broadcast, higher priority receiver will be called firstly.<br>
     * Suppose 10 is higher than 5.
     * 
     * @return priority
     */
    protected abstract int getPriority();

}
