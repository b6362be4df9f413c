package com.handmark.pulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;

/**
 * Stand-in for the pull-to-refresh fork's EmptyViewProxy (not served): one view of its own with
 * a loading part and a message part with a retry button, run by the app's LoadingRetry. It
 * starts loading; displayRetry always shows the retry button and displayLoading() the default
 * text, whatever was shown before.
 */
public class EmptyViewProxy {

    public interface onLrpRetryClickListener extends LoadingRetry.onRetryClickListener {
    }

    private final View proxyView;
    private final LoadingRetry loadingRetry;

    public EmptyViewProxy(Context ctx) {
        proxyView = LayoutInflater.from(ctx).inflate(R.layout.empty_loading_retry, null);
        loadingRetry = new LoadingRetry(activityOf(ctx), proxyView.findViewById(R.id.lr_proxy_loading),
                proxyView.findViewById(R.id.lr_proxy_retry));
        displayLoading();
    }

    private static Activity activityOf(Context ctx) {
        while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return (Activity) ctx;
    }

    public View getProxyView() {
        return proxyView;
    }

    public void displayLoading() {
        loadingRetry.displayLoading(R.string.str_loading);
    }

    public void displayLoading(int msgResId) {
        loadingRetry.displayLoading(msgResId);
    }

    public void displayMessage(String msg) {
        loadingRetry.displayMessage(msg);
    }

    public void displayRetry(String msg) {
        loadingRetry.displayMessage(msg, true);
    }

    public void setOnRetryClickListener(onLrpRetryClickListener listener) {
        loadingRetry.setOnRetryClickListener(listener);
    }
}
