/*
 * Shows a grid of prizes, loaded through the pull-to-refresh base class with a GetPrizeExchange
 * request, and opens a prize's detail screen when it is tapped. getListInfoAsync fetches the page
 * held in startPage and passes the result to postRequest. The inner adapter then draws each cell
 * from PrizeExchangeData: a cached picture in a square one third of the usable width, or the prize
 * name in that square while the picture loads. Taps go through a Handler that keeps only the
 * latest pending open, so only the last tap within 500 ms opens PrizesDetailActivity with that
 * prize's id.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataPrize;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.PrizeExchangeData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetPrizeExchange;
import com.qualatec.android.xdoolii.ui.parent.DataRequestType;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrGridListFragment;
import com.qualatec.android.xdoolii.ui.parent.ParentPtrGrideListAdapter;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class PrizesShelfFragment extends ParentPtrGridListFragment {
    @Override
    protected String getLogTag() {
        return PrizesShelfFragment.class.getSimpleName();
    }
    
    @Override
    protected int getLastStartId() {
        return 0;
    }
    
    @Override
    protected ParentPtrGrideListAdapter getPtrListAdapter(PullToRefreshGridView ptrListView) {
        return new PrizesShlefAdapter(getActivity(),ptrListView);
    }
    
    @Override
    protected void getListInfoAsync(final DataRequestType type) {
        // A request is built only when preRequestCheck returns false. The callback passes the
        // original request type on, so postRequest handles the result as the same kind of load
        // that started it.
        if (!preRequestCheck(type)) {
            ptrRequestTask = new RequestTask(new GetPrizeExchange(getActivity(), startPage));
            ptrRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
                @Override
                public void onPostExecute(Integer result, ExtendsRequest request) {
                    postRequest(result, request.getListData(),
                            request.getRetMsg(), type);
                }
            }).execute();
        }
    }
    
    /**
     * Assigned in onCreateViewInit and read by the adapter's resetPostExecute, so the view must be
     * created before the adapter resets.
     */
    private TextView numHintTv;
    
    @Override
    protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_prizes_shelf, container, false);
        
        initPtrListView(rootView, R.id.prizes_shlef_list);
        numHintTv = (TextView) rootView.findViewById(R.id.prizes_shlef_num_hint);
        return rootView;
    }
    
    private class PrizesShlefAdapter extends ParentPtrGrideListAdapter {
        private String currency;
        
        public PrizesShlefAdapter(Activity context, PullToRefreshGridView ptrList) {
            super(context, ptrList);
            // Read once when the adapter is built; a later currency change shows only after a new
            // adapter is created.
            currency = MainApp.getInstance().getGlobalData().getUserData()
                    .getCurrency(getActivity());
            
            DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData().getMetrics(getActivity());
            // Three columns share the width left after both paddings, with integer division.
            // Example: width 1080, item padding 16, horizontal padding 12 gives (1080 - 32 - 24) /
            // 3 = 341.
            picSize = (outMetrics.widthPixels
                    - getResources().getDimensionPixelSize(R.dimen.view_item_padding) * 2
                    - getResources().getDimensionPixelSize(R.dimen.gridview_hor_padding) * 2) / 3;
            Utils.logh(getTag(), " width: " + outMetrics.widthPixels + " picSize: " + picSize
                    + "\r\npadding: " + getResources().getDimensionPixelSize(R.dimen.view_item_padding)
                    + "hor pad: " + getResources().getDimensionPixelSize(R.dimen.gridview_hor_padding));
        }
        
        @Override
        public void resetPostExecute() {
            super.resetPostExecute();
            // Shows the number of loaded prizes in the hint, or hides the hint when the list is
            // empty.
            if (this.getCount() > 0) {
                Utils.setVisible(numHintTv);
                numHintTv.setText(getString(R.string.str_prizes_show_num_hint, this.getCount()));
            } else {
                Utils.setGone(numHintTv);
            }
        }
        
        /**
         * Declared after the constructor but set inside it, so it is ready before getView first
         * runs.
         */
        private int picSize;
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler hodler;
            // Recycled cells keep their ViewHodler in the tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.prizes_show_item, null);
                hodler = getViewHodler(convertView);
                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }
            
            final PrizeExchangeData data = (PrizeExchangeData) getItem(position);
            
            // The same square parameters go to whichever of the two regions is shown in this cell.
            FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(picSize, picSize);
            int size = getActivity().getResources().getDimensionPixelSize(R.dimen.prize_note_size);
            // The image is requested at the prize_note_size dimension, not at picSize; picSize
            // only sets the size of the view.
            ImageDataPrize imageDataPrize = new ImageDataPrize(getActivity(), data.getImageUrl(), size, size);
            Drawable cache = imageDataPrize.getImageCacheOrLocal();
            
            // On a cache miss the name region fills the square and the picture loads into
            // prizesPicRiv, with default_prize as placeholder. The two views passed to
            // setVisibleGone swap places between the branches.
            if (cache == null) {
                Utils.setVisibleGone(hodler.nameRegionLl, hodler.prizesPicRiv);
                
                hodler.nameRegionLl.setLayoutParams(fll);
                hodler.nameTv.setText(data.getPrizeName());
                imageDataPrize.getImageContainer(
                        hodler.prizesPicRiv,
                        new ImageDataBase.ImageDataLoadCallback() {
                            @Override
                            public void onPreExcute() {
                            }
                            
                            @Override
                            public void onSuccessResponse() {
                                // Rebinds every visible cell, so getView runs again and checks the
                                // cache again for this prize.
                                PrizesShlefAdapter.this.notifyDataSetChanged();
                            }
                            
                            @Override
                            public void onErrorResponse() {
                            }
                        }, R.drawable.default_prize, 0);
            } else {
                Utils.setVisibleGone(hodler.prizesPicRiv, hodler.nameRegionLl);
                
                hodler.prizesPicRiv.setLayoutParams(fll);
                hodler.prizesPicRiv.setImageDrawable(cache);
            }
            // The price line is set in both branches and joins the bean count with the currency
            // read in the constructor.
            hodler.prizeTv
                    .setText(getString(R.string.str_prizes_show_li_prize, data.getGooliiBeans(), currency));
            
            // A new listener on each bind keeps the click tied to the cell's current position,
            // since recycled cells change position.
            convertView.setOnClickListener(new OnPrizeItemClickListener(position));
            
            return convertView;
        }
        
        private class OnPrizeItemClickListener implements View.OnClickListener {
            private int position;
            
            public OnPrizeItemClickListener(int position) {
                this.position = position;
            }
            
            @Override
            public void onClick(View v) {
                Utils.logh(getTag(), "send position: " + position);
                // Cancels any open still waiting. Example: tap item 2 at 0 ms, then item 5 at 300
                // ms; only item 5 opens, at 800 ms.
                if (mHandle.hasMessages(MSG_START_DETAIL)) {
                    Utils.logh(getTag(), "hasMessages remove old ");
                    mHandle.removeMessages(MSG_START_DETAIL);
                }
                Message msg = mHandle.obtainMessage(MSG_START_DETAIL);
                msg.arg1 = position;
                // The item is read when the tap happens, so the delayed open uses that object even
                // if the list changes meanwhile.
                msg.obj = getItem(position);
                mHandle.sendMessageDelayed(msg, DELAY_START_DETAIL);
            }
        }
        
        private class ViewHodler {
            protected RoundedImageView prizesPicRiv;
            protected TextView prizeTv;
            protected LinearLayout nameRegionLl;
            protected TextView nameTv;
        }
        
        private ViewHodler getViewHodler(View convertView) {
            ViewHodler hodler = new ViewHodler();
            hodler.prizesPicRiv = (RoundedImageView) convertView
                    .findViewById(R.id.prizes_show_item_pic);
            
            hodler.prizeTv = (TextView) convertView.findViewById(R.id.prizes_show_item_prize);
            hodler.nameRegionLl = (LinearLayout) convertView
                    .findViewById(R.id.prizes_show_item_name_region);
            hodler.nameTv = (TextView) convertView.findViewById(R.id.prizes_show_item_name);
            return hodler;
        }
        
        private static final long DELAY_START_DETAIL = 500;
        /**
         * Created with no Looper, so it runs on the looper of the thread that builds the adapter.
         */
        private Handler mHandle = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_START_DETAIL:
                    Utils.logh(getTag(), "MSG_START_DETAIL: " + msg.arg1);
                    Activity activity = getActivity();
                    // The fragment may have been detached during the delay, and the instanceof
                    // check guards against any other kind of obj.
                    if (activity != null && msg.obj instanceof PrizeExchangeData) {
                        PrizesDetailActivity.startPrizesDetail(activity,
                                ((PrizeExchangeData) msg.obj).getId());
                    }
                    break;
                default:
                    break;
                }
                // Returning false lets the Handler call its own handleMessage as well, which does
                // nothing here.
                return false;
            }
        });
        
        private static final int MSG_START_DETAIL = 1;
    }
}
