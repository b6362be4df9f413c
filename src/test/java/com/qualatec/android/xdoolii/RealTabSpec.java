package com.qualatec.android.xdoolii;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** With {@link RealTabHost}: the real TabHost.TabSpec. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
