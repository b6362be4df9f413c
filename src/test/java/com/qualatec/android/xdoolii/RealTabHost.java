package com.qualatec.android.xdoolii;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow fakes the tabs (no indicator views to tap or see): this empty shadow, listed in
 * robolectric.properties with {@link RealTabSpec}, lets the real TabHost run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
