/*
 * Supplies the completed-task variant of the shared task list by fixing the search type to the
 * completed one. While attached to an activity, it listens for stop, confirm, activate and delete
 * broadcasts, and each one triggers a full reload through the parent's initListInfo.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SfFinishedTaskFragment extends SfTaskParentFragment {


    private Receiver receiver = new Receiver();

    @Override
    protected String getChildTag() {
        return "SfFinishedTaskFragment";
    }

    @Override
    protected int getSearchType() {
        return TASK_SEARCH_COMPLETE;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration happens on every attach and is undone in onDetach, so register and
        // unregister stay paired for each attach cycle.
        register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregister();
    }



    private void register(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TDB_STOP_TASK);
        intentFilter.addAction(TDB_CONFIRM_TASK);
        intentFilter.addAction(TDB_ACTIVE_TASK);
        intentFilter.addAction(TDB_DELETE_TASK);
        getActivity().registerReceiver(receiver,intentFilter);
    }

    private void unregister(){
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * A stop, confirm, activate or delete broadcast reloads the whole list from the server instead
     * of changing rows locally.
     */
    private class Receiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            initListInfo();
        }
    }
}
