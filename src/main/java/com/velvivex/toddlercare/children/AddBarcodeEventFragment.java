/*
 * Records a toddler's barcode attendance scan as an arrival or a departure. The layout depends on
 * the device's local hour: before noon it shows the arrival page, otherwise the leave page. A
 * button tap checks connectivity, shows a progress dialog and submits through
 * ToddlerEvent.sInstance.submitBarcodeScanEvent. The callback is handed to runOnResume before any
 * dialog is touched. On success, a parsed server time is shown in an alert; a 409 conflict shows
 * an already-recorded notice. Closing either alert refreshes the event list fragment and pops this
 * fragment.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class AddBarcodeEventFragment extends ZFragment {

    private static final String TAG_PROGRESS = "tag_progress";
    private static final String TAG_FAILED = "tag_failed";
    private static final String TAG_ALERT = "tag_alert";

    private final static String ARG_KEY_URL = "url";
    private final static String ARG_KEY_TODDLER_ID = "toddler_id";
    private final static String ARG_KEY_FROM = "from";

    /**
     * Packs the URL, toddler id and caller tag into the argument Bundle, which the framework keeps
     * across fragment re-creation. The getters below read these values back from it.
     */
    static public AddBarcodeEventFragment newInstance(String aURL, int aToddlerId, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_URL, aURL);
        args.putInt(ARG_KEY_TODDLER_ID, aToddlerId);
        args.putString(ARG_KEY_FROM, from);

        AddBarcodeEventFragment f = new AddBarcodeEventFragment();
        f.setArguments(args);
        return f;
    }

    private final String getArgKeyUrl() {
        return getArguments().getString(ARG_KEY_URL);
    }

    private final int getToddlerId() {
        // Bundle.getInt returns 0 when the key is absent, so a fragment built without newInstance
        // submits for toddler id 0.
        return getArguments().getInt(ARG_KEY_TODDLER_ID);
    }

    private final String getFrom(){
        return getArguments().getString(ARG_KEY_FROM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // HOUR_OF_DAY runs 0–23 in the default time zone. For example, 11:59 gives 11, so the
        // arrival layout is used; 12:00 gives 12, so the leave layout is used.
        GregorianCalendar c = new GregorianCalendar();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        //上午显示到达页面
        if (hour < 12) {
            return inflater.inflate(R.layout.add_barcode_event, null);
        } else {
            //下午显示离开页面
            return inflater.inflate(R.layout.add_barcode_event_leave, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.add_barcode_event_title);

        // Each lookup is used without a null check, so both layouts must define the arrival, leave
        // and cancel ids.
        Button btn = (Button) view.findViewById(R.id.arrival);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickArrival();
            }
        });

        btn = (Button) view.findViewById(R.id.leave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeave();
            }
        });

        btn = (Button) view.findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
    }

    private void onClickArrival() {
        // These operator strings are sent to the server and are also compared in checkEvent and
        // getEventCodeNotifyString, so all three places must agree.
        submitAddToddlerEvent("arrival");
    }

    private void onClickLeave() {
        submitAddToddlerEvent("departure");
    }

    private void onClickCancel() {
        this.popSelfFragment();
    }

    private void submitAddToddlerEvent(final String operator) {
        // Returning before showProgress means no progress dialog is left open when the device is
        // offline.
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The tag must match the one passed to hideProgress in the callback, or the dialog would
        // stay on screen.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);

        ToddlerEvent.sInstance.submitBarcodeScanEvent(getToddlerId(), operator, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long aId, final String result, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);
                        // Error 0 is success. HTTP 409 is handled as an already-recorded event and
                        // still ends in a refresh and pop. Any other code only shows a toast and
                        // leaves the page open, so the user can retry.
                        if (error == 0) {
                            // If checkEvent shows the time alert, that alert's buttons do the
                            // refresh and pop. The immediate refresh and pop below run only when
                            // no time could be parsed.
                            if (checkEvent(result, operator)){
                                return;
                            }
                            onEventSuccess();
                            AddBarcodeEventFragment.this.popSelfFragment();
                        } else if (error == HttpURLConnection.HTTP_CONFLICT) {
                            showAlreadyExist(operator);
                        } else {
                            Toast.makeText(getActivity(), R.string.add_barcode_event_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the result parses as a JSON object whose "time" object
     * BabyEvent.parseDateTimeValue can read. The time is then formatted as 24-hour HH:mm (for
     * example 08:05), put into the arrival or leave template, and that text is put into the
     * success template. A non-JSON result or a missing time returns false.
     */
    private boolean checkEvent(String result, String operator){
        JSONObject json = Network.parseJSONObject(result);
        if (json != null) {
            JSONObject tObject = json.optJSONObject("time");
            GregorianCalendar time = BabyEvent.parseDateTimeValue(tObject);
            if (time != null) {
                Date date = time.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                String dateStr = dateFormat.format(date);
                String strLeaveType = "";
                // Any operator other than exactly "arrival" gets the leave wording.
                if(operator.equals("arrival")){
                    strLeaveType = String.format(getContext().getString(R.string.add_barcode_event_time_arrival), dateStr);
                }else{
                    strLeaveType = String.format(getContext().getString(R.string.add_barcode_event_time_leave), dateStr);
                }
                // Both buttons do the same thing, so dismissing the alert either way completes the
                // flow.
                ZDialogFragment.ZAlertDialogFragment.newInstance(
                        String.format(getContext().getString(R.string.add_barcode_event_toddler_sucess), strLeaveType), new ZDialogFragment.OnDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick() {
                                onEventSuccess();
                                AddBarcodeEventFragment.this.popSelfFragment();
                            }

                            @Override
                            public void doNegativeClick() {
                                onEventSuccess();
                                AddBarcodeEventFragment.this.popSelfFragment();
                            }
                        }).show(getFragmentManager(), TAG_ALERT);
                return true;
            }
        }
        return false;
    }

    private void showAlreadyExist(final String operator){
        ZDialogFragment.ZAlertDialogFragment.newInstance(getEventCodeNotifyString(operator),
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        onEventSuccess();
                        AddBarcodeEventFragment.this.popSelfFragment();
                    }

                    @Override
                    public void doNegativeClick() {
                        onEventSuccess();
                        AddBarcodeEventFragment.this.popSelfFragment();
                    }
                }).show(getFragmentManager(), TAG_ALERT);
    }

    /**
     * The comparison ignores case, and an operator that is neither value yields an empty message.
     */
    private String getEventCodeNotifyString(String operator){
        String result = "";
        if("arrival".equalsIgnoreCase(operator)){
            result = getString(R.string.add_barcode_event_success_arrival);
        }else if("departure".equalsIgnoreCase(operator)){
            result = getString(R.string.add_barcode_event_success_leave);
        }
        return result;
    }

    /**
     * Looks up the list fragment by the tag equal to its class name in the activity's support
     * fragment manager. If no fragment was added under that tag, nothing is refreshed.
     */
    public void onEventSuccess() {
        ToddlerEventListFragment f = (ToddlerEventListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ToddlerEventListFragment.class.getName());
        if(f != null){
            f.onEventSuccess();
        }
    }

}
