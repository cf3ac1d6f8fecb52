package com.minevel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets TabHost.TabSpec run as it is, with RealTabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
