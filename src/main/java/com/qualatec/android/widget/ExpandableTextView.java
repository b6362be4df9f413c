package com.qualatec.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;

/**
 * A text that shows at most maxCollapsedLines lines while collapsed, with a "全文"/"收起" control
 * below it when the text is longer. The text view and the control are made here. In a list, the
 * row's state is kept in the SparseBooleanArray handed to setText (collapsed by default), so a
 * recycled row shows its own state.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	private static final int DEFAULT_MAX_COLLAPSED_LINES = 6;

	private final TextView mTv;
	private final TextView mButton;
	private final int mMaxCollapsedLines;

	private boolean mCollapsed = true;
	private boolean mCollapseDisabled = false;
	private boolean mRelayout = false;
	private SparseBooleanArray mCollapsedStatus;
	private int mPosition;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, DEFAULT_MAX_COLLAPSED_LINES);
		a.recycle();

		mTv = new TextView(context);
		addView(mTv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mButton = new TextView(context);
		mButton.setTextColor(0xFF3F6FB6);
		mButton.setPadding(0, 8, 0, 8);
		mButton.setOnClickListener(this);
		mButton.setVisibility(GONE);
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(CharSequence text) {
		mCollapsedStatus = null;
		mCollapsed = true;
		applyText(text);
	}

	public void setText(CharSequence text, SparseBooleanArray collapsedStatus, int position) {
		mCollapsedStatus = collapsedStatus;
		mPosition = position;
		mCollapsed = collapsedStatus.get(position, true);
		applyText(text);
	}

	private void applyText(CharSequence text) {
		mRelayout = true;
		mTv.setText(text);
		requestLayout();
	}

	public void setContentTextColor(int color) {
		mTv.setTextColor(color);
	}

	public TextView getRealTextView() {
		return mTv;
	}

	/** Always the whole text, no control. */
	public void disableCollapse() {
		mCollapseDisabled = true;
		mRelayout = true;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		mCollapsed = !mCollapsed;
		if (mCollapsedStatus != null) {
			mCollapsedStatus.put(mPosition, mCollapsed);
		}
		mTv.setMaxLines(mCollapsed ? mMaxCollapsedLines : Integer.MAX_VALUE);
		mButton.setText(mCollapsed ? R.string.str_ectv_expand : R.string.str_ectv_collapse);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mRelayout || getVisibility() == GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mRelayout = false;
		// Measure the whole text first: the control shows only when it has more lines than fit.
		mButton.setVisibility(GONE);
		mTv.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mCollapseDisabled || mTv.getLineCount() <= mMaxCollapsedLines) {
			return;
		}
		if (mCollapsed) {
			mTv.setMaxLines(mMaxCollapsedLines);
		}
		mButton.setText(mCollapsed ? R.string.str_ectv_expand : R.string.str_ectv_collapse);
		mButton.setVisibility(VISIBLE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
