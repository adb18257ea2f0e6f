/*
 * Creates or edits a milk-feeding event: time, milk type (nature or compound), volume and an
 * optional note. Volume is picked on a standard scale (10 to 300 ml in 10 ml steps) or a precision
 * scale (1 to 100 ml in 1 ml steps). onViewCreated seeds the current values from per-baby
 * settings, or from the stored event through EventData when editing. It then wires pickers whose
 * listeners call the modify* methods, which keep the mCurrent* values and the mSame* flags that
 * compare them with the original. onClickSave stores the current choices as the next defaults and
 * skips submission when nothing changed, and getEventInformation turns the current values into the
 * event JSON.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.toddlercare.R;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MilkFragment extends EventBaseFragment {
    /**
     * Parsed copy of the event being edited. It stays null for a new event, and while null the
     * modify* methods leave every mSame* flag false.
     */
    EventData mOriginalData;

    NumberTimePicker mNumberTimePicker;
    NumberPicker mMilkTypePicker;
    NumberPicker mMilkVolPicker;
    LinearLayout mLayerDetail;
    EditText mEditDetail;
    TextView mDoubleTapTip;
    TextView mMilkLabel;
    /**
     * 0 selects the standard scale and 1 selects the precision scale. The mode decides how
     * mCurrentVolIndex maps to millilitres.
     */
    int mRecordMode = 0;   // 紀錄奶量一般或精確
    boolean mSameDateTime;
    boolean mSameTypeIndex;
    boolean mSameVolIndex;
    boolean mSameDetail;
    GregorianCalendar mCurrentDateTime;
    String mCurrentDetail;
    int mCurrentTypeIndex;
    int mCurrentVolIndex;

    /**
     * True only when editing and all four fields still match the original. For a new event the
     * flags keep their default false, so saving always submits.
     */
    private boolean isAllTheSame() {
        boolean ret = this.mSameDateTime &&
                this.mSameTypeIndex &&
                this.mSameVolIndex &&
                this.mSameDetail;
        return ret;
    }

    private void modifyDateTime(GregorianCalendar newdt) {
        this.mCurrentDateTime = newdt;
        if (mEventInfo != null) {
            this.mSameDateTime = NumberTimePicker.isSameCalendar(this.mCurrentDateTime, this.mEventInfo._time);
        }
    }

    private void modifyTypeIndex(int newTypeIndex) {
        this.mCurrentTypeIndex = newTypeIndex;
        if (this.mOriginalData != null) {
            this.mSameTypeIndex = this.mCurrentTypeIndex == this.mOriginalData._index;
        }
    }

    /**
     * The same picker index means a different volume on the other scale. For example, index 4 is
     * 50 ml in standard mode but 5 ml in precision mode. So the volume counts as unchanged only if
     * the record mode is also unchanged.
     */
    private void modifyVolIndex(int newVolIndex) {
        this.mCurrentVolIndex = newVolIndex;
        if (this.mOriginalData != null) {
            this.mSameVolIndex =
                    this.mCurrentVolIndex == this.mOriginalData.getVolIndex() &&
                    this.mOriginalData._oldRecordMode == this.mOriginalData._recordMode;
        }
    }

    private void modifyDetail(String newDetail) {
        this.mCurrentDetail = newDetail;
        if (this.mOriginalData != null) {
            this.mSameDetail = TextUtility.isTextTheSame(this.mCurrentDetail, this.mOriginalData._detail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_milk, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentDateTime = super.generateCalendarByEventDate(this.mEventDate);

        // The defaults are per-baby settings written by onClickSave, so a new event starts with
        // the last saved type, volume index and scale.
        mCurrentTypeIndex = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_TYPEINDEX", 0L);
        mCurrentVolIndex = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_VOLINDEX", 0L);
        mRecordMode = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_PRECISION", 0L);

        if (mEventInfo != null) {
            mOriginalData = new EventData();
            mOriginalData._content = Network.parseStringValue(mEventInfo._event, "content", null);
            mOriginalData._index =  Network.parseIntValue(mEventInfo._event, "index", EventData.INDEX_NATURE);
            mOriginalData._vol = Network.parseIntValue(mEventInfo._event, "vol", EventData.VOL_MIN);
            mOriginalData._detail =  Network.parseStringValue(mEventInfo._event, "detail", null);

            // The scale is inferred from the stored volume. 120 ml is a multiple of 10, so it uses
            // the standard scale; 125 ml is not, so it uses the precision scale. The precision
            // scale caps at 100 ml, so checkVol below clamps 125 to 100.
            mRecordMode = mOriginalData._vol%10 > 0 ? 1 : 0;
            mOriginalData._oldRecordMode = mRecordMode;
            mOriginalData._recordMode = mRecordMode;

            // Clamping happens before getVolIndex so the picker index stays inside the options
            // list. In standard mode, 120 ml gives (120-10)/10 = 11.
            mOriginalData.checkIndex();
            mOriginalData.checkVol();

            this.mCurrentDateTime = (GregorianCalendar)mEventInfo._time.clone();
            this.mCurrentTypeIndex = mOriginalData._index;
            this.mCurrentVolIndex = mOriginalData.getVolIndex();
            this.mCurrentDetail = TextUtility.textCopy(mOriginalData._detail);

            // When editing, everything starts out equal to the original, and only picker or text
            // changes clear these flags.
            this.mSameDateTime = true;
            this.mSameTypeIndex = true;
            this.mSameVolIndex = true;
            this.mSameDetail = true;
        } else if (mRecordMode == 0 && mCurrentVolIndex > 29){
            mCurrentVolIndex /= 10;
        }

        enableRightTextButton(true);

        mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.numberTimePicker);
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker numberTimePicker, GregorianCalendar newValue) {
                modifyDateTime(newValue);
            }
        });


        // milk type
        mMilkTypePicker = (NumberPicker)view.findViewById(R.id.milkTypePicker);
        // The array order must match EventData: index 0 is INDEX_NATURE and index 1 is
        // INDEX_COMPOUND, because the picker value is stored directly as "index".
        String[] typeNames = {getString(R.string.event_milk_nature), getString(R.string.event_milk_compound)};

        applyNumberPickerEditTextStyle(mMilkTypePicker, typeNames[mCurrentTypeIndex]);
        mMilkTypePicker.setDisplayedValues(typeNames);
        mMilkTypePicker.setMaxValue(typeNames.length - 1);
        mMilkTypePicker.setMinValue(0);
        mMilkTypePicker.setValue(mCurrentTypeIndex);
        mMilkTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newValue) {
                modifyTypeIndex(newValue);
            }
        });


        // milk vol
        mMilkVolPicker = (NumberPicker)view.findViewById(R.id.milkVolPicker);
        String[] volNames = getMilkVols(mRecordMode);

        applyNumberPickerEditTextStyle(mMilkVolPicker, volNames[mCurrentVolIndex]);
        mMilkVolPicker.setDisplayedValues(volNames);
        mMilkVolPicker.setMaxValue(volNames.length - 1);
        mMilkVolPicker.setMinValue(0);
        mMilkVolPicker.setValue(mCurrentVolIndex);
        mMilkVolPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newValue) {
                modifyVolIndex(newValue);
            }
        });

        // milk record mode, normal or precision
        LinearLayout llPrecision = (LinearLayout) view.findViewById(R.id.ll_precision);
        CheckBox cbPrecision = (CheckBox) view.findViewById(R.id.cb_precision);
        // The check box reflects the scale chosen above. Toggling it rebuilds the volume options
        // through changeRecordMode.
        cbPrecision.setChecked(mRecordMode != 0);
        cbPrecision.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mRecordMode = 1;
                } else {
                    mRecordMode = 0;
                }
                changeRecordMode();
            }
        });
        ((ImageView)view.findViewById(R.id.iv_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.high_precision_record_info_milk);
                fragment.show(getFragmentManager(), "high_precision_record_info_milk");
            }
        });

        // detail
        mEditDetail = (EditText)view.findViewById(R.id.detail);
        mEditDetail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                modifyDetail(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A double-tap listener is attached to the note field, tied to this baby.
        mEditDetail.setOnClickListener(new TextUtility.DoubleClickListener(mEditDetail, mBabyId));
        TextUtility.applyTextSizeSetting(mEditDetail);

        mEditDetail.setText(mCurrentDetail);
        mDoubleTapTip = (TextView)view.findViewById(R.id.doubleTapTip);
        mLayerDetail = (LinearLayout)view.findViewById(R.id.layerDetail);

        // readonly mode
        if (mEventEditable == false) {
            super.enableRightTextButton(false);

            mNumberTimePicker.setEnabled(false);
            mMilkTypePicker.setEnabled(false);
            mMilkVolPicker.setEnabled(false);

            applyEditTextReadOnly(mEditDetail, mBabyId);

            cbPrecision.setEnabled(false);
        }
        else {
            mDoubleTapTip.setVisibility(View.GONE);
        }

        // multiple babies or batch event: show label only
        mMilkLabel = (TextView)view.findViewById(R.id.label);

        // For several babies or a batch event, only a label is shown. The type, volume, note and
        // precision inputs are hidden, and getEventInformation writes fixed values instead.
        if (mBabies != null || mBatchEvent) {
            mMilkTypePicker.setVisibility(View.GONE);
            mMilkVolPicker.setVisibility(View.GONE);

            mMilkLabel.setVisibility(View.VISIBLE);

            // 批次新增時隱藏 note 欄位
            mLayerDetail.setVisibility(View.GONE);
            llPrecision.setVisibility(View.GONE);
        }

        if (mBatchEvent) {
            super.enableRightTextButton(false) ;
        }
    }

    /**
     *
     * @param recordMode 標準或精確；0 標準 or 1 精確
     * @return String[] 依照不同模式返回對應的奶量選項
     */
    private String[] getMilkVols(int recordMode) {
        String unit = getString(R.string.event_babyfile_unit_ml);
        if(recordMode == 0) {
            String[] volNames = new String[EventData.VOL_COUNT];
            for(int i=0; i<volNames.length; i++) {
                int volKey = i*10 + 10;
                volNames[i] = String.format("%d %s", volKey, unit);
            }
            return volNames;
        }
        else {
            String[] volNames = new String[EventData.VOL_COUNT_PRCISION_RECORD];
            for(int i=0; i<volNames.length; i++) {
                volNames[i] = String.format("%d %s", i+1, unit);
            }
            return volNames;
        }
    }

    /**
     * 切換紀錄模式 標準 -- 精確
     */
    private void changeRecordMode() {
        // Updating _recordMode lets modifyVolIndex detect that the scale differs from the one the
        // event was loaded with.
        if (mOriginalData != null) {
            mOriginalData._recordMode = mRecordMode;
        }

        String[] vólNames = getMilkVols(mRecordMode);
        // The order of the setter calls keeps the displayed-values array at least as long as the
        // picker's range at each step. When shrinking to 30 entries the maximum is lowered first.
        // When growing to 100 entries the new names are set first.
        if(mRecordMode == 0) {
            mMilkVolPicker.setMaxValue(vólNames.length-1);
            mMilkVolPicker.setMinValue(0);
            mMilkVolPicker.setDisplayedValues(vólNames);

            // Converts a precision index into the nearest lower 10 ml step. Index 56 (57 ml)
            // becomes 5, which is 60 ml.
            mCurrentVolIndex = mCurrentVolIndex/10;
        }
        else {
            mMilkVolPicker.setDisplayedValues(vólNames);
            mMilkVolPicker.setMaxValue(vólNames.length-1);
            mMilkVolPicker.setMinValue(0);

            // Converts a standard index into the same volume on the precision scale. Index 4 (50
            // ml) becomes 49, which is 50 ml. Indices 9 and above (100 ml or more) land on the
            // last entry, 100 ml.
            if (mCurrentVolIndex >= 9) {
                mCurrentVolIndex = vólNames.length-1;
            } else {
                mCurrentVolIndex = mCurrentVolIndex*10 + 9;
            }
        }
        // Guards the array access below, so the index can never exceed the new list.
        if (mCurrentVolIndex > vólNames.length-1) {
            mCurrentVolIndex = vólNames.length-1;
        }
        // 更改TextView文字
        applyNumberPickerEditTextStyle(mMilkVolPicker,  vólNames[mCurrentVolIndex]);
        // 更改picker選項
        mMilkVolPicker.setValue(mCurrentVolIndex);
        // Reruns the comparison with the original, because both the index and the scale may have
        // changed.
        modifyVolIndex(mCurrentVolIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClickSave() {
        // A batch event is never saved from here; the save button is disabled for it in
        // onViewCreated.
        if (mBatchEvent) {
            return;
        }

        // Multi-baby saves go straight to the base class and do not overwrite this baby's default
        // settings.
        if (mBabies != null) {
            super.onClickSave();
            return;
        }

        // The defaults are stored before the unchanged check, so they are remembered even when
        // nothing is submitted.
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_TYPEINDEX", mCurrentTypeIndex);
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_VOLINDEX", mCurrentVolIndex);
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_PRECISION", mRecordMode);
        if (this.isAllTheSame()) {
            popSelfFragment();
            return;
        }

        super.onClickSave();
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInformation = super.getEventInformation();

        NumberTimePicker.setCalendarWithDate(eventInformation._time, this.mCurrentDateTime);

        JSONObject event = new JSONObject();
        try {
            event.put("type", mEventType.getEvent());

            // For several babies the event gets fixed values: nature milk, 100 ml and
            // INDEX_NATURE, after checkSetBatchEvent has adjusted the event.
            if (mBabies != null) {
                checkSetBatchEvent(event);
                event.put("content", getString(R.string.event_milk_nature));
                event.put("vol", 100);
                event.put("index", EventData.INDEX_NATURE);
            } else {
                // The content text is the displayed type name, so it follows the app language
                // rather than a fixed key.
                event.put("content", mMilkTypePicker.getDisplayedValues()[this.mCurrentTypeIndex]);
                event.put("index", this.mCurrentTypeIndex);
                // The index is converted back to millilitres on the current scale. Standard index
                // 11 becomes 10 + 11*10 = 120 ml, and precision index 56 becomes 57 ml.
                event.put("vol", EventData.getVolByIndex(this.mCurrentVolIndex, mRecordMode));
                if (!mCurrentDetail.isEmpty()) {
                    event.put("detail", this.mCurrentDetail);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        eventInformation._event = event;
        return eventInformation;
    }

    /**
     * Holds the stored event's fields along with the scale constants, and converts between
     * millilitres and picker indices on both scales.
     */
    private static final class EventData {
        public static final int INDEX_NATURE = 0;
        public static final int INDEX_COMPOUND = 1;

        public static final int VOL_MIN = 10;
        public static final int VOL_MAX = 300;
        public static final int VOL_STEP = 10;
        public static final int VOL_COUNT = VOL_MAX/VOL_STEP;
        public static final int VOL_MIN_PRCISION_RECORD = 1;
        public static final int VOL_MAX_PRCISION_RECORD = 100;
        public static final int VOL_COUNT_PRCISION_RECORD = VOL_MAX_PRCISION_RECORD;

        public String _content;
        public int _index;
        public int _vol;
        /**
         * _oldRecordMode keeps the scale the event was loaded with, while _recordMode follows the
         * check box through changeRecordMode.
         */
        public int _recordMode;  // 0: standard (10 ml step), 1: precision (1 ml step)
        public int _oldRecordMode;
        public String _detail;
        public GregorianCalendar _time;

        /**
         * The inverse of getVolByIndex for the current scale. Standard 120 ml gives 11, and
         * precision 57 ml gives 56.
         */
        public int getVolIndex() {
            if (_recordMode == 0) {
                return (_vol-VOL_MIN)/VOL_STEP;
            } else {
                return _vol - VOL_MIN_PRCISION_RECORD;
            }
        }

        private void checkIndex() {
            if (_index < INDEX_NATURE) { _index = INDEX_NATURE; }
            if (_index > INDEX_COMPOUND) { _index = INDEX_COMPOUND; }
        }

        /**
         * Clamps _vol to the range of the current scale, so getVolIndex always yields a valid
         * picker index.
         */
        private void checkVol() {
            if (_recordMode == 0) {
                if (_vol < VOL_MIN) {
                    _vol = VOL_MIN;
                }

                if (_vol > VOL_MAX) {
                    _vol = VOL_MAX;
                }
            } else {
                if (_vol < VOL_MIN_PRCISION_RECORD) {
                    _vol = VOL_MIN_PRCISION_RECORD;
                }
                if (_vol > VOL_MAX_PRCISION_RECORD) {
                    _vol = VOL_MAX_PRCISION_RECORD;
                }
            }
        }

        public static int getVolByIndex(int volIndex, int recordMode) {
            if (recordMode == 0) {
                return VOL_MIN + volIndex * VOL_STEP;
            }

            // else precision record mode
            return VOL_MIN_PRCISION_RECORD + volIndex;
        }
    }

}
