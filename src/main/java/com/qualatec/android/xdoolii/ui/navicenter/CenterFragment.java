/*
 * Personal-center screen showing the user's avatar, name, department, unread-count badges and a
 * service star rating. A NumberChangedReceiver, registered on attach and removed on detach,
 * refreshes the badges whenever counts change. The view is inflated once and reused, and clicks
 * open the matching screens. After the activity is created it loads the avatar, refreshes the
 * badges and shows the service time. Star level and entry days are fetched at most once per day: a
 * yyMMdd date in SharedPref is compared with today, and a successful request updates the global
 * user data and redraws the rating.
 */
package com.qualatec.android.xdoolii.ui.navicenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualatec.android.widget.RoundedImageView;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.data.image.ImageDataPersonSmall;
import com.qualatec.android.xdoolii.receiver.NumberChangedReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.OperatorInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetOperatorInfoById;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.customer.CustomerTransInfoActivity;
import com.qualatec.android.xdoolii.ui.customer.ImagePagerAvatarActivity;
import com.qualatec.android.xdoolii.ui.navicenter.announce.AnnounceActivity;
import com.qualatec.android.xdoolii.ui.navicenter.colleaguecircle.MyColleagueCircleActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.DistributeActivity;
import com.qualatec.android.xdoolii.ui.navicenter.editprofile.MyProfileActivity;
import com.qualatec.android.xdoolii.ui.navicenter.setting.MessageConfigActivity;
import com.qualatec.android.xdoolii.ui.navicenter.sms.SmsConversationActivity;
import com.qualatec.android.xdoolii.ui.navicenter.statistics.ReceiveStatisticsActivity;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.SuperviseActivity;
import com.qualatec.android.xdoolii.ui.parent.BaseFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.RateAnimUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CenterFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "CenterFragment";
	private RoundedImageView avatarIv;
	private TextView barText;
	private RatingBar bar;
	TextView manageDot;
	private TextView announceDot,taskDot,smsDot;
	/**
	 * Calls refreshDots whenever a broadcast matching the receiver's own filter arrives, which can
	 * happen while this fragment is attached.
	 */
	private NumberChangedReceiver inforecv = new NumberChangedReceiver() {

		@Override
		protected void performAction(Intent intent) {
			Utils.logh(TAG, " NewInformationReceiver performAction");
			refreshDots();
		}
	};
	/**
	 * At most one request is in flight: it is replaced only when null or finished, set to null
	 * when it completes, and cancelled in onDetach.
	 */
	private RequestTask getOperInfoRequestTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered in onAttach and unregistered in onDetach, so the receiver is active exactly
		// while the fragment is attached, even when it has no view yet.
		getActivity().registerReceiver(inforecv, inforecv.getIntentFilter());
		Utils.logh(TAG, "onAttach:recv registered");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.logh(TAG, "onDetach:recv unregistered.");
		getActivity().unregisterReceiver(inforecv);
		if (getOperInfoRequestTask != null) {
			getOperInfoRequestTask.cacelTask();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.logh(TAG, " --- onCreateView");
		// rootView is only built when null, so inflation, click wiring and the visibility choices
		// below happen once; a later change to the manager role or to the push-event-task pref is
		// not reflected while that view is reused.
		if (null == rootView) {
			GlobalData gd = MainApp.getInstance().getGlobalData();

			rootView = inflater.inflate(R.layout.frg_personal_center, container, false);

			avatarIv = (RoundedImageView) rootView.findViewById(R.id.pcenter_avatar);
			TextView nameTv = (TextView) rootView.findViewById(R.id.pcenter_name);
			nameTv.setText(gd.getUserData().getNM());
			TextView departTv = (TextView) rootView.findViewById(R.id.pcenter_depart);
			departTv.setText(gd.getUserData().getDNAME());

			manageDot = (TextView) rootView.findViewById(R.id.pcenter_distri_reddot);
			announceDot = (TextView) rootView.findViewById(R.id.pcenter_announce_reddot);
			taskDot=(TextView) rootView.findViewById(R.id.pcenter_supervise_reddot);
			smsDot=(TextView) rootView.findViewById(R.id.pcenter_sms_reddot);
			bar=(RatingBar) rootView.findViewById(R.id.pcenter_service_time_bar);
			barText=(TextView) rootView.findViewById(R.id.pcenter_service_time);
			// These ids are the views that onClick handles.
			setOnClickListenerWrap(this, rootView, new int[]{
				R.id.pcenter_avatar,R.id.pcenter_profile_linear,R.id.pcenter_supervise,R.id.pcenter_distribute,R.id.pcenter_colleague_circle,
				R.id.pcenter_sms,R.id.pcenter_announcement,
				R.id.pcenter_recvstat,R.id.pcenter_setting,R.id.my_send_receive	
			});
			// The distribute entry is shown only to department managers.
			if(Utils.isDepartmentManager()){
				Utils.setVisible(rootView.findViewById(R.id.pcenter_distribute));
			}else{
				Utils.setGone(rootView.findViewById(R.id.pcenter_distribute));
			}
			// The same pref is checked in refreshDots, so the task badge is updated only when the
			// supervise entry is shown.
			if(SharedPref.getBoolean("prefs_key_push_event_task", getActivity())){
				Utils.setVisible(rootView.findViewById(R.id.pcenter_supervise),rootView.findViewById(R.id.pcenter_divider_sup_dis));
			}else{
				Utils.setGone(rootView.findViewById(R.id.pcenter_supervise),rootView.findViewById(R.id.pcenter_divider_sup_dis));
			}
			

		}
		return rootView;
	}

	/**
	 * Reads the message counts from the global data and passes each one to refreshDot; the sms and
	 * announcement badges are always updated.
	 */
	private void refreshDots() {

		GlobalData data = MainApp.getInstance().getGlobalData();
		if (null != data) {
			if(SharedPref.getBoolean("prefs_key_push_event_task", getActivity())){
				refreshDot(taskDot, data.mesInfoCount.getEventTaskChangeNum());
			}
			refreshDot(smsDot, data.mesInfoCount.getSmsNum());
			refreshDot(announceDot, data.mesInfoCount.getAnnouncementNum());
		}
	}

	/**
	 * The receiver can fire after attach but before the views exist, so a null badge view is
	 * skipped. A count above zero shows its text, and zero or below makes the badge invisible
	 * while it keeps its layout space.
	 */
	private void refreshDot(TextView view, int num) {
		if (null == view) {
			return;
		}
		if (num > 0) {
			view.setText(Utils.getNoteNumString(num));
			Utils.setVisible(view);
		} else {
			Utils.setInvisible(view);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadAvatar();
		refreshDots();
		getServiceTime();
	}
	private void loadAvatar(){
		GlobalData gd = MainApp.getInstance().getGlobalData();
		Utils.logh(TAG, "image name : " + gd.getUserData().getIMG());
		// With no image name the avatar view keeps its layout default.
		if(null!=gd.getUserData().getIMG()){
			ImageDataPersonSmall imageDataPersonSmall = new ImageDataPersonSmall(getActivity(),
					gd.getUserData().getID(), gd.getUserData().getIMG());
			// A cached or local image is shown at once; otherwise getImageContainer is given the
			// view with default_personnel as its fallback resource.
			Drawable drawable = imageDataPersonSmall.getImageCacheOrLocal();
			if (null == drawable) {
				imageDataPersonSmall.getImageContainer(avatarIv, null, R.drawable.default_personnel, 0);
			} else {
				avatarIv.setImageDrawable(drawable);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pcenter_profile_linear:
			MyProfileActivity.startMyProfile(this);
			break;
		case R.id.pcenter_avatar:
			GlobalData gd = MainApp.getInstance().getGlobalData();
			// The user id is passed as a String, and the viewer parses it back to an int when it
			// creates its page.
			ImagePagerAvatarActivity.startImagePagerCustomer(getActivity(), 0, gd.getUserData().getIMG(),String.valueOf(gd.getUserData().getID()),
					gd.getUserData().getNM());
			break;
		case R.id.pcenter_distribute:
			DistributeActivity.startDistribute(getActivity());
			break;
		case R.id.pcenter_supervise:
			SuperviseActivity.startSuperviseActivity(getActivity());
			break;
		case R.id.pcenter_colleague_circle:
			MyColleagueCircleActivity.startMyColleagueCircleActivity(getActivity());
			break;
		case R.id.pcenter_sms:
			SmsConversationActivity.startSmsConversation(getActivity());
			break;
		case R.id.pcenter_announcement:
			AnnounceActivity.startAnnouce(getActivity());
			break;
		case R.id.pcenter_recvstat:
			ReceiveStatisticsActivity.startReceiveStatistics(
					getActivity(),  
					MainApp.getInstance().getGlobalData().getUserData().getID());
			break;
		case R.id.my_send_receive:
			CustomerTransInfoActivity.startCustomerTransInfo(
					getActivity(),
					MainApp.getInstance().getGlobalData().getUserData().getID());
			break;
		case R.id.pcenter_setting:
			MessageConfigActivity.startMessageConfig(getActivity(), MainApp.getInstance().getGlobalData().getUserData().getID());
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(TAG, " ::: requestCode: " + requestCode+" resultCode: "+resultCode);
		
		switch (requestCode) {
		// Only the avatar-update result is handled, and the avatar is reloaded only on RESULT_OK.
		case Const.REQUST_CODE_UPDATE_AVATAR:
			if(Activity.RESULT_OK==resultCode){
				loadAvatar();
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void getServiceTime(){
		String saveDateString=SharedPref.getDate(getActivity());
		Utils.logh(TAG, "saveDateString: "+saveDateString);
		// No saved date means the service info was never fetched, so it is requested now.
		if(TextUtils.isEmpty(saveDateString)){//没有保存过日期,直接请求
			requestServiceDate(new Date());
		}else{
			try {
				Date currentDate=new Date();
				SimpleDateFormat format=new SimpleDateFormat("yyMMdd", Locale.CHINA);
				// Formatting and parsing back with yyMMdd drops the time of day, so the check
				// below compares whole days: a saved date of today or later shows the stored
				// values, and an earlier one triggers a request.
				currentDate=format.parse(format.format(currentDate));
				//保存的日期早于今天时重新请求,否则直接显示
				Date saveDate=format.parse(saveDateString);
				if(saveDate.before(currentDate)){
					requestServiceDate(currentDate);
					Utils.logh(TAG, "saveDate.before(currentDate) ");
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Utils.logh(TAG, "setServiceDate  directly !");
			setServiceDate();
		}
	}
	private void requestServiceDate(final Date currentDate){
		// A new request starts only when none exists or the previous one is finished, so repeated
		// calls do not stack requests.
		if(null==getOperInfoRequestTask||getOperInfoRequestTask.isTaskFinished(TAG)){
			getOperInfoRequestTask = new RequestTask(new GetOperatorInfoById(getActivity(),
					MainApp.getInstance().getGlobalData().getUserData().getID()));
			getOperInfoRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
	
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// The date is saved only when result is 1, so after a failed request the next
					// call tries again. Star level and entry days are copied into the global user
					// data before the redraw.
					if (1 == result) {
						SharedPref.saveDate(getActivity(), new SimpleDateFormat("yyMMdd",Locale.CHINA).format(currentDate));
						OperatorInfoData data=((GetOperatorInfoById)request).getOperatorInfoData();
						MainApp.getInstance().getGlobalData().getUserData().setStarLevel(data.getStarLevel());
						MainApp.getInstance().getGlobalData().getUserData().setEntryDays(data.getEntryDays());
						setServiceDate();
					}
					// Cleared whatever the result, so the next getServiceTime call can start a new
					// request.
					getOperInfoRequestTask=null;
				}
			}).execute();
		}
	}
	
	public void setServiceDate(){
		GlobalData gd=MainApp.getInstance().getGlobalData();
		if(!TextUtils.isEmpty(gd.getUserData().getStarLevel())){
			RateAnimUtils rateAnimUtils=new RateAnimUtils();  
			// The star level string is parsed with Float.valueOf, so a non-numeric value throws
			// NumberFormatException; the animation is bounded by the bar's star count.
			rateAnimUtils.startRateBarAnim(bar,Float.valueOf(gd.getUserData().getStarLevel()), bar.getNumStars());
		}else{
			bar.setRating(0);
		}
		if(!TextUtils.isEmpty(gd.getUserData().getEntryDays())){
			// Builds the label in gray followed by the entry-days value in blue, each span
			// covering its whole string.
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(SpanAttr.setSpan(getString(R.string.str_customer_service), new SpanAttr(0, getString(R.string.str_customer_service).length(), getResources().getColor(R.color.color_txt_detail_gray))));
			ssb.append(SpanAttr.setSpan(gd.getUserData().getEntryDays(), new SpanAttr(0, gd.getUserData().getEntryDays().length(), getResources().getColor(R.color.color_blue))));
			barText.setText(ssb);
		}else{
			barText.setText(SpanAttr.setSpan(getString(R.string.str_customer_no_set_start_work_time), new SpanAttr(0, getString(R.string.str_customer_no_set_start_work_time).length(), getResources().getColor(R.color.color_txt_detail_gray))));
		}
	}

}
