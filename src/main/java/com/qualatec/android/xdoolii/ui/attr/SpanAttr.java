/*
 * Builds a SpannableString from plain text by colouring character ranges and, where a listener is
 * given, making the same range clickable through SpanClickable. Each SpanAttr holds one range
 * (start inclusive, end exclusive), its colour value and an optional listener. The two static
 * setSpan methods apply one or many of them to a new copy of the text.
 */
package com.qualatec.android.xdoolii.ui.attr;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.ArrayList;

public class SpanAttr {
	public int start;
	public int end;
	public int color;
	public View.OnClickListener listener;

	public SpanAttr(int start, int end, int colorResId) {
		this(start, end, colorResId, null);
	}

	public SpanAttr(int start, int end, int colorResId, View.OnClickListener l) {
		super();
		this.start = start;
		this.end = end;
		this.color = colorResId;
		this.listener = l;
	}

	/**
	 * Spans are added in list order, and overlapping ranges keep all their spans. An empty list
	 * returns the text unstyled.
	 */
	public static SpannableString setSpan(String words, ArrayList<SpanAttr> spanAttrs) {
		SpannableString spanStr = new SpannableString(words);
		for (SpanAttr item : spanAttrs) {
			spanStr.setSpan(new ForegroundColorSpan(item.color), item.start, item.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			//点击事件
			if (item.listener != null){
				spanStr.setSpan(new SpanClickable(item.listener), item.start, item.end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanStr;
	}

	public static SpannableString setSpan(String words, SpanAttr spanAttr) {
		SpannableString spanStr = new SpannableString(words);
		spanStr.setSpan(new ForegroundColorSpan(spanAttr.color), spanAttr.start, spanAttr.end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//点击事件
		if (spanAttr.listener != null) {
			spanStr.setSpan(new SpanClickable(spanAttr.listener), spanAttr.start, spanAttr.end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanStr;
	}
}
