/*
 * After the library save, closes the leave-request flow that opened this screen. If
 * AskForLeaveFragment's host is a BaseReflectActivity, a running CordovaWebActivity is flagged to
 * refresh its events and that host is finished. Otherwise the fragment back stack is popped,
 * either back to the event list or past the leave-request entry.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.toddlercare.children.BabyEventListFragment;

public class AbsenceFragment extends com.velvivex.itofoolibrary.event.AbsenceFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetUI();
    }

    @Override
    public void onClickSave() {
        // Saving runs first; navigation happens only if AskForLeaveFragment is found in this
        // manager under its class name as tag.
        super.onClickSave();
        AskForLeaveFragment askForLeave = (AskForLeaveFragment)
                getFragmentManager().findFragmentByTag(AskForLeaveFragment.class.getName());

        if (askForLeave != null) {
            if (askForLeave.getActivity() instanceof BaseReflectActivity) {
                CordovaWebActivity webActivity =
                        BaseApplication.sharedApplication()
                                .getActivityByClass(CordovaWebActivity.class);
                if (webActivity != null) {
                    webActivity.setNeedRefreshEvent();
                }
                askForLeave.getActivity().finish();
            } else {
                BabyEventListFragment eventList = (BabyEventListFragment)
                        getFragmentManager().findFragmentByTag(BabyEventListFragment.class.getName());
                if (eventList != null) {
                    // Flag 0 pops the entries above the event list and leaves the list itself on
                    // top.
                    getFragmentManager()
                            .popBackStackImmediate(eventList.getClass().getName(), 0);
                } else {
                    // 1: pop inclusive
                    getFragmentManager()
                            .popBackStackImmediate(askForLeave.getClass().getName(), 1);
                }
            }
        }
    }
}
