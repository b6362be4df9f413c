/*
 * Shows the current user's own prize-exchange records in a pull-to-refresh list. The data comes
 * from GetPrizeNote with the PRIZE_PERSONNEL query type. Each row shows the prize image, the prize
 * name, a coloured exchange-count line and a line with the beans spent. Refreshing follows a
 * receiver pattern: a PrizeCompleteReceiver bound to the attach/detach cycle reloads the list when
 * the view is valid, and otherwise sets a flag that needRefresh() reports once. Request results go
 * back to the inherited postRequest with the request type they were started with.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPrize;
import com.qualatec.android.xdoolii.receiver.PrizeCompleteReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.PrizeNoteData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetPrizeNote;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrListFragment;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PrizesNotesSelfFragment extends ParentPtrListFragment {
    /******** Local Fields Start *******/
    private boolean needRefresh = false; // 是否需要刷新，在View未被初始化时便无法进行界面刷新，
    /******** Local Fields End *******/

    /******** Receiver Begin *******/
    private PrizeCompleteReceiver prizeCompleteReceiver = new PrizeCompleteReceiver() {

        @Override
        protected void performAction(Intent intent) {
            Utils.logh(getTag(), "refresh PrizeAll info list >>>>>>>>>> " + viewValide);
            if (viewValide) { // 如果View已经被初始化，则可刷新
                // Reloads from the start with INIT so a newly completed exchange appears in this
                // user's list.
                getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
            } else { // 如果View还未被初始化到onViewCreated()这一步，此时刷新无效，将needRefresh的标志设置为true，等待后续自动刷新
                needRefresh = true;
            }
        }
    };

    /**
     * Returns true at most once per pending flag; several early broadcasts collapse into a single
     * refresh.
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
        // Undoes the registration made in onAttach, so a detached fragment receives no further
        // prize broadcasts.
        getActivity().unregisterReceiver(prizeCompleteReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here rather than when the view is created lets broadcasts arrive before the
        // view exists, which is why the flag above is needed.
        getActivity().registerReceiver(prizeCompleteReceiver, prizeCompleteReceiver.getIntentFilter());
        Utils.logh(getTag(), "onAttach:receiver registered");
    }
    /******** Receiver End *******/

    /******** Override Methods Begin *******/
    @Override
    protected String getLogTag() {
        return PrizesNotesSelfFragment.class.getSimpleName();
    }

    @Override
    protected int getLastStartId() { // 上一批载入的信息中的最后一条信息的id，方便获取新的信息。
        // Constant 0; together with isRefreshById returning false, this fragment gives no id of
        // its own for loading.
        return 0;
    }

    @Override
    protected boolean isRefreshById() {
        return false;
    }

    @Override
    protected ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView) { // 获取adapter，即是哪种adapter，由子类获取
        return new NotesSelfAdapter(getActivity(), ptrListView);
    }

    @Override
    protected void getListInfoAsync(final DataRequestType type) { // 获取list（获取网络数据，向服务器请求数据）
        // The network request runs only when preRequestCheck(type) is false; otherwise nothing is
        // started.
        if (!preRequestCheck(type)) {
            // PRIZE_PERSONNEL limits the query to personal records; getStartId(type) supplies the
            // starting point for the page.
            ptrRequestTask = //
            new RequestTask(new GetPrizeNote(getActivity(), getStartId(type), //
                    GetPrizeNote.QueryTypePrizeNote.PRIZE_PERSONNEL));
            ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
                @Override
                public void onPostExecute(Integer result, ExtendsRequest request) {
                    // Forwards the result code, list and server message together with the captured
                    // type.
                    postRequest(result, request.getListData(), request.getRetMsg(), type);
                }
            }).execute();
        }
    }

    @Override
    protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_prizes_notes_self, container, false);
        // 初始化PTR半刷新控件
        initPtrListView(rootView, R.id.prizes_notes_self);
        return rootView;
    }
    /******** Override Methods End *******/

    /******** Private Class Begin *******/
    // 个人兑奖记录列表适配器
    private class NotesSelfAdapter extends ParentPtrListAdapter {
        /**
         * Read once from a dimension resource in the constructor and used as both the width and
         * height of every prize image request.
         */
        private int picSize = 0;

        public NotesSelfAdapter(Activity context, PullToRefreshListView ptrList) {
            super(context, ptrList);
            picSize = getActivity().getResources().getDimensionPixelSize(R.dimen.prize_note_size);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotesHolder holder = null;
            // Inflates and binds the holder only for a new row; a recycled row supplies its holder
            // through the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.prizes_notes_item, null);
                holder = getNotesHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotesHolder) convertView.getTag();
            }
            // Items must be PrizeNoteData or the cast fails.
            PrizeNoteData data = (PrizeNoteData) getItem(position);

            // default_prize is shown while the image loads or if it cannot be fetched.
            loadImageDataAsync(holder.picRiv, new ImageDataPrize(getActivity(), data.getImageUrl(), //
                    picSize, picSize), R.drawable.default_prize);

            holder.nameTv.setText(data.getPrizeName());
            holder.timesTv.setText(buildPrizeTimes(data.getExchangeQuantity()));
            // The bean count is turned into a String before building the span; this row has no
            // clickable part, so no movement method is set.
            holder.prizeTv.setText(buildSpanPrize(String.valueOf(data.getGooliiBeans())));

            return convertView;
        }

        /**
         * Joins the "new" text, the bean count in red, and then the user's unit and currency; for
         * beans 20, the red part is "20" wrapped by the space-wrap template.
         */
        private SpannableStringBuilder buildSpanPrize(String gooliiBeans) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.str_prizes_notes_li_prize_new));

            final String numStr = getString(R.string.str_space_wrap_str, gooliiBeans);
            ssb.append(SpanAttr.setSpan(numStr, new SpanAttr(0, numStr.length(), Color.RED)));

            ssb.append(MainApp.getInstance().getGlobalData().getUserData().getUnit(getActivity())).//
                    append(MainApp.getInstance().getGlobalData().getUserData().getCurrency(getActivity()));
            return ssb;
        }

        /**
         * Builds three pieces: prefix and suffix in the hint colour and the count in the highlight
         * colour; for a quantity of 3, the highlighted middle is 3 wrapped by the numeric
         * template.
         */
        private SpannableStringBuilder buildPrizeTimes(long exchangeQuantity) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String preStr = getString(R.string.str_prizes_notes_li_exchg_pre);
            ssb.append(SpanAttr.setSpan(preStr, new SpanAttr(0, preStr.length(),//
                    getResources().getColor(R.color.color_hint_content))));

            // The long count is narrowed to int before it is formatted into the template.
            String timesStr = getString(R.string.str_space_wrap_num, (int) exchangeQuantity);
            ssb.append(SpanAttr.setSpan(timesStr, new SpanAttr(0, timesStr.length(),//
                    getResources().getColor(R.color.color_hl_content))));

            String suffixStr = getString(R.string.str_prizes_notes_li_exchg_suffix);
            ssb.append(SpanAttr.setSpan(suffixStr, new SpanAttr(0, suffixStr.length(),//
                    getResources().getColor(R.color.color_hint_content))));
            return ssb;
        }

        private class NotesHolder {
            protected RoundedImageView picRiv;
            protected TextView nameTv;
            protected TextView timesTv;
            protected TextView prizeTv;
        }

        /**
         * Looks up the four child views once per inflated row; the ids must exist in
         * prizes_notes_item.
         */
        private NotesHolder getNotesHolder(View convertView) {
            NotesHolder holder = new NotesHolder();
            holder.picRiv = (RoundedImageView) convertView.findViewById(R.id.prize_notes_li_pic);
            holder.nameTv = (TextView) convertView.findViewById(R.id.prize_notes_li_name);
            holder.timesTv = (TextView) convertView.findViewById(R.id.prize_notes_li_times);
            holder.prizeTv = (TextView) convertView.findViewById(R.id.prize_notes_li_prize);
            return holder;
        }

    }
    /******** Private Class End *******/
}
