/*
 * Shows the forbidden-event alert as a dialog in the given FragmentManager, under the fixed
 * TAG_DLG_NO_PERMISSION tag.
 */
package com.velvivex.toddlercare.event;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.toddlercare.R;

public class EventPermission {
    public final static String TAG_DLG_NO_PERMISSION = "no_permission";

    public static void showPermissionAlert(FragmentManager fm) {
        ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_event_forbidden).show(fm, TAG_DLG_NO_PERMISSION);
    }
}
