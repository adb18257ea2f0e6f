/*
 * Opens the report event for babies picked in the NFC baby selector. createArguments builds the
 * starting bundle, fixing the event type to REPORT. The pushEventFragment override, which receives
 * the chosen community and babies, checks the user's permission for the event type before
 * replacing this screen with the event editor.
 */
package com.velvivex.toddlercare.event.report;

import android.os.Bundle;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.toddlercare.children.NfcSelectBabyFragment;
import com.velvivex.toddlercare.event.EventPermission;

public class ReportBatchSelectorFragment extends NfcSelectBabyFragment {
    public static Bundle createArguments(int departId) {
        Bundle args = new Bundle();
        args.putInt("type", ItofooProtocol.BabyEvent.REPORT.getEvent());
        // A zero or negative id leaves the "departid" key out of the bundle entirely, rather than
        // storing a non-positive value.
        if (departId > 0) {
            args.putInt("departid", departId);
        }
        return args;
    }

    @Override
    protected void pushEventFragment(String community, int[] babies, ItofooProtocol.BabyEvent event) {
        int eventType = event.getEvent();
        // When permission is denied, only an alert is shown, and this screen stays in place.
        if (!EventOperation.checkEventPermission(eventType)) {
            EventPermission.showPermissionAlert(getFragmentManager());
            return;
        }
        replaceZFragment(EventBaseFragment.newInstance(community, babies, event));
    }
}
