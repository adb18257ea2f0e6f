/*
 * Lists the unit's vehicles from the shared SchoolBus instance and pushes the route screen of the
 * one tapped. It registers as a vehicle-list delegate while its view exists, draws at once what
 * SchoolBus already holds, and queries for a fresh list only while the loaded argument is false.
 * onVehicleListChanged redraws on each update, and onQueryResult clears the flag after a failed
 * query so that the next view creation queries again.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.SchoolBus;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The school bus entry: the unit's vehicles; a tap opens the vehicle's route. The list is fetched
 * when the screen is shown while its "loaded" argument is false (the bus screens clear it when
 * they come back here after a vehicle changed or vanished).
 */
public class SBEntryFragment extends ZFragment implements SchoolBus.IVehicleListDelegate {
    /**
     * Kept in the arguments rather than in a field, so the flag lasts as long as the fragment and
     * its saved state.
     */
    private static final String ARG_KEY_LOADED = "loaded";

    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
    private ZListView mZListView;

    public static SBEntryFragment newInstance() {
        SBEntryFragment fragment = new SBEntryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.school_bus_entry_title);
        mZListView = new ZListView((ListView) view.findViewById(R.id.list), mItems, 1);
        SchoolBus.getInstance().addDelegate(this);
        // Draws the vehicles already held before any query, so a return to this screen shows the
        // list at once.
        onVehicleListChanged();
        if (!getArguments().getBoolean(ARG_KEY_LOADED)) {
            // Set before the query is sent, so a view created again while the query runs does not
            // send another.
            getArguments().putBoolean(ARG_KEY_LOADED, true);
            SchoolBus.queryBusList();
        }
    }

    @Override
    public void onDestroyView() {
        SchoolBus.getInstance().delDelegate(this);
        mZListView = null;
        super.onDestroyView();
    }

    @Override
    public void onVehicleListChanged() {
        // A callback after onDestroyView has no list to draw into.
        if (mZListView == null) {
            return;
        }
        mItems.clear();
        SchoolBus bus = SchoolBus.getInstance();
        for (int i = 0; i < bus.getVehicleCount(); i++) {
            // Entries without a "vehicle" object are skipped and get no row.
            final JSONObject vehicle = bus.getVehicleByIndex(i).optJSONObject("vehicle");
            if (vehicle == null) {
                continue;
            }
            ZListView.ZListSingleLineBadgeDetailItem item = new ZListView.ZListSingleLineBadgeDetailItem() {
                @Override
                public void onClick() {
                    // Each row's click keeps its own vehicle object, captured in this iteration of
                    // the loop.
                    pushZFragment(SBRouteFragment.newInstance(vehicle));
                }
            };
            item.setTitle(SchoolBus.getVehicleName(vehicle));
            mItems.add(item);
        }
        mZListView.notifyDataSetChanged();
    }

    /** A failed fetch may be tried again: the next showing fetches anew. */
    @Override
    public void onQueryResult(int resultCode) {
        // A success leaves the flag set, so later showings reuse the list SchoolBus already holds.
        if (resultCode != 0 && getArguments() != null) {
            getArguments().putBoolean(ARG_KEY_LOADED, false);
        }
    }
}
