/*
 * Shows a web page in an embedded WebView with back, forward and refresh image buttons. onCreate
 * inflates the layout, initViews binds the four views and sends the button clicks to onClick, and
 * updateViewsInfo prepares the spin animation, installs the clients and starts the first load.
 * While a page loads, the WebViewClient spins the refresh icon. When the page finishes, it stops
 * the spin and calls checkGo so the arrow icons match the history. initViews must run before
 * updateViewsInfo, because the latter uses the view fields it fills.
 */
package com.qualatec.android.xdoolii.ui.naviteam.health;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;

public class HealthIndexActivity extends ParentActivity implements
		View.OnClickListener {

	private WebView webView;
	private ImageView left, right, refresh;
	private Animation operatingAnim;

	/**
	 * Static entry point that opens this screen from the given activity, with no extras.
	 */
	public static void startHealthIndexActivity(Activity context) {
		Intent intent = new Intent(context, HealthIndexActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health);
		initViews();
		updateViewsInfo();
	}

	@Override
	protected void initViews() {
		super.initViews();
		webView = (WebView) findViewById(R.id.web);
		left = (ImageView) findViewById(R.id.web_left);
		right = (ImageView) findViewById(R.id.web_right);
		refresh = (ImageView) findViewById(R.id.web_refresh);

		// All three buttons share this activity as their listener, and onClick tells them apart by
		// view id.
		setOnClickListenerWrap(HealthIndexActivity.this, new View[] { left, right, refresh });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_left:
			// Back and forward do nothing when the history has no entry in that direction.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.web_right:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.web_refresh:
			webView.reload();
			break;
		default:
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();
		
		// The animation is loaded before setWebView, so it is already non-null when onPageStarted
		// fires for the first page.
		operatingAnim = AnimationUtils.loadAnimation(HealthIndexActivity.this, R.anim.refresh);
		LinearInterpolator lin = new LinearInterpolator(); // 匀速
		operatingAnim.setInterpolator(lin);
		
		// The clients are installed before loadUrl, so the very first load already gets the
		// animation and the error handling.
		setWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("http://www.baidu.com");
	}

	public void setWebView() {
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			// Every link is loaded into this same WebView and true is returned, so navigation
			// stays here and builds this view's own back and forward history.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);// 正常运行
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load outright, without prompting the user.
				handler.cancel(); // 拒绝无效证书
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A failed load only shows the WebView's error description as a short toast.
				toastShort("Oh no! "+description);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (operatingAnim != null) {
					refresh.startAnimation(operatingAnim);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The arrow icons are refreshed after each finished page, because loads, goBack
				// and goForward all change the history.
				checkGo();
				refresh.clearAnimation();
			}
		});

	}

	public void checkGo() {
		if (webView.canGoBack())
			left.setImageResource(R.drawable.browser_back_true);
		else
			left.setImageResource(R.drawable.browser_back_false);

		if (webView.canGoForward())
			right.setImageResource(R.drawable.browser_go_true);
		else
			right.setImageResource(R.drawable.browser_go_false);

	}

}
