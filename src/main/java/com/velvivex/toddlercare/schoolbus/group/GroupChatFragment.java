/*
 * Library group chat screen with the unit dialog turned off and an empty click hook.
 */
package com.velvivex.toddlercare.schoolbus.group;

public class GroupChatFragment extends com.velvivex.itofoolibrary.schoolbus.group.GroupChatFragment {

    @Override
    protected boolean canShowUnitDialog() {
        return false;
    }

    @Override
    protected void onClickShowDialog() {

    }

}
