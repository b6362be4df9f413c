package com.qualatec.android.xdoolii.ui.parent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.network.ApiClient;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.customer.CustomerDetailActivity;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.utils.FaceParser;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Base activity: entry and exit animation chosen by getAnimType, analytics on resume and pause,
 * clickable name spans, soft input helpers and the face pager.
 */
public abstract class ParentActivity extends FragmentActivity implements
		FacePagerAdapter.OnFaceItemClickListener {

	/** Clicking on the text that has a span can link to the identities of this customer detail interface callback.*/
	public interface TextViewLinkMovementClickListener {
		public void onLinkMovementClick();
	}

	/** Quit the animation type.*/
	public enum AnimType {
		/** System The default parameter.*/
		ANIM_TYPE_SYSTEM, 
		
		/**Start from the right into the page, exit from the left.*/
		ANIM_TYPE_RIGHT_IN, 
		
		/** From the next level from the bottom of the page, exit from the bottom.*/
		ANIM_TYPE_UP_IN, 
		
		/** From the right, shrink to be able to quit, magnify appears on the right.*/
		ANIM_TYPE_SCALE_RIGHT_TOP;
	}

	/** Builds a span of comma-separated clickable names, each linking to the detail page of its user id. */
	public SpannableStringBuilder buildPraiseLinkSpan(String praiseNames,
			String praiseIds, int praiseNum) {
		// Ignore id 0 means every name with a nonzero id navigates.
		return buildPraiseLinkSpan(praiseNames, praiseIds, praiseNum, 0); // 不忽略任何ID
	}

	/** Builds a span of comma-separated clickable names, each linking to the detail page of its user id. */
	protected SpannableStringBuilder buildPraiseLinkSpan(String praiseNames,
			String praiseIds, int praiseNum, int ignoreId) {
		// Names and ids pair by index: "Tom,Ann" with "12,34" gives "Tom,Ann", where Tom opens 12
		// and Ann opens 34. Each id must parse as an int, or parseInt throws
		// NumberFormatException.
		String[] praiseNameArray = praiseNames.split(",");
		String[] praiseIdArray = praiseIds.split(",");
		// The length check only runs with LOG_H. Otherwise extra names or ids are ignored.
		// praiseNum is used only in this message.
		if (Utils.LOG_H && praiseNameArray.length != praiseIdArray.length) {
			throw new InvalidParameterException("INVALID praise parameter, name num: " + praiseNameArray.length 
					+ " id num: " + praiseIdArray.length + " praiseNum: " + praiseNum);
		}
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		if ((praiseNameArray == null) || (praiseNameArray.length <= 0)
				|| (praiseIdArray == null) || (praiseIdArray.length <= 0)
				|| praiseNames.length() == 0 || praiseIds.length() == 0) {
			return spannableStringBuilder;
		}
		int count = Math.min(praiseNameArray.length, praiseIdArray.length);
		for (int i = 0; i < count; i++) {
			int praiseId = Integer.parseInt(praiseIdArray[i]);
			String praiseName = praiseNameArray[i];
			spannableStringBuilder.append(getClickableCustomer(praiseId, praiseName, ignoreId));
			// A comma goes between names, never after the last one.
			if (i < count - 1) {
				spannableStringBuilder.append(",");
			}
		}
		return spannableStringBuilder;
	}

	/** You can call this method to get the Span setting, add click events and calls.    */
	protected SpannableString getClickableCustomer(int customerId, String customerName) {
		return getClickableCustomer(customerId, customerName, null, 0);
	}

	/** You can call this method to get the Span setting, add click events and calls.    */
	protected SpannableString getClickableCustomer(final int customerId, final String customerName,
			int ... ignoreIds) {
		return getClickableCustomer(customerId, customerName, null, ignoreIds);
	}

	/** You can call this method to get the Span setting, add click events and calls.    */
	public SpannableString getClickableCustomer(final int customerId, final String customerName ,
		final TextViewLinkMovementClickListener listener) {
		return getClickableCustomer(customerId, customerName, listener, 0);
	}

	/** You can call this method to get the Span setting, add click events and calls.    */
	public SpannableString getClickableCustomer(final int customerId,
			final String customerName, final TextViewLinkMovementClickListener listener, 
			final int ... ignoreIds) {
		// The whole name is the clickable range, drawn in color_hl_content.
		return SpanAttr.setSpan(customerName, new SpanAttr(0, customerName.length(),
				getResources().getColor(R.color.color_hl_content),
				new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// The listener fires before the ignore check, so it runs even for ignored
						// ids.
						if(listener != null) {
							listener.onLinkMovementClick();
						}
						
						// The shorter overloads pass {0}, so a customer id of 0 never opens the
						// detail page.
						for(int ignoreId : ignoreIds) {
							if(ignoreId == customerId) return; // 忽略id, 点击不跳转
						}
						startCustomerDetailActivity(customerId);
					}
				}));
	}

	/** Open the customer detail Activity.  */
	public void startCustomerDetailActivity(int customerId) {
		CustomerDetailActivity.startCustomerDetail(this, customerId);;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The entry transition is set here; each case pairs with the matching finish animation
		// below.
		switch (getAnimType()) {
			case ANIM_TYPE_RIGHT_IN:
				overridePendingTransition(R.anim.ac_slide_right_in,
						R.anim.ac_slide_left_out);
				break;
			case ANIM_TYPE_UP_IN:
				// 0 means the outgoing activity gets no animation.
				overridePendingTransition(R.anim.ac_slide_up_in, 0);
				break;
			case ANIM_TYPE_SCALE_RIGHT_TOP:
				overridePendingTransition(R.anim.ac_scale_magnify_right_top, 0);
				break;
			case ANIM_TYPE_SYSTEM:
			default:
				break;
		}
    }
    
    /** Initialize all view */
    protected void initViews() {
    }
    
    /** Update the views' information. */
    protected void updateViewsInfo() {
    }
    
    /**
	 * Check run before a network request; always passes here.
	 * @return
	 */
	protected boolean requestPreCheck() {
		return true;
	}

	/**
	 * Checks whether the given id is invalid (0); if so, shows a hint and finishes this Activity.
	 * @return
	 */
	protected boolean isInvalideId(int id) {
		// 0 counts as a missing id. With LOG_H, a non-cancelable dialog finishes on OK; otherwise
		// a toast shows and the activity finishes at once. True tells the caller to stop.
		if(id == 0) {
			if(Utils.LOG_H) {
				// Show dialog.
				new AlertDialog.Builder(this)
						.setMessage(R.string.str_debug_exception_id_hint)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finishWithAnimRightOut();
							}
						}).setCancelable(false).show();
			} else {
				toastShort(R.string.str_toast_exception_id_hint);
				finishWithAnimRightOut();
			}
			return true;
		}
		return false;
	}
	
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same exit animation as onBackButtonClick; ANIM_TYPE_SYSTEM falls through
		// to the default back handling.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			switch (getAnimType()) {
				case ANIM_TYPE_RIGHT_IN:
					finishWithAnimRightOut();
					return true;
				case ANIM_TYPE_UP_IN:
					finishWithAnimDownOut();
					return true;
				case ANIM_TYPE_SCALE_RIGHT_TOP:
					finishWithAnimScaleRightTop();
					return true;
				case ANIM_TYPE_SYSTEM:
				default:
					break;
			}
		}
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void finishWithAnimRightOut() {
		// overridePendingTransition must come right after finish() to replace the exit transition.
		finish();
		overridePendingTransition(R.anim.ac_slide_left_in, R.anim.ac_slide_right_out);
	}
    
    private void finishWithAnimDownOut() {
    	finish();
    	overridePendingTransition(0, R.anim.ac_slide_down_out);
    }
    
    private void finishWithAnimScaleRightTop() {
    	finish();
    	overridePendingTransition(0, R.anim.ac_scale_shrink_right_top);
    }

    /**
	 * Finish myself with animation.
	 * @param v
	 */
	public void onBackButtonClick(View v) {
		switch (getAnimType()) {
			case ANIM_TYPE_RIGHT_IN:
				finishWithAnimRightOut();
				break;
			case ANIM_TYPE_UP_IN:
				finishWithAnimDownOut();
				break;
			case ANIM_TYPE_SCALE_RIGHT_TOP:
				finishWithAnimScaleRightTop();
				break;
			case ANIM_TYPE_SYSTEM:
			default:
				finish();
				break;
		}
	}

    /** Show the end of animation. */
	public void finishWithAnim() {
		// Same behavior as onBackButtonClick, for callers that have no view.
		switch (getAnimType()) {
			case ANIM_TYPE_RIGHT_IN:
				finishWithAnimRightOut();
				break;
			case ANIM_TYPE_UP_IN:
				finishWithAnimDownOut();
				break;
			case ANIM_TYPE_SCALE_RIGHT_TOP:
				finishWithAnimScaleRightTop();
				break;
			case ANIM_TYPE_SYSTEM:
			default:
				finish();
				break;
		}
	}

	/**
	 * Get the start and close the animation operation.
	 * @return
	 */
	public AnimType getAnimType() {
		// Subclasses override this to change both the entry and exit animation; the default slides
		// in from the right.
		return AnimType.ANIM_TYPE_RIGHT_IN;
	}
	
	/**
	 * Show toast.
	 */
	protected void toastShort(int msgId) {
		toastShort(getString(msgId));
	}

	/**
	 * Show toast.
	 */
	public void toastShort(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Whether you need to hide the input method.
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	protected boolean isShouldHideInput(View v, MotionEvent event) {
		// True only for an EditText touched outside its bounds. The edges count as outside, since
		// the comparisons are strict. The EditText's window position is compared with the event
		// X/Y, so the event must use window coordinates.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}


	/** Is it click on the input box area? */
	protected boolean isClickOnInput(View v, MotionEvent event) {
		// For any view that is not an EditText, both this and isShouldHideInput return false.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hidden input method.
	 * 
	 * @param token
	 */
	protected void hideSoftInput(IBinder token) {
		// A null token is ignored. HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with
		// SHOW_FORCED.
		if (token != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/** Adds the request to the queue when the network is connected. */
	public <T> void executeRequest(final Request<T> request) {
		// When offline, the request is dropped with a toast, not queued for later.
		if (!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
		} else {
			ApiClient.getInstance().addRequest(ParentActivity.this, request);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent needs onResume paired with onPause to count the page session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Empty by default; activities that show the face pager override these.
	 */
	@Override
	public void onFaceItemClick(String text) {

	}

	@Override
	public void onDeleteItemClick() {

	}

	/** 以封装成接口的形式去设置OnClickListener */
	protected void setOnClickListenerWrap(View.OnClickListener l, int... viewIds) {
		for(int viewId : viewIds) {
			// Every id must exist in this activity's layout, or this throws NullPointerException.
			findViewById(viewId).setOnClickListener(l);
		}
	}
	
	/** 以封装成接口的形式去设置OnClickListener */
	protected void setOnClickListenerWrap(View.OnClickListener l, View ...views) {
		for(View view : views) {
			view.setOnClickListener(l);
		}
	}

	protected void initFaceLayoutViews(ViewPager pager, final LinearLayout faceIndexContainer) {
		ArrayList<String> faceTextList = FaceParser.getInstance(this).getFacesTextList();
		FacePagerAdapter faceAdapter = new FacePagerAdapter(this, FaceParser.getInstance(this).getFacesDrawableList(), faceTextList,
				ParentActivity.this);
		
		// onPageSelected indexes container children 0 to totalPage-1, so the container must hold
		// only the dots added below. Calling this twice appends a second set.
		final int totalPage = faceAdapter.getCount();
		
		pager.setAdapter(faceAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				for(int i = 0; i < totalPage; i++) {
					faceIndexContainer.getChildAt(i).setSelected(i == position);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		if(totalPage > 1) {
			ImageView focus;
			Utils.setVisible(faceIndexContainer);
			for(int i = 0; i < totalPage; i++) {
				focus = new ImageView(this);
				focus.setImageResource(R.drawable.shelf_circle_selector);
				// Padding is in pixels, not dp.
				focus.setPadding(4, 4, 4, 4);
				faceIndexContainer.addView(focus);
				// The first dot starts selected to match the pager's initial page 0.
				focus.setSelected(i == 0);
			}
		} else {
			Utils.setInvisible(faceIndexContainer);
		}
	}

}
