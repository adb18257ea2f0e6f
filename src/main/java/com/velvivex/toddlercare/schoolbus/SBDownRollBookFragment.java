/*
 * Roll-call screen for children getting off the bus. onCreate reads the vehicle and starts the
 * receipt query. onRefreshUI sorts children that have receipts into an on-board group and an off
 * group from their downrollcall and uprollcall flags. A ListView shows one row per group, each row
 * holding a GridView of children. Tapping a child submits an edited copy of that child's event
 * with downrollcall set from the group, and a success stores the copy and rebuilds both groups.
 * The done button either shows the arrive or leave dialog or closes the screen.
 */
package com.velvivex.toddlercare.schoolbus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.SchoolBus;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SBDownRollBookFragment extends SBBaseKeyEventFragment {

    /**
     * Argument key for a GregorianCalendar. newInstance puts no value under it, so the dialog
     * appears only when a caller adds one to the arguments.
     */
    public static final String KEY_ARGS_ARRIVE_LEAVE_TIME = "key_arrive_leave_time";

    private ListViewAdapter adapter;
    private ListView listView;
    JSONObject mJsonVehicle;

    //Group that stores the data
    private List<List<BabyInformation>> groupList = new ArrayList<>();

    //Group title stored
    private List<Integer> title = new ArrayList<>();

    /**
     * Two groups: children still on board and children who got off
     */
    List<BabyInformation> list1 = new ArrayList<>();
    List<BabyInformation> list2 = new ArrayList<>();


    public static SBDownRollBookFragment newInstance() {
        Bundle args = new Bundle();

        SBDownRollBookFragment fragment = new SBDownRollBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJsonVehicle = getVehicle();
        // The query starts before any view exists, and onRefreshUI checks listView for null.
        queryReceiptList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.school_bus_rollbook_fragment, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.school_bus_roll_book);

        super.setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = getArguments();
                // Without a stored time this is null and the click falls through to closing the
                // fragment.
                GregorianCalendar arriveLeaveTime = (GregorianCalendar) args.getSerializable(KEY_ARGS_ARRIVE_LEAVE_TIME);
                if (null != arriveLeaveTime) {
                    SBArriveLeaveEvent.showArriveLeaveDialog(SBDownRollBookFragment.this, getDirection(), arriveLeaveTime);
                    return;
                }

                popSelfFragment();
            }
        });


        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter holds the same title list that is filled just below, so the later additions
        // are visible to it. Row count equals the number of titles.
        adapter = new ListViewAdapter(this, title);
        title.clear();
        title.add(R.string.school_bus_children_on);
        title.add(R.string.school_bus_children_off);

        groupList.clear();

        // Index 0 is the on-board group and index 1 is the off group. This index is the
        // groupPosition that onRollCall turns into the new downrollcall value.
        groupList.add(list1); //Store boarding a child
        groupList.add(list2); //Store the getOff child
    }

    @Override
    protected void onRefreshUI() {
        // Both groups are rebuilt from scratch on every refresh. With no receipts they stay empty.
        list1.clear();
        list2.clear();

        if (mReceipts.size() > 0) {
            for (int i = 0; i < mJsonChildren.length(); i++) {
                JSONObject json = mJsonChildren.optJSONObject(i);
                int id = SchoolBus.getChildId(json);

                BabyInformation bmCheckChild = new BabyInformation(id);
                bmCheckChild.updateBabyInfo(json);
                // The photo shown comes from the child's "logo" field.
                bmCheckChild._photo = json.optString("logo");


                BabyEvent.ReceiptInfo temp = mReceipts.get(id);
                if (temp != null) {
                    int downRollCall = temp.info._event.optInt("downrollcall");
                    int upRollCall = temp.info._event.optInt("uprollcall");
                    // downrollcall is checked first, so a child with both flags at 1 lands in the
                    // off group. A child with neither flag at 1, or with no receipt, appears in
                    // neither group.
                    if (downRollCall == 1) {
                        list2.add(bmCheckChild);
                    } else if (upRollCall == 1) {
                        list1.add(bmCheckChild);
                    }
                }

            }
        }
        // Data filled
        if (listView != null) {
            // The first refresh attaches the adapter, and later refreshes only notify it.
            if (listView.getAdapter() != null) {
                adapter.notifyDataSetChanged();
            } else {
                listView.setAdapter(adapter);
            }
        }

    }

    /**
     * @param groupPosition  Group position
     * @param childPosition  The position in the group
     * @param bmInformatioin baby data
     */
    public void onGridViewItemClick(int groupPosition, int childPosition, BabyInformation bmInformatioin) {
        // Tapping a child that has no receipt does nothing.
        if (mReceipts.size() > 0) {
            int id = bmInformatioin._babyid;
            BabyEvent.ReceiptInfo temp = mReceipts.get(id);
            if (temp != null) {
                onRollCall(groupPosition, temp);
            }
        }

    }

    private void onRollCall(final int groupPosition, final BabyEvent.ReceiptInfo receipt) {
        if (receipt.info != null && receipt.info._event != null) {
            // Edits go to a clone, so the stored receipt stays unchanged until the server accepts
            // the change, and stays as it was after a failure.
            final EventInformation info = (EventInformation) receipt.info.clone();
            // A tap in group 0 sets downrollcall to 1 and moves the child off. A tap in group 1
            // sets it to 0, which returns the child to the on-board group only if uprollcall is 1;
            // otherwise the child disappears from both groups.
            int rollCall = groupPosition == 0 ? 1 : 0;
            try {
                info._event.put("downrollcall", rollCall);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_EDIT_EVENT_PROGRESS, false, 100L);
            BabyEvent.sInstance.submitEditEvent(receipt.babyId, info, true, new Network.OnOpResult() {
                @Override
                public void onOpResult(long idx, String url, JSONObject result, final int error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_EDIT_EVENT_PROGRESS);
                            if (error == 0) {
                                // The receipt object is the one held in mReceipts, so swapping in
                                // the edited info lets onRefreshUI regroup the child.
                                receipt.info = info;
                                onRefreshUI();
                            } else {
                                // The generic message is the default; RC_AUTHENTICATION and 1076
                                // each map to their own string.
                                int resID = R.string.school_bus_single_notify_ask_error;
                                switch (error) {
                                    case Network.RC_AUTHENTICATION:
                                        resID = R.string.event_modify_1075;
                                        break;
                                    case 1076:
                                        resID = R.string.event_modify_1076;
                                        break;
                                }
                                Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * ListView adapter showing one grid of children per group
     */
    public class ListViewAdapter extends WeakReferenceBaseAdapter<SBDownRollBookFragment> {

        private List<Integer> list;

        public ListViewAdapter(SBDownRollBookFragment reference, List<Integer> list) {
            super(reference);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int groupPosition, final View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(getContext(), R.layout.item_list_grid, null);
                holder.gridView = (GridView) view.findViewById(R.id.gv_child_child_item);
                holder.title = (TextView) view.findViewById(R.id.title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The title resource is used as a format string with the group's size as its argument,
            // so three children on board put 3 into the on-board title.
            String text = String.format(getString(list.get(groupPosition)), groupList.get(groupPosition).size());
            holder.title.setText(text);

            // A fresh grid adapter is made on each bind over the live group list, so the grid
            // shows that group's current contents.
            GridViewAdapter gridViewAdapter = new GridViewAdapter(getContext(), groupList.get(groupPosition));
            holder.gridView.setAdapter(gridViewAdapter);

            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int childPosition, long l) {
                    // The child is read from the tag set in GridViewAdapter.getView rather than
                    // looked up by childPosition.
                    final BabyInformation bmInformatioin = (BabyInformation) view.getTag(R.id.tag_first);
                    getReference().onGridViewItemClick(groupPosition, childPosition, bmInformatioin);
                }
            });
            return view;
        }

        class ViewHolder {
            GridView gridView;
            TextView title;
        }
    }


    /**
     * Grid of one group's children showing name and picture. Its list is the group list itself, so
     * clearing and refilling in onRefreshUI changes what the grid shows.
     */
    public class GridViewAdapter extends BaseAdapter {

        private Context context;
        private List<BabyInformation> list;

        public GridViewAdapter(Context context, List<BabyInformation> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.school_bus_baby_item, null);
                holder.name = (TextView) view.findViewById(R.id.title);
                holder.image = (WebImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(list.get(position)._name);
            BabyUtility.displayBabyImageView(list.get(position), holder.image);
            // A keyed tag stores the child next to the holder tag, so the click listener can
            // recover which child was tapped.
            view.setTag(R.id.tag_first, list.get(position));
            return view;
        }

        class ViewHolder {
            WebImageView image;
            TextView name;
        }
    }


}
