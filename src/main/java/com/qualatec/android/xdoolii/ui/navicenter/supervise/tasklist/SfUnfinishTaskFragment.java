/*
 * Supplies the unfinished-task variant of the shared task list with search type 0. While attached,
 * it listens for all nine task broadcast actions defined in the parent. A delete broadcast first
 * removes the row locally and lowers the total before reloading, and every other action just
 * reloads.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SfUnfinishTaskFragment extends SfTaskParentFragment {

    private Receiver receiver = new Receiver();

    @Override
    protected String getChildTag() {
        return "SfUnfinishTaskFragment";
    }

    @Override
    protected int getSearchType() {
        return TASK_SEARCH_UNCOMPLETE;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with unregister in onDetach, so the receiver lives only while this fragment is
        // attached.
        register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregister();
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TDB_CREATE_TASK);
        intentFilter.addAction(TDB_TRANSFER_TASK);
        intentFilter.addAction(TDB_ACCEPT_TASK);
        intentFilter.addAction(TDB_ACTIVE_TASK);
        intentFilter.addAction(TDB_STOP_TASK);
        intentFilter.addAction(TDB_FINISH_TASK);
        intentFilter.addAction(TDB_CONFIRM_TASK);
        intentFilter.addAction(TDB_DELETE_TASK);
        intentFilter.addAction(TDB_IS_READ);
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void unregister() {
        getActivity().unregisterReceiver(receiver);
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The deleted task's id comes from the "deleteId" extra. The local removal and
            // decrement show the change at once, and a reload that returns retId 1 or 2 then sets
            // taskTotalNum to the total it reports.
            if (intent.getAction().equals(TDB_DELETE_TASK)) {
                int id = intent.getExtras().getInt("deleteId");
                deleteListinfo(id);
                taskTotalNum--;
                initListInfo();
            } else {
                initListInfo();
            }
        }
    }
}
