/*
 * Shows a pull-to-refresh list of members ranked by most received; subclasses only pick the query
 * type. getListInfoAsync sends a TYPE_MOST_RECV SpecificOperatorRequest through a RequestTask kept
 * in the inherited ptrRequestTask field and passes the result list and message to the inherited
 * postRequest. The private adapter turns each MyFriendData item into a row with name, department,
 * rank text and avatar, and a tap opens that member's customer detail.
 */
package com.qualatec.android.xdoolii.ui.naviteam.mostrecv;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SpecificOperatorRequest;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class BaseMostRecvFragment extends ParentPtrListFragment {

    @Override
    protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; initPtrListView then binds the list with this id from this layout.
        View rootView = inflater.inflate(R.layout.frg_member_mostrecv, container, false);
        initPtrListView(rootView, R.id.member_mostrecv_list);
        return rootView;
    }

    @Override
    protected int getLastStartId() {
        // Gives the ID of the adapter's last item, or -1 when getLastItem yields null.
        MyFriendData data = (MyFriendData) ptrListAdapter.getLastItem();
        return null == data ? -1 : data.ID;
    }

    @Override
    protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) {
        return new MemberMostRecvAdapter(getActivity(), ptrListView);
    }

    @Override
    protected void getListInfoAsync(final DataRequestType requestType) {
        // A true result from preRequestCheck means this load must not start, so no task is
        // created.
        if (preRequestCheck(requestType)) {
            return;
        }

        // Each allowed call puts a new task into ptrRequestTask, built with the subclass's query
        // type.
        ptrRequestTask = new RequestTask(new SpecificOperatorRequest(getActivity(),
                SpecificOperatorRequest.RequestType.TYPE_MOST_RECV, getQueryType()));

        ptrRequestTask.setOnPostExecuteListener(
                new RequestTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(Integer result, ExtendsRequest request) {
                // requestType is final so this callback can tell postRequest which kind of load
                // finished; the same server message is also shown in the list footer.
                postRequest(result, request.getListData(), request.getRetMsg(), requestType);
                ptrListView.displayFooterHint(request.getRetMsg());
            }
        }).execute();
    }

    /**
     * MONTHLY or ALL in the shown subclasses, always paired with TYPE_MOST_RECV.
     */
    protected abstract SpecificOperatorRequest.QueryType getQueryType();

    private class MemberMostRecvAdapter extends ParentPtrListAdapter {

        public MemberMostRecvAdapter(Activity context, PullToRefreshListView ptrList) {
            super(context, ptrList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row caches its four child views in a ViewHolder stored as the tag, so
            // recycled rows skip the findViewById lookups.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.listitem_member_most_recv, null);
                viewHolder.avatar = (ImageView) convertView
                        .findViewById(R.id.member_most_recv_item_avatar);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.member_most_recv_item_name);
                viewHolder.depart = (TextView) convertView
                        .findViewById(R.id.member_most_recv_item_depart);
                viewHolder.hintInfo = (TextView) convertView
                        .findViewById(R.id.member_most_recv_item_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final MyFriendData data = (MyFriendData) getItem(position);
            viewHolder.name.setText(data.NM);
            viewHolder.depart.setText(data.DNAME);
            // Set on every bind, not only on inflation, so a recycled row opens the member it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomerDetailActivity.startCustomerDetail(context, data.ID);
                }
            });

            viewHolder.hintInfo.setText(data.RANKINFO);
            //load image
            ImageDataPersonSmall imageData = new ImageDataPersonSmall(context, data.ID, data.IMG);
            // The avatar loads in the background, with default_personnel as the fallback drawable.
            loadImageDataAsync(viewHolder.avatar, imageData, R.drawable.default_personnel);
            return convertView;
        }

        private class ViewHolder {
            protected ImageView avatar;
            protected TextView name;
            protected TextView depart;
            protected TextView hintInfo;
        }
    }
}
