/*
 * Adapts a View.OnClickListener to a ClickableSpan so that a tapped text range forwards the tap to
 * it, and draws that range with no underline and no highlight background.
 */
package com.qualatec.android.xdoolii.ui.attr;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 字体点击
 *
 */
public class SpanClickable extends ClickableSpan implements View.OnClickListener {
	private final View.OnClickListener mListener;

	public SpanClickable(View.OnClickListener listener) {
		mListener = listener;
	}

	public void updateDrawState(TextPaint tp) {
		// 重写此句可去掉点击后的背景色
		tp.bgColor = 0;
		// 重写此句可以去除下划线
		tp.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		mListener.onClick(widget);
	}
}
