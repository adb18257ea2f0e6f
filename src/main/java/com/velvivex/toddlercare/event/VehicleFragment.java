/*
 * Reads the event that EventBaseFragment holds in mEventInfo and fills the time and note views of
 * the event_vehicle layout. setEventEditable sets mEventEditable to false for this event.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.toddlercare.R;

/**
 * A school bus event (VEHICLE): the child got on or off the bus. The bus route records it, so it
 * is shown as recorded: when, and the note that came with it ("remark"). It can't be edited here.
 */
public class VehicleFragment extends EventBaseFragment {

    @Override
    protected void setEventEditable() {
        mEventEditable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView time = view.findViewById(R.id.time);
        TextView remark = view.findViewById(R.id.note);
        if (mEventInfo != null && mEventInfo._time != null) {
            // The time follows the device's 12- or 24-hour setting. Without a time the view keeps
            // its layout text.
            time.setText(DateFormat.getTimeFormat(requireContext()).format(mEventInfo._time.getTime()));
        }
        if (mEventInfo != null && mEventInfo._event != null) {
            // A missing remark shows as an empty string, because optString returns "" for it.
            remark.setText(mEventInfo._event.optString("remark"));
        }
    }
}
