/*
 * Shows a pull-to-refresh list of every prize-exchange record. Each row shows the operator's
 * avatar, name and time, plus a sentence giving the beans spent and the prize taken. A
 * PrizeCompleteReceiver is registered in onAttach and unregistered in onDetach. When it fires and
 * the view is ready, it reloads the list with DATA_REQUEST_INIT; otherwise it sets needRefresh,
 * which is reported once through needRefresh(). getListInfoAsync runs a GetPrizeNotesAllRequest in
 * a RequestTask and passes its result, list and message to postRequest with the same request type.
 * Tapping the avatar opens the operator's customer detail, and tapping the prize name opens that
 * prize's detail.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.receiver.PrizeCompleteReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.PrizeAllNoteData;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetPrizeNotesAllRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PrizesNotesAllFragment extends ParentPtrListFragment {
    /******** Local Fields Start *******/
    private boolean needRefresh = false; // 是否需要刷新，在View未被初始化时便无法进行界面刷新，
    /******** Local Fields End *******/

    /******** Receiver Begin *******/
    private PrizeCompleteReceiver prizeCompleteReceiver = new PrizeCompleteReceiver() {

        @Override
        protected void performAction(Intent intent) {
            Utils.logh(getTag(), "refresh PrizeAll info list >>>>>>>>>> " + viewValide);
            if (viewValide) { // 如果View已经被初始化，则可刷新
                // An INIT request reloads the list from the start rather than appending a page, so
                // the new exchange shows at the top.
                getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
            } else { // 如果View还未被初始化到onViewCreated()这一步，此时刷新无效，将needRefresh的标志设置为true，等待后续自动刷新
                needRefresh = true;
            }
        }
    };

    /**
     * Reads and clears the flag: it returns true once after one or more early broadcasts, then
     * false until another broadcast arrives before the view is ready.
     */
    @Override
    protected boolean needRefresh() {
        boolean needed = false;
        if (needRefresh) {
            needRefresh = false;
            needed = true;
        }
        return needed;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.logh(getTag(), "onDetach:receiver unregistered.");
        // Pairs with the registration in onAttach; each attach/detach cycle leaves exactly one
        // registration in place between the two calls.
        getActivity().unregisterReceiver(prizeCompleteReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The filter comes from the receiver itself, so this fragment decides nothing about which
        // broadcasts trigger a refresh.
        getActivity().registerReceiver(prizeCompleteReceiver, prizeCompleteReceiver.getIntentFilter());
        Utils.logh(getTag(), "onAttach:receiver registered");
    }
    /******** Receiver End *******/

    /******** Override Methods Begin *******/
    @Override
    protected String getLogTag() {
        return PrizesNotesAllFragment.class.getSimpleName();
    }

    @Override
    protected int getLastStartId() { // 上一批载入的信息中的最后一条信息的id，方便获取新的信息。
        // Always 0, so this fragment never supplies a last-loaded id of its own.
        return 0;
    }

    @Override
    protected boolean isRefreshById() {
        // Returns false, so refreshing is not driven by record ids here.
        return false;
    }

    @Override
    protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) { // 获取adapter，即是哪种adapter，由子类获取
        return new NotesAllAdapter(getActivity(), ptrListView);
    }

    @Override
    protected void getListInfoAsync(final DataRequestType type) { // 获取list（获取网络数据，向服务器请求数据）
        // A request is started only when preRequestCheck returns false; type is final so the
        // callback can report the same type to postRequest.
        if (!preRequestCheck(type)) {
            // Stored in the inherited ptrRequestTask field, replacing any earlier task reference.
            ptrRequestTask = new RequestTask(new GetPrizeNotesAllRequest(getActivity(), getStartId(type)));
            ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
                @Override
                public void onPostExecute(Integer result, ExtendsRequest request) {
                    postRequest(result, request.getListData(), request.getRetMsg(), type);
                }
            }).execute();
        }
    }

    @Override
    protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery.
        View rootView = inflater.inflate(R.layout.frg_prizes_notes_all, container, false);
        // 初始化PTR半刷新控件
        initPtrListView(rootView, R.id.prizes_notes_all_list);
        return rootView;
    }
    /******** Override Methods End *******/

    /******** Private Class Begin *******/
    // 全部兑奖记录列表适配器
    private class NotesAllAdapter extends ParentPtrListAdapter {

        public NotesAllAdapter(Activity context, PullToRefreshListView ptrList) {
            super(context, ptrList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AllNotesHolder holder = null;
            // View-holder pattern: inflate and look up child views only for a new row, and reuse
            // the holder stored in the tag for a recycled one.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.prizes_all_item, null);
                holder = getNotesHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AllNotesHolder) convertView.getTag();
            }
            // Final so the avatar listener can capture it; the adapter's items must be
            // PrizeAllNoteData or the cast fails.
            final PrizeAllNoteData data = (PrizeAllNoteData) getItem(position);

            // Requests a small personal avatar for the operator, with default_personnel shown
            // until it loads or if it cannot load.
            loadImageDataAsync(holder.picRiv, //
                    new ImageDataPersonSmall(getActivity(), data.getOperatorId(), data.getAvatarUrl(),
                            ImageDataPersonSmall.getImageTypeByTransactSubstance(TransactionInfoData.SubstanceType.SUBSTANCE_TYPE_PERSONAL.getTypeValue())), //
                    R.drawable.default_personnel);

            // The listener is set again on every bind so a recycled row opens the operator of its
            // current record, not of an earlier one.
            holder.picRiv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomerDetailActivity.startCustomerDetail(getActivity(), data.getOperatorId());
                }
            });
            holder.nameTv.setText(data.getConvertName());
            holder.timeTv.setText(data.getConvertTimestamp());
            holder.prizeInfoTv.setText(buildPrizeInfoSpan(data.getGooliiBeans(), //
                    data.getPrizeName(), data.getPrizeId()));
            // Needed so that the prize-name link built in buildPrizeInfoSpan responds to taps
            // inside the TextView.
            holder.prizeInfoTv.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        /**
         * Joins, in order, the "used" text, the bean count in red, the user's unit and currency,
         * the connecting text, and the prize name in the highlight colour with a click handler.
         * For example, beans "50" becomes a red piece from the space-wrap template, followed by
         * unit and currency and then the clickable prize name.
         */
        private SpannableStringBuilder buildPrizeInfoSpan(String gooliiBeans, String prizeName, final int prizeId) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            Resources res = getActivity().getResources();
            ssb.append(res.getString(R.string.str_prizes_notes_li_prize_use));

            final String numStr = context.getString(R.string.str_space_wrap_str, gooliiBeans);
            // The span runs from 0 to numStr.length() on numStr alone before it is appended, so
            // only the number is red.
            ssb.append(SpanAttr.setSpan(numStr, new SpanAttr(0, numStr.length(), Color.RED)));

            ssb.append(MainApp.getInstance().getGlobalData().getUserData().getUnit(getActivity())).//
                    append(MainApp.getInstance().getGlobalData().getUserData().getCurrency(getActivity()));
            ssb.append(res.getString(R.string.str_prizes_notes_li_exchg_pre_after));

            // prizeName must be non-null because its length sets the span's end; prizeId is final
            // so the click handler can open that prize.
            ssb.append(SpanAttr.setSpan(prizeName, new SpanAttr(0, prizeName.length(), //
                    res.getColor(R.color.color_hl_content), //
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.logh(getTag(), " ------ prizeId: " + prizeId);
                            PrizesDetailActivity.startPrizesDetail(getActivity(), prizeId);
                        }
                    })));
            return ssb;
        }

        private class AllNotesHolder {
            protected RoundedImageView picRiv;
            protected TextView nameTv;
            protected TextView timeTv;
            protected TextView prizeInfoTv;
        }

        /**
         * Each lookup runs once per inflated row; the ids must exist in prizes_all_item.
         */
        private AllNotesHolder getNotesHolder(View convertView) {
            AllNotesHolder holder = new AllNotesHolder();
            holder.picRiv = (RoundedImageView) convertView.findViewById(R.id.prize_notes_all_pic);
            holder.nameTv = (TextView) convertView.findViewById(R.id.prize_notes_all_name);
            holder.timeTv = (TextView) convertView.findViewById(R.id.prize_notes_all_time);
            holder.prizeInfoTv = (TextView) convertView.findViewById(R.id.prize_notes_all_prize_info);
            return holder;
        }

    }
    /******** Private Class End *******/
}
