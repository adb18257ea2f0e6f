/*
 * Edit screen for an appetite event with a date-time picker, a radio group of appetite levels and
 * a free-text detail field. Listeners copy each user change into the mCurrent fields through the
 * modify methods. resetUI fills those fields, and then the views, either with defaults for a new
 * event or with values parsed from mEventInfo. getEventInformation packs them into the event JSON.
 * When the event is not editable, the controls are locked after loading.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeDialog;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppetiteFragment extends EventBaseFragment implements NumberTimePicker.OnValueChangeListener {

    /**
     * Snapshot of the stored event's values; only state and detail are copied into the working
     * fields, and appetite is parsed but not reused.
     */
    private static class EventData {
        String appetite;
        int state;
        String detail;
    }

    /*--- UI ---*/
    ChoiceDateTimeView mChoiceDateTimeView;
    RadioGroup mSegmentControl;
    EditText mEditText;
    TextView mDoubleTapTip;

    /*--- AppetiteFragment ---*/

    /** 原始数据对象 */
    EventData mOriginalData;

    /** 记录当前日期时间  */
    GregorianCalendar mCurrentDateTime;

    /** 记录用户输入数据 */
    int mCurrentState;
    String mCurrentDetail;
    
    /**
     * mEventDate changes only when ChoiceDateTimeView.isSameCalendar reports a difference, while
     * the working value is always replaced.
     */
    private void modifyDateTime(final GregorianCalendar datetime) {
        final boolean hasChanged = !ChoiceDateTimeView.isSameCalendar(mCurrentDateTime, datetime);
        mCurrentDateTime = datetime;

        // 日期变化了需要改变原始数据
        if (hasChanged) {
            mEventDate = datetime;
        }
    }

    private void modifyState(int state) {
        mCurrentState = state;
    }

    private void modifyDetail(String detail) {
        mCurrentDetail = detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.event_appetite, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Save starts enabled and is turned off again below for read-only events.
        super.enableRightTextButton(true);

        mChoiceDateTimeView = (ChoiceDateTimeView)view.findViewById(R.id.choiceDateTimeView);
        mChoiceDateTimeView.getImageButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog starts from the shown calendar and reports back through
                // onValueChange, which this fragment implements.
                ChoiceDateTimeDialog dialog = ChoiceDateTimeDialog.newInstance(mChoiceDateTimeView.getCalendar());
                dialog.setOnDateTimeChangeListener(AppetiteFragment.this);
                dialog.show(AppetiteFragment.this.getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        mSegmentControl = (RadioGroup)view.findViewById(R.id.segmentcontrol);
        mSegmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps buttons to the stored index: much is 1, little is 2, and any other checked
                // id is 0.
                int state = 0;
                switch (checkedId) {
                case R.id.state_much:
                    state = 1;
                    break;
                case R.id.state_little:
                    state = 2;
                    break;
                }
                modifyState(state);
            }
        });

        mEditText = (EditText)view.findViewById(R.id.detail);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every text change, including setText in resetUI, is copied into mCurrentDetail,
                // so getEventInformation sees the latest text.
                modifyDetail(text.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });
        mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
        TextUtility.applyTextSizeSetting(mEditText);
        
        mDoubleTapTip = (TextView)view.findViewById(R.id.doubleTapTip);

        // Runs after every view is found, because resetUI writes into all of them.
        resetUI();

        // Read-only mode disables save and the radio group. INVISIBLE hides the picker button but
        // keeps its layout space.
        if (!mEventEditable) {
            super.enableRightTextButton(false);
            mChoiceDateTimeView.getImageButton().setEnabled(false);
            mChoiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
            mSegmentControl.setEnabled(false);
            applyEditTextReadOnly(mEditText, mBabyId);
        } else {
            // The double-tap tip stays visible only in read-only mode.
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onValueChange(NumberTimePicker picker, GregorianCalendar calendar) {
        mChoiceDateTimeView.setCalendar(calendar);
        // The picked calendar is written into the view first, and the working value is then read
        // back from the view.
        modifyDateTime(mChoiceDateTimeView.getCalendar());
    }

    private void resetUI() {

        // Defaults for a new event: state 0 and empty detail.
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentState = 0;
        mCurrentDetail = "";

        if (mEventInfo != null) {
            // 检索原始数据
            mOriginalData = new EventData();
            // Missing keys fall back to null appetite, index 0 and empty detail.
            mOriginalData.appetite = Network.parseStringValue(mEventInfo._event, "appetite", null);
            mOriginalData.state = Network.parseIntValue(mEventInfo._event, "index", 0);
            mOriginalData.detail = Network.parseStringValue(mEventInfo._event, "detail", "");

            // 重置当前数据为原始数据
            mCurrentDateTime = (GregorianCalendar)mEventInfo._time.clone();
            mCurrentState = mOriginalData.state;
            mCurrentDetail = new String(mOriginalData.detail);
        }

        mChoiceDateTimeView.setCalendar(mCurrentDateTime);
        segmentSelectItem(mSegmentControl, mCurrentState);
        mEditText.setText(mCurrentDetail);
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();
        // The date of the working time is written into the base event info's _time.
        ChoiceDateTimeView.setCalendarWithDate(eventInfo._time, mCurrentDateTime);

        JSONObject data = new JSONObject();

        try {
            data.put("type", mEventType.getEvent());
            // The label is the selected button's text, and the index is the numeric state (0, 1 or
            // 2).
            data.put("appetite", getSegmentSelectedItemText(mSegmentControl));
            data.put("index", mCurrentState);
            // An empty detail is left out of the JSON entirely.
            if (!mCurrentDetail.isEmpty()) {
                data.put("detail", mCurrentDetail);
            }
        } catch (JSONException e) {
            // A JSONException is only logged; whatever keys were already put stay in the object.
            e.printStackTrace();
        }

        eventInfo._event = data;
        return eventInfo;
    }
}
