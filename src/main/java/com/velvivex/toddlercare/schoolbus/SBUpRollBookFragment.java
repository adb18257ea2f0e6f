/*
 * Roll-call screen for a vehicle's children, split into two grid sections: children not yet marked
 * as boarded and children marked as boarded, based on the uprollcall field of each child's receipt
 * event. Sections are rebuilt in onRefreshUI from the inherited mReceipts, keyed by baby id, and
 * mJsonChildren. Tapping a child sends an edited copy of its event with uprollcall flipped, which
 * moves the child to the other section once the server accepts. The fragment registers as a
 * vehicle delegate in onViewCreated and unregisters in onDestroyView; closing the vehicle prompts
 * a pop back past the map screen.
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
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.FastClickUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SBUpRollBookFragment extends SBBaseKeyEventFragment implements SchoolBus.IVehicleDelegate {
    private ListViewAdapter adapter;
    private ListView listView;
    JSONObject mJsonVehicle;
    /**
     * Section data read by position: index 0 is list1 (not boarded) and index 1 is list2
     * (boarded), in the same order as title.
     */
    private List<List<BabyInformation>> groupList = new ArrayList<>();
    /**
     * String resource ids for the section headers; each one is a format string that takes its
     * section's child count.
     */
    private List<Integer> title = new ArrayList<>();

    /**
     * These instances are cleared and refilled in place by onRefreshUI, so groupList keeps
     * pointing at live data.
     */
    List<BabyInformation> list1 = new ArrayList<>();
    List<BabyInformation> list2 = new ArrayList<>();

    public static SBUpRollBookFragment newInstance() {
        Bundle args = new Bundle();
        SBUpRollBookFragment f = new SBUpRollBookFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJsonVehicle = getVehicle();
        // Clearing before adding keeps exactly two entries in each list even if onCreate runs
        // again on this instance.
        title.clear();
        title.add(R.string.school_bus_children_un_up);
        title.add(R.string.school_bus_children_up);
        groupList.clear();
        groupList.add(list1);
        groupList.add(list2);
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
        super.setImageButton(R.layout.btn_absence, new View.OnClickListener() {
            // Absence
            @Override
            public void onClick(View v) {
                // The absence screen receives the vehicle and the id of every child that has a
                // receipt, taken from the keys of mReceipts.
                ArrayList<Integer> childrenIds = new ArrayList<>();
                for (int i = 0; i < mReceipts.size(); i++) {
                    int babyId = mReceipts.keyAt(i);
                    childrenIds.add(babyId);
                }
                pushZFragment(SBAbsenceChildrenFragment.newInstance(getVehicle(), childrenIds));
            }
        });

        // Paired with delDelegate in onDestroyView, so vehicle callbacks only arrive while the
        // view exists.
        com.velvivex.toddlercare.data.SchoolBus.getInstance().addDelegate(this);

        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter gets only the header list; it reads each section's children from groupList
        // through its reference to this fragment.
        adapter = new ListViewAdapter(this, title);
        listView.setAdapter(adapter);
        queryReceiptList();
    }

    @Override
    protected void onRefreshUI() {
        // For each child, builds a BabyInformation from its JSON, with the photo taken from
        // "logo", and finds its receipt by id. Children without a receipt are left out. uprollcall
        // equal to 1 sends a child to list2, anything else to list1. Example: three children, two
        // with receipts flagged 1 and 0, give one child per section and omit the third.
        list1.clear();
        list2.clear();
        if (mReceipts.size() > 0) {
            for (int i = 0; i < mJsonChildren.length(); i++) {
                JSONObject jsonChild = mJsonChildren.optJSONObject(i);
                int childId = com.velvivex.toddlercare.data.SchoolBus.getChildId(jsonChild);
                BabyInformation childInfo = new BabyInformation(childId);
                childInfo.updateBabyInfo(jsonChild);
                childInfo._photo = jsonChild.optString("logo");

                BabyEvent.ReceiptInfo receipt = mReceipts.get(childId);
                if (receipt != null) {
                    JSONObject jsonEvent = receipt.info._event;
                    boolean rollcall = jsonEvent.optInt("uprollcall") == 1;
                    if (rollcall) {
                        list2.add(childInfo);
                    } else {
                        list1.add(childInfo);
                    }
                }
            }
        }
        // Attaches the adapter if none is set yet, otherwise notifies it; each row's grid adapter
        // is rebuilt in getView.
        if (listView != null) {
            if (listView.getAdapter() != null) {
                adapter.notifyDataSetChanged();
            } else {
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * type is the section index passed from ListViewAdapter: 0 for not boarded, 1 for boarded. The
     * method returns early when there are no receipts or this child has none.
     */
    public void onGridViewItemClick(int type, int position, BabyInformation d) {
        int size = mReceipts.size();
        if (size <= 0) {
            return;
        }
        int childId = d._babyid;
        BabyEvent.ReceiptInfo receipt = mReceipts.get(childId);
        if (receipt == null) {
            return;
        }
        onRollCall(type, receipt);
    }

    private void onRollCall(int type, BabyEvent.ReceiptInfo receipt) {
        if (receipt.info == null || receipt.info._event == null) {
            return;
        }
        // Works on a clone and assigns it to receipt.info only after the server reports success.
        // Section 0 sets uprollcall to 1 and section 1 sets it to 0, so each tap moves the child
        // to the other section.
        final EventInformation info = (EventInformation) receipt.info.clone();
        int rollCall = type == 0 ? 1 : 0;
        try {
            info._event.put("uprollcall", rollCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tag shared with hideDelayedProgress in the reply callback.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "tag_edit_event_progress", false, 100L);
        BabyEvent.sInstance.submitEditEvent(receipt.babyId, info, true, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String result, JSONObject json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "tag_edit_event_progress");
                        // Success stores the edited info and rebuilds both sections.
                        // RC_AUTHENTICATION and 1076 get their own messages, and any other code
                        // gets the general notify error.
                        if (error == 0) {
                            receipt.info = info;
                            onRefreshUI();
                        } else {
                            int msgId = R.string.school_bus_single_notify_ask_error;
                            if (error == Network.RC_AUTHENTICATION) {
                                msgId = R.string.event_modify_1075;
                            } else if (error == 1076) {
                                msgId = R.string.event_modify_1076;
                            }
                            Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onVehicleOpen(JSONObject jsonVehicle) {

    }

    /**
     * Both dialog buttons pop to the SBMapFragment entry; flag 1 is POP_BACK_STACK_INCLUSIVE, so
     * the map entry itself is popped too.
     */
    @Override
    public void onVehicleClose(JSONObject jsonVehicle) {
        ZDialogFragment.ZAlertDialogFragment f = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_vehicle_group_close, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                getActivity().getSupportFragmentManager().popBackStackImmediate(SBMapFragment.class.getName(), 1);
            }

            @Override
            public void doNegativeClick() {
                getActivity().getSupportFragmentManager().popBackStackImmediate(SBMapFragment.class.getName(), 1);
            }
        });
        f.show(getFragmentManager(), "alert_group_vehicle_close");
    }

    @Override
    public void onVehicleRemove(JSONObject jsonVehicle) {

    }

    @Override
    public void onDestroyView() {
        com.velvivex.toddlercare.data.SchoolBus.getInstance().delDelegate(this);
        super.onDestroyView();
    }

    /**
     * One row per section header. Each row holds a grid of that section's children and reaches the
     * fragment through getReference.
     */
    public class ListViewAdapter extends WeakReferenceBaseAdapter<SBUpRollBookFragment> {
        private List<Integer> list;

        public ListViewAdapter(SBUpRollBookFragment c, List<Integer> list) {
            super(c);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(SBUpRollBookFragment.this.getContext(), R.layout.item_list_grid, null);
                holder.gridView = (GridView)convertView.findViewById(R.id.gv_child_child_item);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Header text is the title format filled with the section's size; three children in
            // list2 give the boarded header formatted with 3.
            String title = String.format(SBUpRollBookFragment.this.getString(list.get(position)), getReference().groupList.get(position).size());
            holder.title.setText(title);
            // A fresh grid adapter is built on every bind. The final position, which is the
            // section index, becomes the type passed to onGridViewItemClick.
            GridViewAdapter adapter = new GridViewAdapter(SBUpRollBookFragment.this.getContext(), getReference().groupList.get(position));
            holder.gridView.setAdapter(adapter);
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Continues only when FastClickUtility.isFastClick returns true. The baby
                    // comes from the tag_first tag that GridViewAdapter sets on each cell.
                    if (FastClickUtility.isFastClick()) {
                        BabyInformation d = (BabyInformation) view.getTag(R.id.tag_first);
                        ListViewAdapter.this.getReference().onGridViewItemClick(position, pos, d);
                    }
                }

            });

            return convertView;
        }

        class ViewHolder {
            GridView gridView;
            TextView title;
        }

    }

    /**
     * Cell adapter for one section: it shows each child's name and image and attaches the
     * BabyInformation to the cell for the click handler.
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

        class ViewHolder {
            WebImageView image;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.school_bus_baby_item, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.title);
                viewHolder.image = (WebImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(list.get(position)._name);
            BabyUtility.displayBabyImageView(list.get(position), viewHolder.image);
            // This keyed tag sits alongside the holder stored with setTag(Object), so view reuse
            // and click lookup do not overwrite each other.
            convertView.setTag(R.id.tag_first, list.get(position));

            return convertView;
        }
    }
}
