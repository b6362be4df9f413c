/*
 * Runs the team-member hub: a strip of rank pictures that pages sideways, a colleague-circle
 * reminder, and buttons that open member lists. onCreateView inflates the layout once and keeps
 * rootView. onViewCreated shows or hides the circle reminder from the global message count and
 * starts two loaders, one for the rank list and one for the circle reminder member. Rank results
 * fill a ViewPager of RankDetailFragment pages, and the left and right arrows page it; their icons
 * are updated on each page selection. onAttach registers a NumberChangedReceiver that updates the
 * reminder and onDetach unregisters it, and onDetach also stops any loader still running.
 */
package com.qualatec.android.xdoolii.ui.naviteam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.UnSlideViewPager;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.request.loader.GetCircleRemindAsyncLoader;
import com.qualatec.android.xdoolii.request.loader.GetCustomRankListAsyncLoader;
import com.qualatec.android.xdoolii.ui.naviteam.allmember.AllMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.attention.MyAttentionActivity;
import com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle.ColleagueCircleActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostneed.MostNeedMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostrecv.MostRecvMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.mostsend.MostSendMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.newmember.NewMemberActivity;
import com.qualatec.android.xdoolii.ui.naviteam.rank.RankDetailFragment;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.ui.parent.ParentFragmentPagerAdapter;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class GroupMemberFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = GroupMemberFragment.class.getSimpleName();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are looked up only on the first call; later calls return the same view with its
        // state kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_member_group, container, false);
            
            rankViewPager = (UnSlideViewPager) rootView.findViewById(R.id.rank_viewpager);
            viewPagerContainer = (LinearLayout) rootView.findViewById(R.id.rank_li);
            
            rankName = (TextView) rootView.findViewById(R.id.rank_name);
            
            leftRank = (ImageView) rootView.findViewById(R.id.rank_left);
            rightRank = (ImageView) rootView.findViewById(R.id.rank_right);
            rankAll = (RelativeLayout) rootView.findViewById(R.id.rank_all);
            
            colleagueCircleAvatar = (ImageView) rootView
                    .findViewById(R.id.member_group_colleague_circle_new_member);
            colleagueCircleHint = (TextView) rootView.findViewById(R.id.member_group_colleague_circle_hint);
            redHintEncourageNum = (TextView) rootView.findViewById(R.id.member_group_encourage_hint);
            
            // The rank section, the reminder and the encourage hint stay hidden until data comes
            // in.
            Utils.setGone(rankName, rankAll, redHintEncourageNum, colleagueCircleAvatar,
                    colleagueCircleHint);
            retrieveWidgets(rootView);
        }
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshTeamNum();
        
        requestRankAsyn();
        requestCircleRemindAsyn();
    }
    
    /**
     * The circle count at the last successful reminder load; when it equals the current count, the
     * load is skipped.
     */
    private int circleRemindNum = 0;
    private GetCircleRemindAsyncLoader circleRemindLoader;
    private void requestCircleRemindAsyn() {
        // Captured so the callback stores the count from the time the request began, not a count
        // that changed during the load.
        final int curNum = MainApp.getInstance().getGlobalData().mesInfoCount.getCircleNum();
        // A count of zero or below clears the reminder and resets both the stored and the global
        // count to 0.
        if (curNum<=0) {
            Utils.logh(TAG, "requestCircleRemindAsyn no info, return! ");
            refreshColleagueCircle(null);
        }else if (circleRemindNum == curNum) {
            Utils.logh(TAG, "requestCircleRemindAsyn no new info, return! ");
        }else if (!Utils.isConnected()
                || (circleRemindLoader != null && circleRemindLoader.isRunning())) {
            Utils.logh(TAG, "requestCircleRemindAsyn no network or loading ... return! ");
        } else {
            circleRemindLoader = new GetCircleRemindAsyncLoader(getActivity(),
                    new GetCircleRemindAsyncLoader.GetCircleRemindCallBack() {
                @Override
                public void callBack(int retId, RankData member, String rtMsg) {
                    // retId 1 means success. On any other result circleRemindNum is not updated,
                    // so the next call requests again; the loader is cleared in every case so a
                    // new one can start.
                    if (1 == retId) {
                        circleRemindNum = curNum;
                        refreshColleagueCircle(member);
                    }
                    circleRemindLoader = null;
                }
            });
            
            circleRemindLoader.requestData();
        }
    }
    
    private void refreshColleagueCircle(RankData circleRemindMemeber) {
        // Clearing also sets the global circle count to 0, so a later refreshTeamNum hides the
        // reminder too.
        if (circleRemindMemeber == null) {
            Utils.setGone(colleagueCircleAvatar, colleagueCircleHint);
            circleRemindNum = 0;
            MainApp.getInstance().getGlobalData().mesInfoCount.setCircleNum(0);
        } else {
            Utils.setVisible(colleagueCircleAvatar, colleagueCircleHint);
            ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(getActivity(),
                    circleRemindMemeber.getId(), circleRemindMemeber.getAvatarUrl());
            Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
            // No cached avatar: it loads into the view with default_personnel as placeholder and
            // no callback.
            if (null == drawable) {
                imageDataPersonSmall.getImageContainer(
                        colleagueCircleAvatar,
                        null, R.drawable.default_personnel, 0);
            } else {
                colleagueCircleAvatar.setImageDrawable(drawable);
            }
        }
    }
    
    private GetCustomRankListAsyncLoader rankListLoader;
    
    private void requestRankAsyn() {
        // Skipped while offline, once the pager has any ranks, or while a load is running, so the
        // rank list loads only once per adapter.
        if (!Utils.isConnected() || (rankAdapter != null && rankAdapter.getCount() > 0)
                || (rankListLoader != null && rankListLoader.isRunning())) {
            Utils.logh(TAG, "requestRankAsyn return! ");
        } else {
            rankListLoader = new GetCustomRankListAsyncLoader(getActivity(), MainApp.getInstance()
                    .getGlobalData().getPageSize(), new GetCustomRankListAsyncLoader.GetCustomRankListCallBack() {
                @Override
                public void callBack(int retId, ArrayList<RankData> list, String rtMsg) {
                    if (1 == retId) {
                        if (list != null && list.size() > 0) {
                            // Each display name gets a 1-based rank in front, for example real
                            // names A and B become "1 A" and "2 B".
                            for (int i = 0, size = list.size(); i < size; i++) {
                                list.get(i).setDispName(
                                        new StringBuilder(String.valueOf(i + 1)).append(" ")
                                                .append(list.get(i).getRealName()).toString());
                            }
                            // The returned message is used as the title of the rank section.
                            showRank(rtMsg, list);
                        } else {
                            // An empty success hides the rank section; a failed load leaves it as
                            // it was.
                            Utils.setGone(rankName, rankAll);
                        }
                    }
                    rankListLoader = null;
                }
            });
            
            rankListLoader.requestData();
        }
    }
    
    /**
     * Each broadcast it receives shows or hides the circle reminder again from the global count.
     */
    private NumberChangedReceiver infoRecv = new NumberChangedReceiver() {
        @Override
        protected void performAction(Intent intent) {
            Utils.logh(TAG, "refresh GroupMemberFragment Number >>>>>>");
            refreshTeamNum();
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach, so each attach is paired with one detach.
        getActivity().registerReceiver(infoRecv, infoRecv.getIntentFilter());
        Utils.logh(TAG, "onAttach:infoRecv registered");
    }
    
    protected void refreshTeamNum() {
        // Changes only visibility; the avatar itself is set only by refreshColleagueCircle.
        if (MainApp.getInstance().getGlobalData().mesInfoCount.getCircleNum() > 0) {
            Utils.setVisible(colleagueCircleAvatar, colleagueCircleHint);
        } else {
            Utils.setGone(colleagueCircleAvatar, colleagueCircleHint);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Utils.logh(TAG, "onDetach:infoRecv unregistered.");
        getActivity().unregisterReceiver(infoRecv);
        
        // Running loaders are stopped and cleared so their callbacks cannot touch this fragment
        // after detach, and a new attach can start fresh loads.
        if (rankListLoader != null && rankListLoader.isRunning()) {
            rankListLoader.stopTask(true);
            rankListLoader = null;
        }
        if (circleRemindLoader != null && circleRemindLoader.isRunning()) {
            circleRemindLoader.stopTask(true);
            circleRemindLoader = null;
        }
    }
    
    private UnSlideViewPager rankViewPager;
    private RankPagerAdapter rankAdapter;
    private LinearLayout viewPagerContainer;
    private TextView rankName;
    private ImageView leftRank, rightRank;
    private RelativeLayout rankAll;
    
    /**
     * The number of pictures in one visible strip. It is also the offscreen page limit and the
     * stopping distance for the right arrow.
     */
    private static final int PIC_PAGE_COUNT = 3;
    
    private void showRank(String rankTitle, List<RankData> list) {
        Utils.setVisible(rankName, rankAll);
        rankName.setText(rankTitle);
        
        DisplayMetrics outMetrics = MainApp.getInstance().getGlobalData().getMetrics(getActivity());
        // Example: width 1080 and back_go_img 40 give vpWidth 1000; with a 10 px gap, picSize is
        // (1000 - 20) / 3 = 326.
        int vpWidth = outMetrics.widthPixels
                - getResources().getDimensionPixelSize(R.dimen.back_go_img) * 2;
        int picSize = (vpWidth - getResources().getDimensionPixelSize(R.dimen.border_list_item_ver) * 2)
                / PIC_PAGE_COUNT;
        
        // The pager is one picture wide, and its height is gap + picture + border_space + one line
        // of text_size_ml.
        rankViewPager.setLayoutParams(new LinearLayout.LayoutParams(picSize,
                getResources().getDimensionPixelSize(R.dimen.border_list_item_ver) + picSize
                        + getResources().getDimensionPixelSize(R.dimen.border_space)
                        + getResources().getDimensionPixelSize(R.dimen.text_size_ml)));
        
        // Keeps three pages loaded on each side of the current page.
        rankViewPager.setOffscreenPageLimit(PIC_PAGE_COUNT);
        // The margin equals the gap taken twice in picSize, so three pictures and two gaps fit
        // inside vpWidth: 3 * 326 + 2 * 10 = 998.
        rankViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.border_list_item_ver));
        // Touches anywhere on the container are passed to the narrow pager, so swipes beside it
        // move it too.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rankViewPager.dispatchTouchEvent(event);
            }
        });
        rankViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Uses the child FragmentManager because the rank pages are fragments nested inside this
        // one.
        rankAdapter = new RankPagerAdapter(getChildFragmentManager(), list, picSize);
        rankViewPager.setAdapter(rankAdapter);
        
        refreshArrowStatus();
    }
    
    private void retrieveWidgets(View parent) {
        // All of these ids go to this fragment's onClick.
        setOnClickListenerWrap(this, parent, new int[] { R.id.member_group_colleague_circle,
                R.id.member_group_all,
                R.id.member_group_attention,
                R.id.member_group_active,
                R.id.member_group_most_send,
                R.id.member_group_encourage,
                R.id.member_group_new,
                R.id.rank_left,
                R.id.rank_right });
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rank_left:
            if (!reachLeft()) {
                rankViewPager.setCurrentItem(rankViewPager.getCurrentItem() - 1, true);
            }
            break;
        case R.id.rank_right:
            if (!reachRight()) {
                rankViewPager.setCurrentItem(rankViewPager.getCurrentItem() + 1, true);
            }
            break;
        case R.id.member_group_colleague_circle:
            // Hides the reminder and zeroes the global count before the broadcast and before the
            // circle screen opens.
            refreshColleagueCircle(null);//发送更新消息
            Intent intent = new Intent("tuanduibao.action.receiver.HP_NUM_REFRESH_DIRECTLY_RECEIVER");
            getActivity().sendBroadcast(intent);
            ColleagueCircleActivity.startColleagueCircleActivity(getActivity());
            break;
        case R.id.member_group_all:
            MobclickAgentUtils.onEventClick2MemberAll(getActivity());
            startActivityWrap(AllMemberActivity.class);
            break;
        case R.id.member_group_attention:
            MobclickAgentUtils.onEventClick2MemberAttention(getActivity());
            startActivityWrap(MyAttentionActivity.class);
            break;
        case R.id.member_group_active:
            MobclickAgentUtils.onEventClick2MemberReceiveMost(getActivity());
            startActivityWrap(MostRecvMemberActivity.class);
            break;
        case R.id.member_group_most_send:
            MobclickAgentUtils.onEventClick2MemberSendMost(getActivity());
            startActivityWrap(MostSendMemberActivity.class);
            break;
        case R.id.member_group_encourage:
            MobclickAgentUtils.onEventClick2MemberNeedMost(getActivity());
            startActivityWrap(MostNeedMemberActivity.class);
            break;
        case R.id.member_group_new:
            MobclickAgentUtils.onEventClick2MemberNew(getActivity());
            startActivityWrap(NewMemberActivity.class);
            break;
        default:
            break;
        }
    }
    
    private boolean reachLeft() {
        Utils.logh(TAG, "pager getChildCount: " + rankViewPager.getChildCount() +
                " getCurrentItem: " + rankViewPager.getCurrentItem() );
        // The left end is page 0.
        return rankViewPager.getCurrentItem() <= 0;
    }
    
    private boolean reachRight() {
        Utils.logh(TAG, "pager getChildCount: " + rankViewPager.getChildCount() +
                " getCurrentItem: " + rankViewPager.getCurrentItem() +
                " rankAdapter: " + (rankAdapter.getCount() - 1) );
        // True when fewer than PIC_PAGE_COUNT items lie to the right. Example: 10 ranks, page 6
        // gives 9 - 6 = 3, so it can move; page 7 gives 2, so it stops with items 7 to 9 in view.
        // With 3 or fewer ranks it is true from page 0.
        return (rankAdapter.getCount() - 1) - rankViewPager.getCurrentItem() < PIC_PAGE_COUNT;
    }
    
    /**
     * Switches each arrow between its normal and disabled icon; onClick makes the same reach
     * checks, so it never pages past either end.
     */
    private void refreshArrowStatus() {
        if (reachLeft()) {
            Utils.logh(TAG, "leftRank.setEnabled(false)");
            leftRank.setImageResource(R.drawable.icon_scroll_left_disable);
        } else {
            Utils.logh(TAG, "leftRank.setEnabled(true)");
            leftRank.setImageResource(R.drawable.icon_scroll_left);
        }
        if (reachRight()) {
            Utils.logh(TAG, "rightRank.setEnabled(false)");
            rightRank.setImageResource(R.drawable.icon_scroll_right_disable);
        } else {
            Utils.logh(TAG, "rightRank.setEnabled(true)");
            rightRank.setImageResource(R.drawable.icon_scroll_right);
        }
    }
    
    private void startActivityWrap(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }
    
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            Utils.logh(TAG, "onPageSelected " + position);
            refreshArrowStatus();
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Redraws the container on every scroll step so the area around the moving pager is
            // repainted.
            if (viewPagerContainer != null)
                viewPagerContainer.invalidate();
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
    
    /**
     * Makes one RankDetailFragment per entry in the stored list; the count follows that list's
     * size.
     */
    private class RankPagerAdapter extends ParentFragmentPagerAdapter {
        private List<RankData> rankList;
        private int picSize;
        
        public RankPagerAdapter(FragmentManager fm, List<RankData> rankList, int picSize) {
            super(fm);
            this.rankList = rankList;
            this.picSize = picSize;
            Utils.logh(TAG, "rankList: " + rankList.size());
        }
        
        @Override
        public Fragment getNewFragmentInstance(int position) {
            // Each page gets its rank entry and the shared picture size worked out in showRank.
            return RankDetailFragment.newInstance(rankList.get(position), picSize);
        }
        
        @Override
        public int getCount() {
            return rankList.size();
        }
    }
    
    private TextView colleagueCircleHint, redHintEncourageNum;
    private ImageView colleagueCircleAvatar;
}
