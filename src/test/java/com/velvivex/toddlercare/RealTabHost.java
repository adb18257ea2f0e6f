/*
 * Registers shadows for TabHost and TabSpec that declare no methods, so Robolectric runs the
 * framework's own code for both instead of ShadowTabHost.
 */
package com.velvivex.toddlercare;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run the framework's own code under Robolectric (named in
 * robolectric.properties): Robolectric's ShadowTabHost keeps the specs in a list of its own and adds
 * each tab's indicator to the TabHost itself, not to its TabWidget, so the tab row stays empty and the
 * indicators lie over the tab's screen.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
