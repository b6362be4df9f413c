/*
 * Shows one prize and lets the user exchange currency for it. onCreate reads the prize id from the
 * intent and, unless isInvalideId rejects it, sets up the views and fetches the details with
 * GetPrizeDetailRequest; a failed fetch can be retried through the EmptyViewProxy. On success
 * prizeData is stored and updateViewsInfo fills the image, name, end time, exchange count, summary
 * and cost, highlighting the numbers in red, and shows the user's balance. The exchange button
 * asks for confirmation, checks the balance and sends PrizeExchgSave; on success it deducts the
 * cost from the local balance, broadcasts the change and closes.
 */
package com.qualatec.android.xdoolii.ui.naviprize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataPrize;
import com.qualatec.android.xdoolii.receiver.PrizeCompleteReceiver;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.PrizeExchangeData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetPrizeDetailRequest;
import com.qualatec.android.xdoolii.request.request.PrizeExchgSave;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

public class PrizesDetailActivity extends ParentActivity {
	
	protected static final String TAG = PrizesDetailActivity.class
			.getSimpleName();
	private static final String BUNDLE_KEY_PRIZE_ID = "prize_id";
	

	private int prizeId;
	private TextView prizeSummary;
	private TextView prizeName;
	private TextView prizeOverdueTime;
	
	private TextView prizeTimes;
	private TextView prizeCost;
	private ImageView prizeImage;
	private TextView currencyNumTv;
	
	private PrizeExchangeData prizeData;
	private RequestTask prizeRequestTask;
	private EmptyViewProxy emptyViewProxy;
	
	public static void startPrizesDetail(Activity context, int prizeId) {
		MobclickAgentUtils.onEventClick2PrizeDetail(context);
		Intent intent = new Intent(context, PrizesDetailActivity.class);
		// The id is the only extra, and onCreate reads it back under the same key.
		intent.putExtra(BUNDLE_KEY_PRIZE_ID, prizeId);
		context.startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_prizes_detail);
		
		prizeId = getIntent().getExtras().getInt(BUNDLE_KEY_PRIZE_ID);
		// For an id that isInvalideId rejects, no views are looked up and no request is made.
		if (!isInvalideId(prizeId)) {
			initViews();
			getPraizeDetailAysnc();
		}
	}
	
	
	@Override
	protected void initViews() {
		super.initViews();
		
		emptyViewProxy = new EmptyViewProxy(this);
		emptyViewProxy.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
			
			@Override
			public void onRetryClick() {
				getPraizeDetailAysnc();
			}
		});
		LinearLayout contentView = ((LinearLayout) findViewById(R.id.prizes_detail_layout));
		// The proxy view goes in at index 1 of the content layout and fills the parent both ways
		// (-1 is MATCH_PARENT); the same proxy is handed to the detail RequestTask.
		contentView.addView(emptyViewProxy.getProxyView(), 1, new RelativeLayout.LayoutParams(-1, -1));
		
		prizeImage = (ImageView) findViewById(R.id.prizes_detail_pic);
		prizeName = (TextView) findViewById(R.id.prizes_detail_name);
		prizeOverdueTime = (TextView) findViewById(R.id.prizes_detail_overdue);
		prizeTimes = (TextView) findViewById(R.id.prizes_detail_times);
		prizeSummary = (TextView) findViewById(R.id.prizes_detail_summary);
		prizeCost = (TextView) findViewById(R.id.prizes_detail_prize);
		
		currencyNumTv = (TextView) findViewById(R.id.prizes_detail_currency_num_txt);
		// The balance stays hidden until details arrive and updateViewsInfo shows it.
		Utils.setGone(currencyNumTv);
	}
	
	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();
		
		// Both dimensions use the same pixel size, so the prize image is requested square.
		int size = getResources().getDimensionPixelSize(R.dimen.prize_detail_size); 
		ImageDataPrize imageDataPrize = new ImageDataPrize(this, prizeData.getImageUrl(), size, size);
		Drawable drawable = imageDataPrize.getImageCacheOrLocal();
		// A cached or local drawable is used at once; otherwise getImageContainer is left to fill
		// prizeImage.
		if (drawable == null) {
			imageDataPrize.getImageContainer(prizeImage);
		} else {
			prizeImage.setImageDrawable(drawable);
		}
		
		prizeName.setText(prizeData.getPrizeName());
		prizeOverdueTime.setText(getString(R.string.str_prizes_detail_overdue_time, prizeData.getEnd()));
		
		String str = getString(R.string.str_prizes_detail_times, prizeData.getExchangeQuantity());
		SpannableStringBuilder timesSsb = new SpannableStringBuilder();
		String times = String.valueOf(prizeData.getExchangeQuantity());
		// The count is highlighted by locating its text inside the formatted string: with a count
		// of 12, indexOf finds the first "12" and the red span covers those 2 characters.
		int start = str.indexOf(times);
		timesSsb.append(SpanAttr.setSpan(str, new SpanAttr(start, start+times.length(), getResources().getColor(R.color.color_red))));
		prizeTimes.setText(timesSsb);
		
		prizeSummary.setText(prizeData.getSummary());
		
		SpannableStringBuilder prizeSsb = new SpannableStringBuilder();
		String num = String.valueOf(prizeData.getGooliiBeans());
		str = getString(R.string.str_prizes_detail_prize, num, MainApp.getInstance().getGlobalData().getUserData().getUnit(this), MainApp.getInstance().getGlobalData().getUserData().getCurrency(this));
		// The cost is highlighted the same way; its string also carries the unit and currency from
		// the global user data.
		start = str.indexOf(num);
		prizeSsb.append(SpanAttr.setSpan(str, new SpanAttr(start, start+num.length(), getResources().getColor(R.color.color_red))));
		prizeCost.setText(prizeSsb);
		
		
		Utils.setVisible(currencyNumTv);
		refreshCurrencyNum();
	}
	

	private void getPraizeDetailAysnc() {
		// The task is kept in a field so onDestroy can cancel a fetch still running; the listener
		// clears it once done.
		prizeRequestTask = new RequestTask(new GetPrizeDetailRequest(this, prizeId), emptyViewProxy);
		prizeRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer result,
					ExtendsRequest request) {
				
				// Only a result of 1 counts as success; any other result leaves prizeData
				// unchanged and the retry listener can fetch again.
				if (1 == result) {
					prizeData = ((GetPrizeDetailRequest) request).getPrizeDetail();
	                updateViewsInfo();
                } 
				
                prizeRequestTask = null;
			}
		}).execute();
		
	}
	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (prizeRequestTask != null) {
			prizeRequestTask.cacelTask();
		}
	}
	
	public void onPrizesExchgBtnClick(View view) {
		
		// Does nothing until details have loaded, so the exchange steps can rely on prizeData.
		if (prizeData == null) return;
		new AlertDialog.Builder(PrizesDetailActivity.this)
		.setTitle(R.string.str_prizes_detail_dialog_title).setMessage(getString(R.string.str_prizes_detail_dialog_msg, prizeData.getPrizeName()))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doExchangePrizes();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	private void doExchangePrizes() {
		// requestPreCheck compares cost and balance before any request is sent.
		if (requestPreCheck()) {
			new RequestTask(new PrizeExchgSave(this, prizeData.getId()), this).setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					if (1 == result) {
	                	// The local balance is reduced by the cost instead of being fetched again,
	                	// e.g. 500 held and a cost of 120 leaves 380.
	                	MainApp.getInstance().getGlobalData().getUserData().setBL(MainApp.getInstance().getGlobalData().getUserData().getBL() - prizeData.getGooliiBeans());
	                	PrizeCompleteReceiver.sendNewInfoBroadcast(PrizesDetailActivity.this);
	                	finishWithAnim();
					}
					// The request's message is shown whether or not the exchange succeeded.
					toastShort(request.getRetMsg());
				}
			}).execute();
			
		}
	}
	
	@Override
	protected boolean requestPreCheck() {
		// A cost equal to the balance is allowed and only a larger one is refused; on refusal the
		// shown balance is refreshed and the toast reports the current amount.
		if (prizeData.getGooliiBeans() > MainApp.getInstance().getGlobalData().getUserData().getBL()) {
			refreshCurrencyNum();
			toastShort(getString(R.string.str_sufficient_funds, MainApp.getInstance().getGlobalData().getUserData().getBL()));
			return false;
		} else {
			return true;
		}
	}
	
	private void refreshCurrencyNum() {
		currencyNumTv.setText(String.valueOf(MainApp.getInstance().getGlobalData().getUserData().getBL()));
	}
	
	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_SYSTEM;
	}
}
