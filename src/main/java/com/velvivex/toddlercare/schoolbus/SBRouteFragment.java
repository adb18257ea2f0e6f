/*
 * Lets the signed-in user pick a pick-up or drop-off run for one vehicle, choose which of its
 * children ride, and start that run. The vehicle arrives as encoded JSON in the arguments, is
 * decoded in onCreate, and is swapped for the SchoolBus cached entry with the same id when the
 * view is built. On the first view creation, checkQueryOnce asks the server whether the vehicle
 * already has a running group and, if so, replaces this screen with SBMapFragment. Tapping a
 * direction opens SBSelectBookFragment, whose result lands in onSelectedBabyList; that fills one
 * id list, empties the other and looks up children already on other buses, and onResume then
 * refreshes the start button and labels. Starting runs onClickStart, an optional warning dialog, a
 * confirmation dialog, doStartBus and startVehicleGroup, and success also swaps to the map screen.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.SchoolBus;
import com.velvivex.toddlercare.data.event.EventOperation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBRouteFragment extends ZFragment implements SBSelectBookFragment.OnSelectedBabyListener {
    /**
     * Argument keys: the vehicle as an encoded JSON string, and a flag recording that the initial
     * server query has already run for this fragment instance.
     */
    private static final String ARG_KEY_VEHICLE = "arg_key_vehicle";
    private static final String ARG_KEY_QUERY_ONCE = "arg_key_query_once";


    private static final String DLG_START_NOTICE = "dlg_start_notice";

    private static final String TAG_QUERY_ONCE = "tag_query_once";
    private static final String TAG_START_GROUP = "tag_start_group";

    private static final String ALERT_QUERY_GROUP = "alert_query_once";

    private static final String ALERT_START_GROUP = "alert_start_group";

    TextView mHeadTitle;
    TextView mHeadRoute;
    WebImageView mHeadIcon;

    RadioGroup mSegmentRoute;
    RadioButton mRoutePick;
    RadioButton mRouteSend;

    Button mBtnStart;

    JSONObject mJsonVehicle;

    /**
     * Entries returned by the other-bus query in onSelectedBabyList; onClickStart reads each
     * entry's "name" to warn before starting. It keeps its previous value when that query fails.
     */
    JSONArray mBabyInVehicle;

    /**
     * Selected child ids for the pick-up and drop-off runs. The radio click handlers and
     * onSelectedBabyList always empty one list when filling the other, so after any of them at
     * most one list holds ids.
     */
    private ArrayList<Integer> mPickBabyids = new ArrayList<>();
    private ArrayList<Integer> mSendBabyids = new ArrayList<>();

    /**
     * Stores the vehicle as an encoded string, so it can live in the argument Bundle and be
     * rebuilt by onCreate.
     */
    public static SBRouteFragment newInstance(JSONObject vehicle) {

        Bundle args = new Bundle();
        args.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(vehicle));

        SBRouteFragment fragment = new SBRouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no vehicle argument, mJsonVehicle is left null; later lookups receive that null.
        String vehicle = getArguments().getString(ARG_KEY_VEHICLE);
        if (vehicle != null) {
            mJsonVehicle = Network.parseJSONObject(vehicle);
        } else {
            mJsonVehicle = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.school_bus_route_fragment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.school_bus_entry_title);
        // Only unit managers get the member button. Its listener reads mJsonVehicle at click time,
        // so it sees the cached copy assigned below.
        if (EventOperation.isUnitManager()) {
            super.setImageButton(R.layout.btn_member, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushZFragment(SBChildrenListFragment.newInstance(mJsonVehicle));
                }
            });
        }

        // Replaces the argument copy with the SchoolBus cached vehicle for the same id, so the
        // header name and the vehicle's children list come from that cache.
        mJsonVehicle = SchoolBus.getInstance().getVehicleById(SchoolBus.getVehicleId(mJsonVehicle));

        mHeadIcon = (WebImageView) view.findViewById(R.id.icon);
        mHeadTitle = (TextView) view.findViewById(R.id.title);
        mHeadRoute = (TextView) view.findViewById(R.id.info);

        mSegmentRoute = (RadioGroup) view.findViewById(R.id.segmentRoute);
        mRoutePick = (RadioButton) view.findViewById(R.id.routePick);
        mRouteSend = (RadioButton) view.findViewById(R.id.routeSend);

        mBtnStart = (Button) view.findViewById(R.id.start);

        // Header shows the current user's keeper image and formatted display name, with the
        // vehicle name as the route line.
        BabyUtility.displayKeeperImageView(Network.getInstance().getUserId(), mHeadIcon);
        mHeadTitle.setText(SchoolBus.formatTeacherShowName(getActivity(), Network.getInstance().getUserName(), Network.getInstance().getNickName()));
        mHeadRoute.setText(SchoolBus.getVehicleName(mJsonVehicle));

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            onClickStart();
            }
        });

        // Tapping pick-up checks that radio button, drops any drop-off selection, and opens the
        // selector with the pick-up list. onSelectedBabyList relies on the checked button to know
        // which list to fill.
        mRoutePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSendBabyids.clear();
                Toast.makeText(getActivity(), R.string.school_bus_confirm_book_tip, Toast.LENGTH_SHORT).show();
                pushZFragment(SBSelectBookFragment.newInstance(mJsonVehicle, mPickBabyids, SBRouteFragment.this));
            }
        });

        // Mirror of the pick-up handler for the drop-off run.
        mRouteSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPickBabyids.clear();
            Toast.makeText(getActivity(), R.string.school_bus_confirm_book_tip, Toast.LENGTH_SHORT).show();
                pushZFragment(SBSelectBookFragment.newInstance(mJsonVehicle, mSendBabyids, SBRouteFragment.this));
            }
        });

        // 清空不在車上小孩
        if (mPickBabyids.size() > 0 || mSendBabyids.size() > 0) {
            ArrayList<Integer> vehicleChildrenBabyids = new ArrayList<>();
            ArrayList<Integer> notInVehicleBabyids = new ArrayList<>();
            ArrayList<Integer> preselectBabyids;
            // Only one list can be non-empty, so the pick list is used when it has ids, else the
            // send list.
            if (mPickBabyids.size() > 0) {
                preselectBabyids = mPickBabyids;
            } else {
                preselectBabyids = mSendBabyids;
            }
            notInVehicleBabyids.addAll(preselectBabyids);

            JSONArray jsonArray = SchoolBus.getVehicleChildren(mJsonVehicle);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    vehicleChildrenBabyids.add(SchoolBus.getChildId((JSONObject) jsonArray.opt(i)));
                }
            }

            notInVehicleBabyids.removeAll(vehicleChildrenBabyids);
            if (notInVehicleBabyids.size() > 0) {
                preselectBabyids.removeAll(notInVehicleBabyids);
            }
        }

        // The flag lives in the arguments, which outlast the view; returning from a pushed
        // fragment rebuilds the view but does not repeat the server query.
        if (!getArguments().getBoolean(ARG_KEY_QUERY_ONCE)) {
            getArguments().putBoolean(ARG_KEY_QUERY_ONCE, true);
            checkQueryOnce();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start is enabled only while one direction has selected children. With none, the radio
        // check is cleared so neither direction looks chosen.
        if (mPickBabyids.size() > 0 || mSendBabyids.size() > 0) {
            mBtnStart.setEnabled(true);
        } else {
            mBtnStart.setEnabled(false);
            mSegmentRoute.clearCheck();
        }

        // The checked direction shows its count in its label. For example, three pick-up ids give
        // the pick label followed by "(3)", and the send label stays plain.
        int selectedJobRb = mSegmentRoute.getCheckedRadioButtonId();
        if (selectedJobRb == R.id.routePick) {
            String pickText = getString(R.string.school_bus_route_pick) + "(" + mPickBabyids.size() + ")";
            mRoutePick.setText(pickText);
            mRouteSend.setText(R.string.school_bus_route_send);
        } else if (selectedJobRb == R.id.routeSend) {
            mRoutePick.setText(R.string.school_bus_route_pick);
            String sendText = getString(R.string.school_bus_route_send) + "(" + mSendBabyids.size() + ")";
            mRouteSend.setText(sendText);
        } else {
            mRoutePick.setText(R.string.school_bus_route_pick);
            mRouteSend.setText(R.string.school_bus_route_send);
        }
    }

    private void onClickStart() {
        // 自己已经在发车状态
        String runningGroupId = SchoolBus.getInstance().getSelfRunningGroupId();
        if (!TextUtils.isEmpty(runningGroupId)) {
            JSONObject groupOnlyQuery = SchoolBus.getInstance().getRunningVehicleByGroup(runningGroupId);
            if (groupOnlyQuery != null) {
                JSONObject vehicle = groupOnlyQuery.optJSONObject("vehicle");
                String pattern = getString(R.string.school_bus_route_start_running);
                String msg = String.format(pattern, SchoolBus.getVehicleName(vehicle));
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                return;
            }

        }

        // 检查小孩是否在别的车上
        if (mBabyInVehicle != null && mBabyInVehicle.length() > 0) {
            String names = "";
            for (int i = 0; i < mBabyInVehicle.length(); i++) {
                JSONObject obj = mBabyInVehicle.optJSONObject(i);
                names = names + obj.optString("name");
                if (i < mBabyInVehicle.length() - 1) {
                    names = names + ",";
                }
            }
            // Chosen now for the dialog callback: with pick-up checked it is the pick list,
            // otherwise the send list.
            final ArrayList<Integer> selectedBabyIds;
            if (mSegmentRoute.getCheckedRadioButtonId() == R.id.routePick) {
                selectedBabyIds = mPickBabyids;
            } else {
                selectedBabyIds = mSendBabyids;
            }
            // OK proceeds to the start confirmation anyway; the reselect button reopens the
            // selector on the same list for the current direction.
            ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, getString(R.string.school_bus_baby_in_other_vehicle_list_tip, names), R.string.ok, R.string.school_bus_baby_reselect, new ZDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void doPositiveClick() {
                    showStartVehicleDialog();
                }

                @Override
                public void doNegativeClick() {
                    pushZFragment(SBSelectBookFragment.newInstance(mJsonVehicle, selectedBabyIds, SBRouteFragment.this));
                }
            }).show(getFragmentManager(), "dialog_baby_in_vehicle_list");
        } else {
            showStartVehicleDialog();
        }
    }

    private void showStartVehicleDialog() {
        // Requests community permissions for the current community before asking the user to
        // confirm the start.
        int communityId = BabyData.getInstance().getCommunityId();
        CommunityPermission.getInstance().queryCommunityPermit(communityId);
        // Only the positive button starts the bus; cancelling leaves the screen unchanged.
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.school_bus_route_start_notice, new ZDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void doPositiveClick() {
                doStartBus();

                }

                @Override
                public void doNegativeClick() {

                }
            }).show(getFragmentManager(), DLG_START_NOTICE);
    }


    private void doStartBus() {
        // Direction code 0 means pick-up. Every other state, including no checked button, sends 1
        // (drop-off).
        if (mSegmentRoute.getCheckedRadioButtonId() == R.id.routePick) {
            startVehicleGroup(0);
        } else {
            startVehicleGroup(1);
        }
    }

    private void checkQueryOnce() {
        // Shows a non-cancelable progress dialog under TAG_QUERY_ONCE, which the callback hides by
        // the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_ONCE, false, 100);
        int communityId = BabyData.getInstance().getCommunityId();
        SchoolBus.queryBusVehicle(communityId, SchoolBus.getVehicleId(mJsonVehicle), null, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long id, final String json, final int error) {
                // The result is handled through runOnResume, so dialogs and fragment changes wait
                // until this fragment is resumed.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_ONCE);
                        // A transport error only hides the progress; the screen stays usable
                        // without a warning.
                        if (error == 0) {
                            JSONObject jsonObject = Network.parseJSONObject(json);
                            switch (jsonObject.optInt("code")) {
                                // Codes 0 and 1080 with a "group" mean the vehicle already runs.
                                // This screen is popped and the map opens with the keeper,
                                // direction, event key, vehicle and group from the response.
                                // Without a group, 1080 shows its alert and leaves.
                                case 0:
                                case 1080:
                                    if (jsonObject.has("group")) {
                                        popSelfFragment();
                                        int keeperId = jsonObject.optInt("keeperid");
                                        int direction = jsonObject.optInt("direction");
                                        String eventKey = jsonObject.optString("eventkey");
                                        JSONObject vehicle = jsonObject.optJSONObject("vehicle");
                                        JSONObject group = jsonObject.optJSONObject("group");
                                        Bundle arg = SBMapFragment.createArgument(keeperId, direction, eventKey, vehicle, group);
                                        pushZFragment(SBMapFragment.newInstance(arg));
                                    } else {
                                        showAlertWithExit(R.string.event_vehicle_query_group_err_1080);
                                    }
                                    break;
                                case 1081:
                                    showAlertWithExit(R.string.event_vehicle_query_group_err_1081);
                                    break;
                                // Any other code is shown as the generic error text followed by
                                // the number, for example "Error 1099".
                                default:
                                    String msg = getString(R.string.error) + " " + jsonObject.optInt("code");
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                });
            }
        });
    }

    private void startVehicleGroup(int direction) {
        // Takes the list for the checked direction. The direction argument and this list both come
        // from the same radio state.
        ArrayList<Integer> selectedBabyIds;
        if (mSegmentRoute.getCheckedRadioButtonId() == R.id.routePick) {
            selectedBabyIds = mPickBabyids;
        } else {
            selectedBabyIds = mSendBabyids;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_START_GROUP, false, 100);
        SchoolBus.startBusVehicle(SchoolBus.getVehicleId(mJsonVehicle), direction, selectedBabyIds, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long id, final String json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_START_GROUP);
                        if (error == 0) {
                            JSONObject jsonObject = Network.parseJSONObject(json);
                            switch (jsonObject.optInt("code")) {
                                // On success this screen is replaced by the map. The map uses the
                                // direction returned by the server, not the argument sent.
                                case 0:
                                    popSelfFragment();
                                    int keeperid = jsonObject.optInt("keeperid");
                                    int direction = jsonObject.optInt("direction");
                                    String eventkey = jsonObject.optString("eventkey");
                                    JSONObject vehicle = jsonObject.optJSONObject("vehicle");
                                    JSONObject group = jsonObject.optJSONObject("group");
                                    Bundle bundle = SBMapFragment.createArgument(keeperid, direction, eventkey, vehicle, group);
                                    pushZFragment(SBMapFragment.newInstance(bundle));
                                    break;
                                case 1080:
                                    showAlertWithExit(R.string.event_vehicle_query_group_err_1080);
                                    break;
                                case 1081:
                                    showAlertWithExit(R.string.event_vehicle_query_group_err_1081);
                                    break;
                                // 1086 is handled like the running check in onClickStart: a toast
                                // names the vehicle from the response and the user stays here.
                                case 1086:
                                    JSONObject vehicleCopy = jsonObject.optJSONObject("vehicle");
                                    String pattern = getString(R.string.school_bus_route_start_running);
                                    String msg = String.format(pattern, SchoolBus.getVehicleName(vehicleCopy));
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    String error = getString(R.string.error) + " " + jsonObject.optInt("code");
                                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            String error = getString(R.string.school_bus_route_start_error);
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Both dialog buttons pop this fragment, so closing the alert in any way also leaves the
     * screen.
     */
    private void showAlertWithExit(int resId) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(resId, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        }).show(getFragmentManager(), "alert_with_exit");
    }

    /**
     * Same exit behaviour as the resource-id overload, for a message already built as a string.
     */
    private void showAlertWithExit(String message) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(message, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        }).show(getFragmentManager(), "alert_with_exit");
    }

    /**
     * Result from SBSelectBookFragment. The radio button checked before the selector opened
     * decides which list receives the ids; the other list is emptied.
     */
    @Override
    public void onSelectedBabyList(ArrayList<Integer> array) {
        if (mSegmentRoute.getCheckedRadioButtonId() == R.id.routePick) {
            mPickBabyids.clear();
            mPickBabyids.addAll(array);
            mSendBabyids.clear();
        } else {
            mSendBabyids.clear();
            mSendBabyids.addAll(array);
            mPickBabyids.clear();
        }

        // Checks asynchronously whether any chosen child already rides another bus. The callback
        // writes mBabyInVehicle directly and does not wait for resume, and onClickStart uses
        // whatever value has arrived by the time start is tapped.
        SchoolBus.queryChildInOtherBus(array, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, String json, int error) {
                if (error == 0) {
                    JSONObject jsonObject = Network.parseJSONObject(json);
                    mBabyInVehicle = jsonObject.optJSONArray("baby_in_vehicle_list");
                }
            }
        });
    }
}
