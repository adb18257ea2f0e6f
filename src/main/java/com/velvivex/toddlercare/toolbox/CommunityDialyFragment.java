/*
 * Shows a community's month daily calendar on top of the shared month daily view, built from a
 * community id and a JSON array packed into fragment arguments. After the view is created it wires
 * back navigation and the title, then decides whether to offer an edit button. Pressing that
 * button checks community authorization before pushing an editor for the selected date's daily
 * entry.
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

public class CommunityDialyFragment extends EventMonthDailyFragment {
    /**
     * The id is stored as an int and the array is stored as a string encoded by Network, so both
     * survive fragment recreation.
     */
    public static CommunityDialyFragment newInstance(int communityId, JSONArray data) {
        Bundle args = new Bundle();
        args.putInt("communityId", communityId);
        args.putString("data", Network.encodeJSONArray(data));

        CommunityDialyFragment fragment = new CommunityDialyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When nested inside a ZFragment parent, the parent pops itself and takes this
                // child with it; otherwise this fragment pops alone.
                if(getParentFragment() != null && getParentFragment() instanceof ZFragment){
                    ((ZFragment)getParentFragment()).popSelfFragment();
                }
                else {
                    popSelfFragment();
                }
            }
        });

        super.setCustomTitle(R.string.daily_calendar_month_title);

        // Guardian-care builds never get the edit button.
        if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            boolean isHomeUnit = EventOperation.isSelfUnit() || EventOperation.isManager();
            if (!isHomeUnit) {
                KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                // A missing permission record counts as allowed, so a user with no record can
                // still edit.
                isHomeUnit = (permission != null) ? permission.isEditCalendarEnable() : true;
            }
            if (isHomeUnit) {
                setRightTextButton(R.string.edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Expired authorization shows the dialog and returns early, so no editor
                        // opens.
                        if(CommunityAuthHelper.getInstance().isAuthExpired()) {
                            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                            return;
                        }

                        SparseArray<JSONObject> jsonObjectMap = mDailyList.getDailyObject(BabyEvent.getIntDate(mCalendar, true));
                        // Only the entry stored under key 0 for the current date is edited; with
                        // no entries for that date the editor gets null.
                        JSONObject object = jsonObjectMap != null ? jsonObjectMap.get(0) : null;
                        pushZFragment(EditCommunityDailyFragment.newInstance(communityId, mCalendar, object));
                    }
                });
            }
        }
    }
}
