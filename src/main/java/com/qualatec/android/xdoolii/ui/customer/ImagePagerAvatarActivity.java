/*
 * Shows one image full screen in a swipe pager, with a title bar and a back button. The static
 * starter packs the URL, a position and the customer id and name into the intent. onCreate sets
 * the title from the name, and setData wraps the URL in a one-item list for the inner adapter,
 * which creates an ImageDetailFragment for each page. The back key and the top-bar back button
 * both close the screen with a slide the reverse of the opening one.
 */
package com.qualatec.android.xdoolii.ui.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.qualatec.android.thirdlib.photoview.HackyViewPager;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentFragmentPagerAdapter;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ImagePagerAvatarActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "ImagePagerActivity";
	private static final String CUSTOMER_NAME="customer_name";
	private static final String CUSTOMER_ID="customer_id";
	
	private static final String EXTRA_IMAGE_URL="image_url";
	private static final String EXTRA_IMAGE_INDEX="image_index";
    private HackyViewPager mPager;
    

	/**
	 * Takes an Activity rather than a Context because overridePendingTransition is only on
	 * Activity, and it must run right after startActivity to replace the default opening
	 * transition.
	 */
	public static void startImagePagerCustomer(Activity context, int position,String url,String customerId,String customerName){
		Intent i=new Intent(context,ImagePagerAvatarActivity.class);
		i.putExtra(EXTRA_IMAGE_URL, url);
		i.putExtra(EXTRA_IMAGE_INDEX, position);
		i.putExtra(CUSTOMER_ID, customerId);
		i.putExtra(CUSTOMER_NAME, customerName);
		
		context.startActivity(i);
		context.overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out);
	}
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        Utils.logh(TAG, "onCreate -----customer name: "+getIntent().getStringExtra(CUSTOMER_NAME));
        ((TextView)findViewById(R.id.customer_avatar_detail_title)).setText(getIntent().getStringExtra(CUSTOMER_NAME));
        findViewById(R.id.customer_avatar_detail_topbar_back).setOnClickListener(this);
        mPager = (HackyViewPager) findViewById(R.id.pager);
        setData(getIntent());
    }

	/**
	 * The pager always gets exactly one page: the single URL from the intent. The customer id
	 * stays a String here and is turned into an int only when the adapter creates the page
	 * fragment.
	 */
	private void setData(Intent intent) {
		String url=intent.getStringExtra(EXTRA_IMAGE_URL);
		String customerId=intent.getStringExtra(CUSTOMER_ID);
		ArrayList<String> avatarList=new ArrayList<String>();
		avatarList.add(url);
		
		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(),customerId ,avatarList));

	}
	
    /**
     * Back is consumed so that the screen closes through finishWithAnim with its custom slide
     * instead of the default exit, and every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean flag;
       if(KeyEvent.KEYCODE_BACK == keyCode){
    	  finishWithAnim();
    	  flag=true;
       }else{
    	   flag=super.onKeyDown(keyCode, event);
       }
       return flag;
    }
    
    /**
     * overridePendingTransition comes after finish so that it replaces the closing transition,
     * sliding back the way the screen came in.
     */
    private void finishWithAnim(){
		finish();
		overridePendingTransition(R.anim.ac_slide_left_in, R.anim.ac_slide_right_out);
	}
    
    /**
     * Holds the image list and customer id given by setData; getCount is the list size, which is 1
     * for the list built there.
     */
    private class ImagePagerAdapter extends ParentFragmentPagerAdapter{
    	private ArrayList<String> avatarList;
    	private String customerId;
    	public ImagePagerAdapter(FragmentManager fm,String customerId,ArrayList<String> avatarList) {
			super(fm);
			this.customerId=customerId;
			this.avatarList=avatarList;
			
		}

		@Override
		public int getCount() {
			return avatarList.size();
		}

		@Override
		public Fragment getNewFragmentInstance(int position) {
			// Integer.parseInt runs each time a page is created, so a customer id that is null or
			// not a whole number throws NumberFormatException at that point, not when the screen
			// starts.
			return ImageDetailFragment.newInstance(avatarList.get(position), Integer.parseInt(customerId));
		}
    	
    }

	@Override
	public void onClick(View v) {
		// Only the top-bar back view is registered with this listener in onCreate, so that is the
		// only case handled.
		switch(v.getId()){
		case R.id.customer_avatar_detail_topbar_back:
			finishWithAnim();
			break;
		}
	}

	

}
