/*
 * Shows the children assigned to one school-bus vehicle as a pull-to-refresh list and lets the
 * user tick which of them to keep, then hands the chosen baby ids to a listener and pops itself. A
 * refresh first fetches the vehicle and rebuilds the child list. It then sends two community
 * requests for today, one for absences and one for leave requests, and each child with a matching
 * record gets a marker icon. When no ids were preselected, the selection is filled with every
 * child minus those with such a record, once at least two of the follow-up responses have
 * succeeded. The fragment registers as a SchoolBus delegate while its view exists so it can notice
 * the vehicle being removed, which changes where the back button goes.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.im.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ZFragment for the action-bar and back-stack helpers, and implements IVehicleDelegate
 * only to learn when the shown vehicle is removed.
 */
public class SBSelectBookFragment extends ZFragment implements SchoolBus.IVehicleDelegate {

    /**
     * Argument key under which newInstance stores the vehicle JSON, encoded as a string, for
     * onCreate to parse back.
     */
    private static final String ARG_KEY_VEHICLE = "arg_key_vehicle";
    /**
     * Argument key for the baby ids that were already chosen before this screen opened.
     */
    private static final String ARGS_KEY_ALREADY_SELECT = "alreadySelectList";

    // 子女選擇視窗
    private SegmentControl mSegControl;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private SBSelectBookAdapter mAdapter;

    /**
     * Last segment id handled by the checked-change listener, so that a repeated report of the
     * same id does nothing.
     */
    private int mCheckedId;
    private Button btnOk;

    /**
     * Current vehicle JSON, replaced by the shared SchoolBus copy in onViewCreated and by each
     * successful queryBusInfo response.
     */
    JSONObject mJsonVehicle;
    /**
     * Set by onVehicleRemove when the shown vehicle disappears, and read by the back button to
     * choose jump2Fragment over a plain pop.
     */
    private boolean isVehicleRemove = false;
    /**
     * Children of the vehicle in display order, backing the adapter; updateChildList only appends,
     * so a refresh must clear it first.
     */
    private List<BabyInformation> list = new ArrayList<>();
    /**
     * Baby ids currently ticked, which is the value handed to the listener on save; the adapter
     * reads it to draw each checkbox and the done button shows its size.
     */
    private ArrayList<Integer> mSelectedList = new ArrayList<>();

    private OnSelectedBabyListener mOnSelectedBabyListener;

    /**
     * 紀錄可能今天請假的小孩
     * key: babyid
     * value: 當天假別
     */
    private SparseArray<JSONObject> absenceArray = new SparseArray<>();
    /**
     * Same shape as absenceArray but filled from leave requests, skipping canceled ones and
     * keeping the earliest-starting record per baby.
     */
    private SparseArray<JSONObject> askforleaveArray = new SparseArray<>();

    /**
     * True when the screen opened with nothing preselected; it asks selectAllExcept to build the
     * default selection once and is then cleared.
     */
    private boolean isDefaultAll = false;
    /**
     * Counts successful absence and leave responses; selectAllExcept waits for two so that both
     * result maps are likely filled before it builds the default selection.
     */
    private int isQueryCount = 0;

    /**
     * The vehicle is stored as an encoded string and the preselected ids as an integer list in the
     * arguments, while the listener is set directly on the new instance.
     */
    public static SBSelectBookFragment newInstance(JSONObject vehicle, ArrayList<Integer> alreadySelectList, OnSelectedBabyListener onSelectedBabyListener) {
        Bundle arg = new Bundle();
        SBSelectBookFragment frag = new SBSelectBookFragment();

        arg.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(vehicle));
        arg.putIntegerArrayList(ARGS_KEY_ALREADY_SELECT, alreadySelectList);
        frag.setArguments(arg);
        frag.setOnSelectedBabyListener(onSelectedBabyListener);

        return frag;
    }

    public void setOnSelectedBabyListener(OnSelectedBabyListener onSelectedBabyListener) {
        this.mOnSelectedBabyListener = onSelectedBabyListener;
    }

    @Override
    public void onVehicleOpen(JSONObject vehicle) {

    }

    /**
     * Only a removal whose vehicle id equals the shown vehicle's id sets the flag; the flag is
     * never reset here, so the back button keeps using jump2Fragment afterwards.
     */
    @Override
    public void onVehicleRemove(JSONObject vehicle) {

        if (mJsonVehicle != null) {

            if (SchoolBus.getVehicleId(mJsonVehicle) == SchoolBus.getVehicleId(vehicle)) {
                this.isVehicleRemove = true;
            }
        }
    }

    @Override
    public void onVehicleClose(JSONObject vehicle) {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A missing vehicle argument leaves mJsonVehicle null, and updateChildList is then skipped
        // in onViewCreated.
        String vehicle = getArguments().getString(ARG_KEY_VEHICLE);

        if (vehicle != null) {
            this.mJsonVehicle = Network.parseJSONObject(vehicle);
        } else {
            this.mJsonVehicle = null;
        }

        // Copies the preselected ids into mSelectedList; an empty or absent list leaves it empty,
        // which later turns on the default selection.
        ArrayList<Integer> selectedList = getArguments().getIntegerArrayList(ARGS_KEY_ALREADY_SELECT);
        if (selectedList != null && selectedList.size() > 0) {
            mSelectedList.addAll(selectedList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_schoolbus_children_list, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before updateChildList below, because that method touches btnOk and
        // mSegControl, which are only assigned in setActionBarSelection.
        setActionBarSelection();

        // Registration is paired with delDelegate in onDestroyView, so removal events are only
        // received while the view exists.
        SchoolBus.getInstance().addDelegate(this);

        // Swaps the argument copy for the vehicle the shared SchoolBus instance holds under the
        // same id, so the list starts from that shared state.
        this.mJsonVehicle = SchoolBus.getInstance().getVehicleById(SchoolBus.getVehicleId(this.mJsonVehicle));

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);

        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
        startLabels.setRefreshingLabel(getString(R.string.main_loading));

        // Both a user pull and the delayed refresh() below end up here, so every reload goes
        // through queryBusInfo.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                queryBusInfo();
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new SBSelectBookAdapter(this);
        mListView.setAdapter(mAdapter);

        // Fills the list immediately from the locally known vehicle, so children show before the
        // network reply arrives.
        if (mJsonVehicle != null) {
            updateChildList(mJsonVehicle);
        }

        // With nothing preselected, the default of all children minus those on leave is built
        // later in selectAllExcept; refresh() then starts the first reload.
        if (mSelectedList.size() == 0) {
            isDefaultAll = true;
        }

        // 在actionBarSelection设置完成后显示下拉刷新动画
        refresh();
    }

    @Override
    public void onDestroyView() {

        // Unregisters from SchoolBus and restores the title view that setActionBarSelection
        // replaced, before the base class tears down the view.
        SchoolBus.getInstance().delDelegate(this);

        super.restoreTitleCustomView();
        super.onDestroyView();
    }

    /**
     * After 500 ms, putting the list into the refreshing state shows the loading header and
     * triggers the refresh listener, which calls queryBusInfo; the null check covers a view that
     * is already gone.
     */
    private void refresh() {
        mPullToRefreshListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mPullToRefreshListView == null) return;

                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mPullToRefreshListView.setRefreshing(true);
            }

        }, 500);
    }

    private void queryBusInfo() {

        // Asks for the vehicle by its id within the current community; the callback does the UI
        // work inside runOnResume.
        SchoolBus.queryBusInfo(BabyList.getInstance().getCommunityId(), SchoolBus.getVehicleId(mJsonVehicle), new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long callBackId, final String jsonString, int error) {
                runOnResume(new BaseFragment.DoItOnResume() {

                    @Override
                    public void doIt() {

                        if (error == 0) {
                            JSONObject json = Network.parseJSONObject(jsonString);

                            // The list is emptied before updateChildList appends the fresh
                            // children; otherwise every refresh would duplicate the rows.
                            list.clear();

                            mJsonVehicle = (JSONObject) json.opt("vehicle");
                            SchoolBus.getInstance().updateVehicle(mJsonVehicle);
                            updateChildList(mJsonVehicle);

                            // Both follow-up queries cover today and use the rebuilt list as their
                            // baby ids; the refresh header is closed by the leave-request
                            // callback, not here.
                            queryAbsence(new GregorianCalendar(), list);
                            queryAskforleave(new GregorianCalendar(), list);

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // On failure the header ends with the failure label; a not-connected
                            // error also shows a short toast.
                            setRefreshComplete(error);

                            if (error == Network.ERROR_NOT_CONNECTED) {
                                Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the absence query for the given day: the ids of every baby in the list plus a range
     * whose date1 and date2 come from BabyEvent.getIntDate with true and false.
     */
    private void queryAbsence(GregorianCalendar date, List<BabyInformation> list) {

        JSONObject json = new JSONObject();
        JSONArray barray = new JSONArray();

        try {
            for (BabyInformation baby : list) {
                barray.put(baby._babyid);
            }

            // An exception while building the request is only printed, and the request is still
            // sent with whatever fields were set.
            json.put("babyid", barray);

            JSONObject time = new JSONObject();
            time.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, true)));
            time.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, false)));
            json.put("range", time);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(), "kidsrun/service", json, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long callBackId, String command, final JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {

                    @Override
                    public void doIt() {
                        if (error == 0) {
                            // Each success adds one to the shared counter and rebuilds
                            // absenceArray from scratch, so records from an earlier refresh do not
                            // linger.
                            isQueryCount++;
                            absenceArray.clear();
                            JSONArray events = Network.parseJSONArrayValue(jsonObj, "events");

                            if (events != null && events.length() > 0) {
                                for (int i = 0; i < events.length(); i++) {
                                    JSONObject absenceArray_temp;
                                    JSONObject event = events.optJSONObject(i);
                                    JSONObject baby = Network.parseJSONObjectValue(event, "baby");
                                    int babyid = Network.parseIntValue(baby, "babyid", 0);

                                    // Keeps one record per baby: a later event replaces the stored
                                    // one only if it begins earlier; for example, events for baby
                                    // 7 starting at 09:00 and then 08:00 leave the 08:00 event
                                    // stored.
                                    absenceArray_temp = absenceArray.get(babyid);

                                    if (absenceArray_temp != null) {

                                        // event time
                                        GregorianCalendar beginDate;
                                        JSONObject time = absenceArray_temp.optJSONObject("time");
                                        beginDate = BabyEvent.parseDateTimeValue(time);

                                        GregorianCalendar eventBeginDate;
                                        JSONObject eventTime = event.optJSONObject("time");
                                        eventBeginDate = BabyEvent.parseDateTimeValue(eventTime);

                                        // 同一天事件 有事件1、事件2...., 取第一筆請假資料即可
                                        if (eventBeginDate.before(beginDate)) {
                                            absenceArray.put(babyid, event);
                                        }

                                    } else {
                                        absenceArray.put(babyid, event);
                                    }

                                }
                            }

                            // Only successful responses update the default selection, while the
                            // list is redrawn in every case so the absence markers follow the
                            // current map.
                            selectAllExcept();
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void queryAskforleave(GregorianCalendar date, List<BabyInformation> list) {

        JSONObject json = new JSONObject();
        JSONArray barray = new JSONArray();

        try {
            for (BabyInformation baby : list) {
                barray.put(baby._babyid);
            }

            json.put("babyid", barray);

            JSONObject time = new JSONObject();
            time.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, true)));
            time.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, false)));
            json.put("range", time);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(), "kidsrun/service", json, BabyList.getInstance().getCommunityId(), new Network.OnOpResult() {

            @Override
            public void onOpResult(long callBackId, String command, final JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {

                    @Override
                    public void doIt() {
                        // This callback always closes the refresh header, on success or failure,
                        // since queryBusInfo leaves that to it after a successful fetch.
                        setRefreshComplete(error);

                        if (error == 0) {
                            // Same counting and rebuild as in queryAbsence, but for leave
                            // requests.
                            isQueryCount++;
                            askforleaveArray.clear();
                            JSONArray events = Network.parseJSONArrayValue(jsonObj, "events");

                            if (events != null && events.length() > 0) {
                                for (int i = 0; i < events.length(); i++) {

                                    JSONObject askforleaveArray_temp;

                                    JSONObject event = events.optJSONObject(i);
                                    JSONObject baby = Network.parseJSONObjectValue(event, "baby");

                                    int babyid = Network.parseIntValue(baby, "babyid", 0);

                                    // A leave request whose event has a canceled object with an id
                                    // is skipped, so a canceled request neither shows a marker nor
                                    // removes the child from the default selection.
                                    JSONObject askforleave = Network.parseJSONObjectValue(event, "event");
                                    if (askforleave != null) {
                                        JSONObject canceled = askforleave.optJSONObject("canceled");
                                        boolean isCanceled = (canceled != null && canceled.has("id"));
                                        if (isCanceled) {
                                            continue;
                                        }
                                    }

                                    // As with absences, one record per baby is kept: the
                                    // earliest-starting one.
                                    askforleaveArray_temp = askforleaveArray.get(babyid);

                                    if (askforleaveArray_temp != null) {

                                        // event time
                                        GregorianCalendar beginDate;
                                        JSONObject time = askforleaveArray_temp.optJSONObject("time");
                                        beginDate = BabyEvent.parseDateTimeValue(time);

                                        GregorianCalendar eventBeginDate;
                                        JSONObject eventTime = event.optJSONObject("time");
                                        eventBeginDate = BabyEvent.parseDateTimeValue(eventTime);

                                        // 同一天有多筆事件, 取最早的一筆即可
                                        if (eventBeginDate.before(beginDate)) {
                                            askforleaveArray.put(babyid, event);
                                        }

                                    } else {
                                        askforleaveArray.put(babyid, event);
                                    }

                                }
                            }

                            // The default selection is updated only on success; the adapter
                            // redraws either way.
                            selectAllExcept();
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Turns each child entry of the vehicle into a BabyInformation and appends it to list, with
     * the photo path taken from the child's logo and the department copied from BabyList when that
     * baby is known there.
     */
    private void updateChildList(JSONObject vehicle) {

        ArrayList<Integer> existList = new ArrayList<>();
        JSONArray children = SchoolBus.getVehicleChildren(vehicle);
        if (children != null && children.length() > 0) {

            for (int i = 0; i < children.length(); i++) {
                JSONObject child = (JSONObject) children.opt(i);
                int babyId = SchoolBus.getChildId(child);

                BabyInformation info = new BabyInformation(babyId);

                info.updateBabyInfo(child);
                info._photo = child.optString("logo");
                BabyInformation temp = BabyList.getInstance().getBabyById(babyId);

                if (temp != null) {
                    info._departmentId = temp._departmentId;
                    info._departmentName = temp._departmentName;
                }

                this.list.add(info);

                existList.add(babyId);
            }
        }

        // 去除不存在的小孩
        if (mSelectedList.size() > 0) {
            // Drops ids that are no longer among the vehicle's children; for example, with [4, 5,
            // 9] selected and children 4 and 5, id 9 is removed and the button shows a count of 2.
            ArrayList<Integer> removeList = (ArrayList<Integer>) mSelectedList.clone();
            removeList.removeAll(existList);

            if (removeList.size() > 0) {
                mSelectedList.removeAll(removeList);
                showSelectedCount();
                btnOk.setEnabled(mSelectedList.size() > 0);
            }

        }

        // If the select-all segment is checked, the selection is rebuilt from the new list so that
        // children who just joined are ticked as well.
        if (mSegControl.getCheckedRadioButtonId() == R.id.seg_selection_all) {
            doSelectAll();
            showSelectedCount();
            btnOk.setEnabled(mSelectedList.size() > 0);
        }
    }

    /**
     * Builds the default selection only in default mode: once two query successes have been
     * counted it fills mSelectedList with every child once, and on each call it strips any id
     * found in either map.
     */
    private void selectAllExcept() {
        if (isDefaultAll) {
            // For example, with children 1, 2 and 3, baby 2 absent and baby 3 on leave, the second
            // success selects 1, 2 and 3 and then removes 2 and 3, leaving [1] and a count of 1.
            if (isQueryCount >= 2) {
                isDefaultAll = false;
                mSelectedList.clear();
                for (BabyInformation baby : this.list) {
                    mSelectedList.add(baby._babyid);
                }
            }

            // 濾除請假小孩
            if (absenceArray.size() > 0) {
                // The cast to Integer makes ArrayList.remove delete the id by value instead of
                // treating it as an index.
                for (int i = 0; i < absenceArray.size(); i++) {

                    int key = absenceArray.keyAt(i);
                    mSelectedList.remove((Integer) key);
                }
            }

            if (askforleaveArray.size() > 0) {
                for (int i = 0; i < askforleaveArray.size(); i++) {

                    int key = askforleaveArray.keyAt(i);
                    mSelectedList.remove((Integer) key);
                }
            }

            // The result no longer matches either segment, so the control is unchecked before the
            // count and the done button are refreshed.
            mSegControl.clearCheck();
            showSelectedCount();
            btnOk.setEnabled(mSelectedList.size() > 0);
        }
    }

    /**
     * Used by the back button after the vehicle was removed. If an SBEntryFragment is on the
     * stack, its "loaded" argument is set to false and the stack is popped back to it, which stays
     * shown because the flags are 0. Otherwise, if a GroupChatFragment exists, the whole back
     * stack is popped; if neither exists, only this fragment is popped.
     */
    private void jump2Fragment() {

        FragmentManager manager = getActivity().getSupportFragmentManager();

        SBEntryFragment busEntry = (SBEntryFragment) manager.findFragmentByTag(SBEntryFragment.class.getName());

        if (busEntry != null) {
            busEntry.getArguments().putBoolean("loaded", false);
            manager.popBackStackImmediate(busEntry.getClass().getName(), 0);
        } else {
            GroupChatFragment groupChat = (GroupChatFragment) manager.findFragmentByTag(GroupChatFragment.class.getName());

            if (groupChat != null) {
                manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }

            popSelfFragment();
        }
    }

    /**
     * Error codes 0 and -5 get the refresh-finished label and any other code gets the failure
     * label; the header keeps that label for 800 ms before the refresh completes.
     */
    private void setRefreshComplete(int error) {
        String label;
        // 0 與 -5 視為刷新完成
        if (error == 0 || error == -5) {
            label = getString(R.string.main_refreshend);
        } else {
            label = getString(R.string.main_refresh_failed);
        }

        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(label);
        mPullToRefreshListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mPullToRefreshListView == null) return;
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 800);
    }

    // 儲存
    private void onClickSave() {

        // The listener gets the live mSelectedList instance, not a copy, and the fragment then
        // pops itself whether or not a listener was set.
        if (mOnSelectedBabyListener != null) {
            mOnSelectedBabyListener.onSelectedBabyList(mSelectedList);
        }

        popSelfFragment();
    }

    /**
     * Replaces the action bar's custom view with a selection layout and wires three parts: a back
     * button, a done button that shows the count, and a select-all / deselect segment control.
     */
    private void setActionBarSelection() {
        getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
        View customView = getActionBarBaseActivity().getActionBar().getCustomView();

        FrameLayout frameLayout = (FrameLayout) customView.findViewById(R.id.leftContainer);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        ImageButton backButton = (ImageButton) inflater.inflate(R.layout.btn_back, null, false);
        if (backButton != null) {
            frameLayout.removeAllViews();
            frameLayout.addView(backButton);

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // After the shown vehicle was removed, a plain pop could return to a screen
                    // for a vehicle that no longer exists, so jump2Fragment chooses the
                    // destination instead.
                    if (isVehicleRemove) {
                        jump2Fragment();
                    } else {
                        popSelfFragment();
                    }
                }
            });
        }

        // 設定 Next 按鈕 文字
        frameLayout = (FrameLayout) customView.findViewById(R.id.rightContainer);
        // btnOk must be assigned here before showSelectedCount, updateChildList or selectAllExcept
        // use it.
        btnOk = (Button) customView.findViewById(R.id.button);

        this.showSelectedCount();

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        // 設定全選按鈕
        mSegControl = (SegmentControl) customView.findViewById(R.id.segmentControl);
        // The control starts unchecked, and the listener is attached only afterwards, so this
        // first clear is not handled by it.
        mSegControl.clearCheck();
        mCheckedId = mSegControl.getCheckedRadioButtonId();

        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Repeated reports of the already-handled id are ignored; any id other than the
                // two segments falls through the switch and only refreshes the count and button.
                if (mCheckedId == checkedId) {
                    return;
                }

                mCheckedId = checkedId;

                switch (checkedId) {
                    case R.id.seg_selection_all:
                        // 全選
                        doSelectAll();
                        break;

                    case R.id.seg_selection_deselect:
                        // 不選取
                        doDeselect();
                        break;
                }

                showSelectedCount();

                btnOk.setEnabled(mSelectedList.size() > 0);
            }
        };

        mSegControl.setOnCheckedChangeListener(listener);

        btnOk.setEnabled(mSelectedList.size() > 0);
    }

    /**
     * The count is only written once btnOk exists, and the text is the done string followed by the
     * number of ticked ids in parentheses.
     */
    private void showSelectedCount() {
        if (btnOk != null) {
            btnOk.setText(getString(R.string.done) + "(" + mSelectedList.size() + ")");
        }
    }

    /**
     * Clears the whole selection; the caller updates the count and the button.
     */
    public void doDeselect() {
        mSelectedList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection with the id of each child in list, in list order, with no duplicates
     * as long as list has none.
     */
    public void doSelectAll() {
        mSelectedList.clear();

        for (BabyInformation info : list) {
            mSelectedList.add(info._babyid);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles one child; Integer boxing makes remove work by value. Any manual change unchecks the
     * segment control, because the selection may no longer be all or none.
     */
    public void onClickBaby(BabyInformation info) {
        if (mSelectedList.contains(info._babyid)) {
            mSelectedList.remove((Integer) info._babyid);
        } else {
            mSelectedList.add(info._babyid);
        }

        mSegControl.clearCheck();
        showSelectedCount();
        btnOk.setEnabled(mSelectedList.size() > 0);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the message for the marker dialog from the child's name, the department in full-width
     * parentheses when present, and the time range. An absence record wins when a child has both
     * kinds of record.
     */
    private void onClickAbsence(JSONObject absence, JSONObject askforleave) {
        String content = "";
        if (absence != null) {
            JSONObject baby = Network.parseJSONObjectValue(absence, "baby");
            content = "" + Network.parseStringValue(baby, "babyname", "");
            String depname = Network.parseStringValue(baby, "depname", "");
            if (!TextUtils.isEmpty(depname)) {
                content += "（" + depname + "）";
            }

            JSONObject eventObject = Network.parseJSONObjectValue(absence, "event");
            JSONArray times = Network.parseJSONArrayValue(eventObject, "time");
            // An absence must carry exactly two time entries; otherwise the method returns without
            // showing any dialog.
            if (times != null && times.length() == 2) {
                JSONObject time1 = times.optJSONObject(0);
                JSONObject time2 = times.optJSONObject(1);
                GregorianCalendar date1 = BabyEvent.parseDateTimeValue(time1);
                GregorianCalendar date2 = BabyEvent.parseDateTimeValue(time2);

                String times_str = getTimeRange(date1, date2);
                content = content + " : " + getString(R.string.absence_today_text, times_str);
            } else {
                return;
            }

        } else if (askforleave != null) {
            // A whole-day leave request shows the whole-day text, while any other request shows
            // its time1 to time2 range.
            JSONObject baby = Network.parseJSONObjectValue(askforleave, "baby");
            content = "" + Network.parseStringValue(baby, "babyname", "");
            String depname = Network.parseStringValue(baby, "depname", "");
            if (!TextUtils.isEmpty(depname)) {
                content += "（" + depname + "）";
            }

            JSONObject eventObject = Network.parseJSONObjectValue(askforleave, "event");
            boolean wholeDay = Network.parseBooleanExValue(eventObject, "wholeday", false);
            if (wholeDay) {
                content = content + " : " + getString(R.string.askforleave_today_text, getString(R.string.askforleave_wholeday));
            } else {
                JSONObject time1 = Network.parseJSONObjectValue(eventObject, "time1");
                JSONObject time2 = Network.parseJSONObjectValue(eventObject, "time2");
                GregorianCalendar date1 = BabyEvent.parseDateTimeValue(time1);
                GregorianCalendar date2 = BabyEvent.parseDateTimeValue(time2);

                String times_str = getTimeRange(date1, date2);
                content = content + " : " + getString(R.string.askforleave_today_text, times_str);
            }
        }

        // The dialog only displays the text, and both button callbacks are empty.
        ZDialogFragment.ZAlertDialogFragment dialogFragment = ZDialogFragment.ZAlertDialogFragment.newInstance(content, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {

            }

            @Override
            public void doNegativeClick() {

            }
        });
        dialogFragment.show(getFragmentManager(), "absence_time_dialog");
    }

    /**
     * Chooses how much of the date to print from how far apart begin and end are. Same calendar
     * day gives only HH:mm, such as "09:00 ~ 11:30". The same year with a different month or day
     * adds MM-dd, and different years print the full yyyy-MM-dd HH:mm.
     */
    public String getTimeRange(GregorianCalendar begin, GregorianCalendar end) {
        String timeString;
        SimpleDateFormat formatter;
        // The checks go year, month, then day, so both the month-differs and the day-differs
        // branches end up with the MM-dd format.
        if (begin.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {
            if (begin.get(Calendar.MONTH) == end.get(Calendar.MONTH)) {
                if (begin.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)) {
                    formatter = new SimpleDateFormat("HH:mm");
                } else {
                    formatter = new SimpleDateFormat("MM-dd HH:mm");
                }
            } else {
                formatter = new SimpleDateFormat("MM-dd HH:mm");
            }
        } else {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        // Both ends use the same formatter, joined by " ~ ".
        timeString = formatter.format(begin.getTime()) + " ~ " + formatter.format(end.getTime());

        return timeString;
    }

    /**
     * Row adapter over the fragment's list; it holds the fragment through WeakReferenceBaseAdapter
     * and reaches it with getReference() for clicks and the selection.
     */
    private class SBSelectBookAdapter extends WeakReferenceBaseAdapter<SBSelectBookFragment> {

        public SBSelectBookAdapter(SBSelectBookFragment host) {
            super(host);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * The adapter reads list directly, so item lookup and ids are not used: getItem returns
         * null and getItemId returns 0.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when no recycled view is given, and its child views are
            // cached in a ViewHolder tag for reuse.
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.babylist_item_bus_select, null);

                holder = new ViewHolder();
                // 預設大頭貼
                holder.image = (WebImageView) convertView.findViewById(R.id.image);
                holder.absence = (ImageView) convertView.findViewById(R.id.absence);
                holder.selector = (ImageView) convertView.findViewById(R.id.selector);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BabyInformation info = list.get(position);

            // Listeners are rebound on every call because recycled rows would otherwise keep
            // acting on the child they showed earlier.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getReference().onClickBaby(info);
                }
            });

            int id;
            if (info.isGirl()) {
                id = R.drawable.girl;
            } else {
                id = R.drawable.boy;
            }

            // With no photo path, the URL stays empty and the gender placeholder image is used;
            // otherwise the path is joined to the SSL domain with a slash.
            String url = "";
            if (info._photo != null && !info._photo.isEmpty()) {
                url = String.format("%s/%s", Network.getInstance().getDomainSSL(), info._photo);
            }

            holder.image.setImageURL(url, id, id);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setTag(Integer.valueOf(info._babyid));
            holder.title.setText(info._name);

            // A row shows as checked only when its baby id is in the fragment's mSelectedList.
            int who = getReference().mSelectedList.indexOf(Integer.valueOf(info._babyid));
            boolean select = who > -1;

            holder.selector.setImageResource(select ? R.drawable.selector_checked : R.drawable.selector_unchecked);

            // The marker appears when either map has a record for this baby and opens the dialog
            // for those records; otherwise it is hidden with GONE so a recycled row does not keep
            // an old marker.
            JSONObject absence = absenceArray.get(info._babyid);
            JSONObject askforleave = askforleaveArray.get(info._babyid);
            if (absence != null || askforleave != null) {
                holder.absence.setVisibility(View.VISIBLE);
                holder.absence.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickAbsence(absence, askforleave);
                    }
                });
            } else {
                holder.absence.setVisibility(View.GONE);
            }

            return convertView;
        }

        public final class ViewHolder {
            public WebImageView image;
            public ImageView absence;
            public ImageView selector;
            public TextView title;
        }

    }

    public interface OnSelectedBabyListener {
        void onSelectedBabyList(ArrayList<Integer> selectedList);
    }
}
