/*
 * Runs a receiver-picking flow that a caller starts for a result through one of the static
 * starters, passing a selection type and an optional limit. It first shows ReceiverFirstFrg, and
 * each department tapped stacks a ReceiverMoreFrg on the fragment back stack. The picks themselves
 * live in the DepartMember singleton; this activity only reads their count, and clears them in the
 * attention starter. On confirm from either fragment, the count is checked against a per-type
 * limit: if it is over, a toast is shown, otherwise the activity returns RESULT_OK with the count.
 */
package com.qualatec.android.xdoolii.ui.transact.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.reciver.ReceiverFirstFrg;
import com.qualatec.android.xdoolii.ui.transact.reciver.ReceiverMoreFrg;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Select receivers
 * use this activity to select 1 or several receivers;
 * after finished selecting, the selected count is returned to the caller's onActivityResult
 */
public class ReceiverSelectActivity extends ParentActivity
        implements ReceiverFirstFrg.OnReceiverFirstItemClickListener,
        ReceiverMoreFrg.OnReceiverMoreItemClickListener {

    private static final String TAG = "ReceiverSelectActivity";

    /**
     * Key for the selection type extra; onCreate falls back to SELECT_TYPE_SEND when it is absent.
     */
    private static final String BUNDLE_KEY_TYPE = "select_type";

    /**
     * Public key used both ways: in the launch intent it carries the caller's limit, and in the
     * result intent it carries the selected count.
     */
    public static final String BUNDLE_KEY_SELECT_NUM = "select_num";

    /**
     * The type decides whether the current user is listed (getDisplaySelf) and which limit applies
     * (getMaxSelectNum).
     */
    public static final int SELECT_TYPE_SEND = 1;
    public static final int SELECT_TYPE_DISTRIBUTE = 2;
    public static final int SELECT_TYPE_SMS = 3;
    public static final int SELECT_TYPE_ATTENTION = 4;
    public static final int SELECT_TYPE_TRANSFER = 5;

    private static final int CONTAINER = R.id.select_receiver_frame;

    private int selectType;
    /**
     * Caller-supplied limit, defaulting to 0; getMaxSelectNum uses it only for ATTENTION and
     * TRANSFER.
     */
    private int maxNum;

    /**
     * Passes a limit of 0, so for ATTENTION or TRANSFER any selection above zero is rejected on
     * confirm.
     */
    public static void startReceiverSelect(Activity fromActivity, int type) {
        startReceiverSelect(fromActivity, type, 0);
    }

    public static void startReceiverSelect(Activity fromActivity, int type, int maxNum) {
        Intent i = new Intent(fromActivity, ReceiverSelectActivity.class);
        i.putExtra(BUNDLE_KEY_TYPE, type);
        i.putExtra(BUNDLE_KEY_SELECT_NUM, maxNum);
        // The caller receives the result in onActivityResult under
        // Const.REQUST_CODE_SELECT_PERSON.
        fromActivity.startActivityForResult(i, Const.REQUST_CODE_SELECT_PERSON);
    }

    public static void startReceiverSelectForMyAttention(Activity fromActivity, int type, int maxNum) {
        // Unlike the other starters, this one clears the shared selection first, so the count
        // checked on confirm holds only the picks made after this launch.
        DepartMember.getInstance().clearReceiverSelection();
        Utils.logh(TAG, "startReceiverSelectForMyAttentionFragment: " + DepartMember.getInstance().getSelectNum());
        Intent i = new Intent(fromActivity, ReceiverSelectActivity.class);
        i.putExtra(BUNDLE_KEY_TYPE, type);
        i.putExtra(BUNDLE_KEY_SELECT_NUM, maxNum);
        fromActivity.startActivityForResult(i, Const.REQUST_CODE_SELECT_PERSON);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_receiver);
        selectType = getIntent().getIntExtra(BUNDLE_KEY_TYPE, SELECT_TYPE_SEND);
        maxNum = getIntent().getIntExtra(BUNDLE_KEY_SELECT_NUM, 0);

        Utils.logh(TAG, "   selectType:  " + selectType + " maxNum: " + maxNum);

        // When savedInstanceState is set, the fragment manager restores the fragments that were
        // already there, so adding the first fragment again would place a second copy in the
        // container.
        if (findViewById(CONTAINER) != null && savedInstanceState == null) {
            Log.d(TAG, "ReceiverSelectActivity........... savedInstanceState  " + savedInstanceState);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ReceiverFirstFrg firstFrg = ReceiverFirstFrg.getNewInstance(getDisplaySelf());
            ft.add(CONTAINER, firstFrg);
            ft.commit();
        }
    }

    /**
     * Only DISTRIBUTE, or an unrecognised type, shows the current user; SEND, SMS, ATTENTION and
     * TRANSFER hide it.
     */
    private boolean getDisplaySelf() {
        boolean displaySelf = false;
        switch (selectType) {
            case SELECT_TYPE_SEND:
            case SELECT_TYPE_SMS:
            case SELECT_TYPE_ATTENTION:
            case SELECT_TYPE_TRANSFER:
                break;
            default:
                displaySelf = true;
                break;
        }
        return displaySelf;
    }

    /**
     * SEND and DISTRIBUTE share receiver_transact_max_num, SMS uses receiver_sms_max_num,
     * ATTENTION and TRANSFER use the caller's limit, and any other type starts at
     * Integer.MAX_VALUE, which means unlimited.
     */
    private int getMaxSelectNum() {
        int num = Integer.MAX_VALUE;
        switch (selectType) {
            case SELECT_TYPE_DISTRIBUTE:
                num = getResources().getInteger(R.integer.receiver_transact_max_num);
                break;
            case SELECT_TYPE_SEND:
                num = getResources().getInteger(R.integer.receiver_transact_max_num);
                break;
            case SELECT_TYPE_SMS:
                num = getResources().getInteger(R.integer.receiver_sms_max_num);
                break;
            case SELECT_TYPE_ATTENTION:
                num = maxNum;
                break;
            case SELECT_TYPE_TRANSFER:
                num = maxNum;
                break;

        }
        return num;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an empty back stack the default handling runs; otherwise one ReceiverMoreFrg level
        // is popped and the key event is consumed by returning true.
        boolean doneIt = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            //check the backstack
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                Utils.logh(TAG, "KEYCODE_BACK getBackStackEntryCount() < 1");
                doneIt = super.onKeyDown(keyCode, event);
            } else {
                Utils.logh(TAG, "KEYCODE_BACK  popBackStack ");
                getSupportFragmentManager().popBackStack();
            }
        } else {
            doneIt = super.onKeyDown(keyCode, event);
        }
        return doneIt;
    }

    /******************************************/
    /***           first clicks             ***/
    /******************************************/

    @Override
    public void onFirstDepartListItemClick(ReceiverData clickedItem) {
        // Replacing the container and recording the transaction on the back stack under the
        // department name lets Back return to the list that was shown before.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(CONTAINER, ReceiverMoreFrg.getNewInstance(getDisplaySelf(), clickedItem));
        ft.addToBackStack(clickedItem.getName());
        ft.commit();
    }

    @Override
    public void onFirstTitleBackBtnClick() {
        finishWithAnim();
    }

    @Override
    public void onFirstForceRefresh() {
        //not used
    }

    @Override
    public void onFirstConfirmBtnClick() {
        onConfirmBtnClick();
    }

    /******************************************/
    /***          more clicks              ***/
    /******************************************/

    @Override
    public void onMoreDepartListItemClick(ReceiverData clickedItem) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(CONTAINER, ReceiverMoreFrg.getNewInstance(getDisplaySelf(), clickedItem));
        ft.addToBackStack(clickedItem.getName());
        ft.commit();
    }

    @Override
    public void onMoreTitleBackBtnClick() {
        // More fragments are always added with addToBackStack, so this pops one level back to the
        // previous list instead of closing the activity.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMoreTitleForceRefreshBtnClick() {
        //not used
    }

    @Override
    public void onMoreConfirmBtnClick() {
        onConfirmBtnClick();
    }

    private void onConfirmBtnClick() {
        // The fragments build up this count in the DepartMember singleton.
        int selNum = DepartMember.getInstance().getSelectNum();
        int maxNum = getMaxSelectNum();
        Utils.logh(TAG, "onConfirmBtnClick selNum: " + selNum + " maxNum: " + maxNum);
        // Example: SMS type with 3 selected and a limit of 2 shows a toast and keeps the activity
        // open; a count equal to the limit passes.
        if (selNum > maxNum) {
            switch (selectType) {
                case SELECT_TYPE_SEND:
                case SELECT_TYPE_DISTRIBUTE:
                    // The toast formats the resource limit, which equals the local maxNum for
                    // these two types.
                    toastShort(String.format(getResources()
                            .getString(R.string.str_toast_receiver_transact_max_num),
                            getResources().getInteger(R.integer.receiver_transact_max_num)));
                    break;
                case SELECT_TYPE_SMS:
                    toastShort(String.format(getResources()
                            .getString(R.string.str_toast_receiver_sms_max_num),
                            getResources().getInteger(R.integer.receiver_sms_max_num)));
                    break;
                case SELECT_TYPE_ATTENTION:
                    toastShort(getString(R.string.str_toast_receiver_attention_max_num, maxNum));
                    break;
                // TRANSFER ends up here and shows the caller's limit.
                default:
                    toastShort(String.format(getResources()
                            .getString(R.string.str_toast_receiver_default_max_num), maxNum));
                    break;
            }
        } else {
            // The result carries only the count; the selected receivers themselves stay in
            // DepartMember.
            Intent i = new Intent();
            i.putExtra(BUNDLE_KEY_SELECT_NUM, selNum);
            setResult(Activity.RESULT_OK, i);
            finishWithAnim();
        }
    }

}
