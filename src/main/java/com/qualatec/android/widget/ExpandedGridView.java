package com.qualatec.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.gl.lib.widget.NestGridView;

/**
 * A grid as tall as all its rows, for the single child row of an ExpandableListView: the same
 * thing as NestGridView, under the name the member layouts use.
 */
public class ExpandedGridView extends NestGridView {

	public ExpandedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
