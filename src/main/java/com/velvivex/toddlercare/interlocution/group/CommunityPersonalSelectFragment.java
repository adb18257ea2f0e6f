/*
 * Lets the user pick babies to forward a chat message to, then makes sure each chosen baby's
 * community personal group exists before finishing. onClickSave asks for confirmation, and
 * sendForwardMessage then checks connectivity and indexes the tagged IM groups by baby id. It
 * queues every selected id whose group is missing or not open. createAndOpenGroup creates those
 * groups one at a time and reports once through a single callback. The inherited mSelectedList is
 * the selection that all of these steps read.
 */
package com.velvivex.toddlercare.interlocution.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommunityPersonalSelectFragment extends SelectMoreBabyFragment {
    public static CommunityPersonalSelectFragment newInstance(Bundle bundle, OnSelectedBabyListener listener) {
        CommunityPersonalSelectFragment fragment = new CommunityPersonalSelectFragment();
        fragment.setArguments(bundle);
        fragment.setOnSelectedBabyListener(listener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflated with a null parent, so root layout params in the layout file are not applied
        // against the container.
        View view = inflater.inflate(R.layout.baby_personal_group_select, null);

        return view;
    }

    @Override
    public void onClickSave() {
        // With nothing selected there is nothing to confirm, so no dialog appears.
        if (mSelectedList.isEmpty())
            return;

        // The tip is filled with the selection size; with 3 babies selected, the format argument
        // is 3.
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                String.format(getString(R.string.community_personal_chat_forward_tip), mSelectedList.size()),
                R.string.send,
                R.string.cancel,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        sendForwardMessage();
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                }
        ).show(getFragmentManager(), "alert_tip_forward");
    }

    protected void sendForwardMessage() {
        // Exits before any group lookup or creation, so nothing is created while offline or while
        // the status is anything other than 2.
        if (!Network.isNetworkConnected() || GroupList.sInstance.getWsApplicatonStatus() != 2) {
            Toast.makeText(getContext(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds a map from baby id (extra.basicinfo.id) to group JSON; groups lacking basicinfo
        // are left out, and a repeated id keeps the later group.
        ArrayList<JSONObject> communityPersonalList = GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat");
        Map<Integer, JSONObject> groupMap = new HashMap<>();
        if (communityPersonalList != null && !communityPersonalList.isEmpty()) {
            for (JSONObject group : communityPersonalList) {
                if (group == null)
                    continue;
                JSONObject groupExtra = group.optJSONObject("extra");
                JSONObject basicInfo = groupExtra != null ? groupExtra.optJSONObject("basicinfo") : null;
                if (basicInfo != null)
                    groupMap.put(basicInfo.optInt("id"), group);
            }
        }

        ArrayList<Integer> selectList = new ArrayList(); // only groups not yet open get created
        for (Integer id : mSelectedList) {
            JSONObject group = groupMap.get(id);
            JSONObject groupExtra = (group != null) ? group.optJSONObject("extra") : null;
            JSONObject basicInfo = (groupExtra != null) ? groupExtra.optJSONObject("basicinfo") : null;
            // A missing group, extra or basicinfo all give 0, so the id is queued; for example,
            // selected [5,7] with group 5 at isopen 1 and no group for 7 yields [7].
            int isOpen = (basicInfo != null) ? basicInfo.optInt("isopen") : 0;
            if (isOpen != 1)
                selectList.add(id);
        }

        final int communityId = BabyData.getInstance().getCommunityId();
        // Shown under the tag "dialog_create_group", the same tag the result handler uses to hide
        // it.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "dialog_create_group", true, 1000L);
        createAndOpenGroup(selectList, communityId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long hint, String response, final int code) {
                // The UI work is handed to runOnResume rather than being done directly inside the
                // network callback.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "dialog_create_group");
                        // Code 0 also arrives when nothing needed creating, because
                        // createAndOpenGroup answers an empty list at once with 0.
                        if (code == 0) {
                            CommunityPersonalSelectFragment.super.onClickSave(); //can finish
                            popSelfFragment();
                        } else {
                            // On an authentication result, this screen closes first and then the
                            // online fragment is notified; the host activity is cast to
                            // MainActivity for that.
                            if (code == Network.RC_AUTHENTICATION) {
                                Toast.makeText(getActivity(), R.string.main_rule_changed, Toast.LENGTH_SHORT).show();

                                CommunityPersonalSelectFragment.this.popSelfFragment();

                                OnlineFragment onlineFragment = ((MainActivity) getActivity()).getOnlineFragment();
                                if (onlineFragment != null)
                                    onlineFragment.onNotification("ToddlerAuthenticationError", null);
                            } else {
                                Toast.makeText(getContext(), R.string.forward_failure, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Works through idList recursively, creating only after the previous create has answered; for
     * [4,9] it creates 4, recurses on [9], creates 9, then calls back with code 0. The first
     * failure stops the chain, and the callback fires exactly once.
     */
    protected void createAndOpenGroup(final ArrayList<Integer> idList, final int communityId, final Network.OnJsonResult callback) {
        if (idList.isEmpty()) {
            // This is the end of recursion and also the answer for an empty initial list, with
            // hint 0 and a null response.
            callback.onJsonResult(0, null, 0);
            return;
        }

        // Removes the head from the caller's list, so the list shrinks on every step and the
        // recursion ends.
        int id = idList.remove(0);
        GroupList.sInstance.createGroup(id, communityId, 3, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long hint, String response, int code) {
                // A transport success counts only if the body holds a "group" object; otherwise
                // the body's "code" field is passed on, or 0 if the body did not parse.
                if (code == 0) {
                    JSONObject json = Network.parseJSONObject(response);
                    JSONObject groupObj = json != null ? json.optJSONObject("group") : null;
                    if (groupObj != null)
                        createAndOpenGroup(idList, communityId, callback);
                    else {
                        int statusCode = json != null ? json.optInt("code") : 0;
                        callback.onJsonResult(0, null, statusCode);
                    }
                } else
                    callback.onJsonResult(hint, response, code);
            }
        });
    }
}
