/*
 * Lets the user pick a baby and add it to one school bus vehicle, then saves the whole edited
 * vehicle to the server. The vehicle arrives as an encoded string argument and is parsed in
 * onCreate. Tapping a baby runs a duplicate check, then builds a copy of the vehicle with a new
 * entry appended to data.children, and modifyBusInfo submits that copy. On success the matching
 * entry in the app's school-bus cache is replaced and the fragment pops itself; each server error
 * code gets its own message, and some codes also navigate away.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.common.SelectBabyFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBSelectBabyFragment extends SelectBabyFragment {
    /**
     * Bundle key under which newInstance stores the encoded vehicle and onCreate reads it back.
     */
    private static final String ARG_KEY_VEHICLE = "arg_key_vehicle";
    /**
     * Tag shared by showProgress and hideProgress in modifyBusInfo, so the reply hides the same
     * dialog the request opened.
     */
    private static final String TAG_SELECT_BABY_FRAGMENT_PROGRESS = "sb_select_baby_fragment_progress";
    /**
     * Vehicle as received. It stays null when no vehicle string was supplied, and then taps on
     * babies do nothing. Edits are made on a copy, so this keeps the vehicle's original state and
     * also supplies the id and name sent with the request.
     */
    private JSONObject mJsonVehicle;

    public static SBSelectBabyFragment newInstance(JSONObject jsonVehicle) {
        Bundle args = new Bundle();
        // Network.encodeJSONObject turns the vehicle into a string for the Bundle; onCreate
        // reverses this with Network.parseJSONObject.
        String jsonString = Network.encodeJSONObject(jsonVehicle);
        args.putString(ARG_KEY_VEHICLE, jsonString);

        SBSelectBabyFragment f = new SBSelectBabyFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String jsonString = getArguments().getString(ARG_KEY_VEHICLE);
            if (jsonString != null) {
                mJsonVehicle = Network.parseJSONObject(jsonString);
            } else {
                mJsonVehicle = null;
            }
        }
    }

    @Override
    protected void onClickBaby(BabyInformation info) {
        if (mJsonVehicle == null) {
            return;
        }
        addChildrenToSchoolBus(info);
    }

    private void addChildrenToSchoolBus(BabyInformation info) {
        // isChildrenInBus shows its own toast when it finds the baby, so this return needs no
        // further message.
        if (isChildrenInBus(info)) {
            return;
        }
        try {
            // Round-trips through toString to parse a fresh object, so the edits below leave
            // mJsonVehicle untouched; only the copy is sent and later stored by modifyData.
            JSONObject newVehicle = new JSONObject(mJsonVehicle.toString());
            JSONObject jsonData = (JSONObject) newVehicle.opt("data");
            JSONArray jsonChildren = jsonData.optJSONArray("children");
            List list = new ArrayList();
            // Copies each existing child into list while checking the copy for the same baby id; a
            // match shows the same add_fail_exist message and sends nothing.
            for (int i = 0; i < jsonChildren.length(); i++) {
                int childId = SchoolBus.getChildId((JSONObject) jsonChildren.opt(i));
                if (childId == info._babyid) {
                    String vehicleName = newVehicle.optString("name");
                    String format = getString(R.string.add_fail_exist);
                    String msg = String.format(format, info._name, vehicleName);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                list.add(jsonChildren.opt(i));
            }
            // New child entry built from BabyInformation, with keys baby, name, logo, sex, link
            // and mainguardian. It is appended last: with two existing children the array becomes
            // three, and the new baby sits at index 2.
            JSONObject object = new JSONObject();
            object.put("baby", info._babyid);
            object.put("name", info._name);
            object.put("logo", info._photo);
            object.put("sex", info._sex);
            object.put("link", info._link);
            object.put("mainguardian", info._primaryGuardian);
            list.add(object);
            // putOpt replaces the children array inside the copy's data object; the rest of the
            // vehicle is sent as it was.
            jsonData.putOpt("children", new JSONArray(list));
            modifyBusInfo(newVehicle, info._babyid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the baby id in data.children of the stored vehicle using SchoolBus.getChildId. On a
     * match it shows add_fail_exist, formatted with the baby's name and the vehicle's name, and
     * returns true. It returns false when mJsonVehicle is null or no child matches.
     */
    private boolean isChildrenInBus(BabyInformation info) {
        if (mJsonVehicle != null) {
            JSONObject jsonData = (JSONObject) mJsonVehicle.opt("data");
            JSONArray jsonChildren = jsonData.optJSONArray("children");
            for (int i = 0; i < jsonChildren.length(); i++) {
                int childId = SchoolBus.getChildId((JSONObject) jsonChildren.opt(i));
                if (childId == info._babyid) {
                    String vehicleName = mJsonVehicle.optString("name");
                    String format = getString(R.string.add_fail_exist);
                    String msg = String.format(format, info._name, vehicleName);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return false;
    }

    // Checks whether the baby is already assigned to any vehicle
    private boolean isHasChildren(BabyInformation info) {
        // Walks every entry of the library SchoolBus singleton and reads each entry's nested
        // vehicle object, skipping entries that have none. The first match shows a toast naming
        // that vehicle and stops the search.
        SchoolBus sb = SchoolBus.getInstance();
        for (int i = 0; i < sb.getVehicleCount(); i++) {
            JSONObject jsonVehicle = sb.getVehicleByIndex(i);
            JSONObject vehicle = (JSONObject) jsonVehicle.opt("vehicle");
            if (vehicle != null) {
                JSONObject jsonData = (JSONObject) vehicle.opt("data");
                JSONArray jsonChildren = jsonData.optJSONArray("children");
                for (int j = 0; j < jsonChildren.length(); j++) {
                    int childId = SchoolBus.getChildId((JSONObject) jsonChildren.opt(j));
                    if (childId == info._babyid) {
                        String vehicleName = vehicle.optString("name");
                        String format = getString(R.string.add_fail_exist);
                        String msg = String.format(format, info._name, vehicleName);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void modifyBusInfo(JSONObject jsonVehicle, int babyId) {
        // Checks the network before showing the progress dialog, so an offline tap shows only the
        // not-connected toast.
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(),
                TAG_SELECT_BABY_FRAGMENT_PROGRESS, true);
        int communityId = BabyList.getInstance().getCommunityId();
        // Id and name come from the original vehicle while the body is the edited copy; both carry
        // the same id, because only data.children changed.
        int id = SchoolBus.getVehicleId(mJsonVehicle);
        String name = SchoolBus.getVehicleName(mJsonVehicle);
        SchoolBus.modifyBusInfo(communityId, id, name, jsonVehicle, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String result, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(requireFragmentManager(), TAG_SELECT_BABY_FRAGMENT_PROGRESS);
                        // Result handling: 0 updates the cache, shows success and pops. 403 shows
                        // no-permission and pops. 423 and 412 keep the user on this screen. 404
                        // hands off to jump2Fragment. Any other code shows the generic add_fail
                        // message.
                        if (error == 0) {
                            // Updates the app-level cache class
                            // com.velvivex.toddlercare.data.SchoolBus, which is a different class
                            // from the library SchoolBus used for the id helpers.
                            modifyData(jsonVehicle);
                            Toast.makeText(getActivity(), R.string.add_success, Toast.LENGTH_SHORT).show();
                            popSelfFragment();
                        } else if (error == 403) {// 此使用者沒有權限進行此動作
                            Toast.makeText(getActivity(), R.string.add_fail_no_permission, Toast.LENGTH_SHORT).show();
                            popSelfFragment();
                        } else if (error == 423) {// 校車正在行駛途中
                            Toast.makeText(getActivity(), R.string.add_fail_shcool_bus_going, Toast.LENGTH_SHORT).show();
                        } else if (error == 404) { // 校車資料不存在
                            Toast.makeText(getActivity(), R.string.add_fail_shcool_bus_deleted, Toast.LENGTH_SHORT).show();
                            jump2Fragment();
                        } else if (error == 412) {
                            Toast.makeText(getActivity(), R.string.add_fail_old_data, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.add_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the vehicle object of the first cached entry whose vehicle id equals that of
     * jsonVehicle. If no entry matches, the cache is left unchanged.
     */
    private void modifyData(JSONObject jsonVehicle) {
        com.velvivex.toddlercare.data.SchoolBus sb = com.velvivex.toddlercare.data.SchoolBus.getInstance();
        for (int i = 0; i < sb.getVehicleCount(); i++) {
            JSONObject item = sb.getVehicleByIndex(i);
            JSONObject vehicle = (JSONObject) item.opt("vehicle");
            if (vehicle != null && SchoolBus.getVehicleId(vehicle) == SchoolBus.getVehicleId(jsonVehicle)) {
                try {
                    item.put("vehicle", jsonVehicle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Navigation after the vehicle is reported missing. If SBEntryFragment is found under its
     * class-name tag, its "loaded" argument is set to false and the stack pops back to it; flag 0
     * keeps SBEntryFragment itself. Otherwise, if GroupChatFragment is present, a null name with
     * POP_BACK_STACK_INCLUSIVE pops the whole back stack. If neither is found, only this fragment
     * is popped.
     */
    private void jump2Fragment() {
        FragmentManager fragmentManager = requireFragmentManager();
        SBEntryFragment sb = (SBEntryFragment) fragmentManager.findFragmentByTag(SBEntryFragment.class.getName());
        if (sb != null) {
            sb.getArguments().putBoolean("loaded", false);
            fragmentManager.popBackStackImmediate(SBEntryFragment.class.getName(), 0);
            return;
        }
        GroupChatFragment gc = (GroupChatFragment) fragmentManager.findFragmentByTag(GroupChatFragment.class.getName());
        if (gc != null) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        popSelfFragment();
    }
}
