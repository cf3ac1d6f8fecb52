package com.minevel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's ShadowTabHost fakes the tabs (no content; indicators go into the host): this lets TabHost run. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
