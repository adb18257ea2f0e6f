/*
 * Shows a community's month daily calendar, adding a back button and, when allowed, an edit
 * button. The community id and a JSON array are packed into the fragment arguments by the factory
 * method. Back pops the hosting ZFragment when this fragment is nested, as it is inside
 * CommunityDailyTabFragment, and otherwise pops itself. Editing is offered only outside
 * guardian-care mode, and only to unit managers or users whose permission allows calendar editing.
 * Tapping edit either asks for community authorization again or pushes an editor for the selected
 * date.
 */
package com.velvivex.toddlercare.toolbox;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.home.EventMonthDailyFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityDailyFragment extends EventMonthDailyFragment {

    /**
     * Stores the id and the encoded array in the argument Bundle so they survive fragment
     * re-creation; nothing else is set on the new instance.
     */
    public static CommunityDailyFragment newInstance(int communityId,
                                                     JSONArray data) {
        Bundle args = new Bundle();
        args.putInt("communityId", communityId);
        args.putString("data", Network.encodeJSONArray(data));
        CommunityDailyFragment fragment = new CommunityDailyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nested as a child fragment, the parent ZFragment is popped so that back
                // leaves the whole container rather than just this child.
                if (getParentFragment() != null && getParentFragment() instanceof ZFragment) {
                    ((ZFragment) getParentFragment()).popSelfFragment();
                } else {
                    popSelfFragment();
                }
            }
        });
        super.setCustomTitle(R.string.daily_calendar_month_title);

        // In guardian-care mode no edit button is added at all.
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            boolean isEditEnable = EventOperation.isUnitManager();
            // Users who are not unit managers fall back to the permission entry for the current
            // user id.
            if (!isEditEnable) {
                KeeperPermission permission = KeeperList.getInstance().getPermissionById(
                        Network.getInstance().getUserId());
                // without a known permission entry editing stays allowed
                isEditEnable = permission == null || permission.isEditCalendarEnable();
            }
            if (isEditEnable) {
                super.setRightTextButton(R.string.edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When authorization has expired, only the dialog is shown and no editor
                        // is pushed.
                        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                        } else {
                            // Looks up the entries for the selected day. Only the object at key 0
                            // is handed on, and a day with no entries passes null to the editor.
                            SparseArray<JSONObject> dailyObjects = mDailyList.getDailyObject(BabyEvent.getIntDate(mCalendar, true));
                            JSONObject editObject = null;
                            if (dailyObjects != null) {
                                editObject = dailyObjects.get(0);
                            }
                            pushZFragment(EditCommunityDailyFragment.newInstance(
                                    communityId, mCalendar, editObject));
                        }
                    }
                });
            }
        }
    }

}
