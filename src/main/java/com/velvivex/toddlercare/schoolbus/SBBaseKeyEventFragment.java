/*
 * Base class for school bus screens that work with one key-event receipt per child. onCreate
 * indexes the vehicle's children by child id. A subclass calls queryReceiptList, which registers
 * this fragment as observer, shows a delayed progress dialog and requests receipts for the event
 * key. onQueryReceiptListRes unregisters right away, then through runOnResume either rebuilds
 * mReceipts and calls onRefreshUI, or shows an alert whose buttons close the fragment.
 */
package com.velvivex.toddlercare.schoolbus;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.schoolbus.fragment.BaseDelegateFragment;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBBaseKeyEventFragment extends BaseDelegateFragment implements BabyEvent.QueryReceiptListObserver {

    protected final static String TAG_QUERY_KEY_EVENT_PROGRESS = "tag_query_key_event_progress";
    protected final static String TAG_QUERY_KEY_EVENT_ALERT = "tag_query_key_event_alert";

    protected final static String TAG_EDIT_EVENT_PROGRESS = "tag_edit_event_progress";
    protected final static String TAG_EDIT_EVENT_ALERT = "tag_edit_event_alert";

    protected final static String TAG_ASK_SINGLE_NOTIFY = "tag_ask_single_notify";

    protected JSONArray mJsonChildren;
    /**
     * Child JSON keyed by child id, built in onCreate; if two children share an id, the later one
     * wins.
     */
    protected final SparseArray<JSONObject> mSparseChild = new SparseArray<JSONObject>();

    protected ArrayList<EventInformation> mArrayInfo;

    /**
     * Receipts keyed by babyId. Each successful query replaces the whole map, and subclasses edit
     * entries in place.
     */
    protected final SparseArray<BabyEvent.ReceiptInfo> mReceipts = new SparseArray<BabyEvent.ReceiptInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJsonChildren = getVehicleChildren();
        mSparseChild.clear();
        for (int i = 0; i < mJsonChildren.length(); i++) {
            JSONObject json = mJsonChildren.optJSONObject(i);
            int id = SchoolBus.getChildId(json);
            mSparseChild.put(id, json);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void queryReceiptList() {
        // The observer is registered before the request is sent so that the response reaches this
        // fragment. It is removed in the callback, so each registration handles one response.
        BabyEvent.sInstance.registerReceiptListObserver(this);
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_KEY_EVENT_PROGRESS, false, 100L);
        BabyEvent.sInstance.queryReceiptList(getEventKey());
    }

    @Override
    public void onQueryReceiptListRes(final ArrayList<BabyEvent.ReceiptInfo> receipts, final int errorCode) {
        // Unregistering happens at once, outside runOnResume, so a later response cannot call this
        // fragment again before it resumes.
        BabyEvent.sInstance.unregisterReceiptListObserver(this);
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_KEY_EVENT_PROGRESS);
                if (errorCode == 0) {
                    // The map is cleared before refilling so that receipts absent from the new
                    // response do not linger. With duplicate babyIds, the last receipt kept is the
                    // one stored.
                    mReceipts.clear();
                    for (BabyEvent.ReceiptInfo receipt : receipts) {
                        mReceipts.put(receipt.babyId, receipt);
                    }

                    onRefreshUI();
                } else {
                    ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.school_bus_toddler_query_key_event_failed, new ZDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick() {
                            popSelfFragment();
                        }

                        @Override
                        public void doNegativeClick() {
                            popSelfFragment();
                        }
                    }).show(getFragmentManager(), TAG_QUERY_KEY_EVENT_ALERT);
                }
            }
        });
    }

    /**
     * Hook run only after a successful receipt query; it is empty here.
     */
    protected void onRefreshUI() {

    }
}
