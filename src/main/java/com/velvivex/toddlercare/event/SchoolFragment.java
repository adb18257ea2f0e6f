/*
 * Drives the screen for a school arrival or leave event, where the user picks a date, a time and
 * who brought or fetched the child. onViewCreated fills the guardian list and rebuilds the UI
 * through resetUI, which creates a UIAggregate, parses mEventInfo into its units, binds them to
 * views, flushes their values and sets which widgets are enabled. When a baby id is set, the inner
 * singleton's onEventUpdated re-runs that rebuild and, for a new event, asks the server for the
 * latest event to prefill the guardian. Events whose JSON carries a "key" are saved through a
 * confirmation dialog and submitEditEvent; other events go through the superclass save. writeTo
 * turns the units back into the event's time and JSON.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the library's school fragment and replaces its layout, its editability rule, its UI
 * rebuild and its save path for keyed events.
 */
public class SchoolFragment extends com.velvivex.itofoolibrary.event.SchoolFragment {

    /**
     * Fragment tags for the save dialogs, so the progress dialog can be hidden again by the same
     * tag after the request returns.
     */
    private static final String TAG_SAVE_ALL_ALERT = "TAG_SAVE_ALL_ALERT";
    private static final String TAG_SAVE_ALL_PROGRESS = "TAG_SAVE_ALL_PROGRESS";
    private static final String TAG_SAVE_ALL_FAILED = "TAG_SAVE_ALL_FAILED";
    /**
     * Tag of the free-text dialog for typing another guardian; chooseOther checks it so only one
     * such dialog is open at a time.
     */
    private static final String DIALOG_NAME_CHOOSEOTHER = "guardian";

    /**
     * Its onEventUpdated callback rebuilds the UI; it is triggered from onViewCreated and whenever
     * the picked date moves to a different day.
     */
    MySingleton mSingleton = new MySingleton();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.event_school, null);
    }

    @Override
    public void setEventEditable() {
        // The superclass decides first; this override can only turn editing off, never on.
        super.setEventEditable();

        // 带key的Event不可编辑。
        if (mEventEditable && isKeyEvent()) {
            mEventEditable = false;
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The right button starts enabled; updateRelationShip later enables or disables it to
        // match mEventEditable.
        super.enableRightTextButton(true);

        // Must run before resetUI, because the guardian unit's constructor copies
        // mGuardianResourceArr into its display list when UIAggregate is created.
        initGuardianArray();
        resetUI();

        // The singleton refresh, and with it the latest-event query, happens only when a baby id
        // is set.
        if (mBabyId != 0) {
            mSingleton.updateSingleton();
        }
    }

    @Override
    public void onDestroyView() {
        // Hides both progress dialogs before the view goes away, so neither stays on screen after
        // it.
        if (mBabyId != 0) {
            mSingleton.dismissQueryProgress();
            mSingleton.dismissQueryLatestBabyEvent();
        }
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        // Each reset builds a fresh aggregate. parse must come before initWidget and flush so the
        // units already hold values when they are written to the widgets. updateRelationShip comes
        // last because it reads mEventEditable to enable or disable the widgets that flush has
        // just filled.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    private boolean isKeyEvent() {
        // The "key" field is either kept from the parsed event or added by writeTo when a new
        // event is sent for several babies.
        return mEventInfo != null
                && mEventInfo._event != null
                && mEventInfo._event.has("key");
    }

    @Override
    public void onClickSave() {
        // Same test as isKeyEvent: a keyed event needs the user to confirm before the edited event
        // is submitted.
        if (mEventInfo != null
                && mEventInfo._event != null
                && mEventInfo._event.has("key")) {
            saveModifiedAll();
        } else {
            super.onClickSave();
        }
    }

    private void saveModifiedAll() {
        // Only the positive button goes on to submit; the negative button just closes the dialog.
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(mTitleId, R.string.event_key_save_all, null);

        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                dlg.dismiss();
                doSaveModified();
            }

            @Override
            public void doNegativeClick() {
                dlg.dismiss();
            }
        });
        dlg.show(getFragmentManager(), TAG_SAVE_ALL_ALERT);
    }

    private void doSaveModified() {
        // Nothing happens, and no message is shown, when the user is not logged in or
        // getEventInformation returns null.
        if (Network.getInstance().isLoginOK()) {
            final EventInformation info = getEventInformation();
            if (info != null) {
                // The progress dialog only appears after a delay of 1000 ms, so a quick reply
                // never makes it flash on screen.
                ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_SAVE_ALL_PROGRESS, false, 1000);
                BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long opId, String op, JSONObject jsonObj, int error) {
                        // runOnResume delays the UI work until the fragment is resumed, so the
                        // dialogs are never shown while it is in the background.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_SAVE_ALL_PROGRESS);
                                // Codes 0, 1070 and 1074 all lock the event and rebuild the UI
                                // from the submitted info; only 0 then closes the screen, while
                                // 1070 and 1074 show event_review_modify_failed. For example, 1071
                                // goes to the default branch and shows event_modify_1071, and an
                                // unlisted code shows event_key_save_all_failed.
                                switch (error) {
                                    case 0:
                                    case 1070:
                                    case 1074: {
                                        mEventEditable = false;
                                        mEventInfo = info;
                                        resetUI();

                                        if (error == 1070) {
                                            showAlert(R.string.event_review_modify_failed, TAG_SAVE_ALL_FAILED);
                                        } else if (error == 1074) {
                                            showAlert(R.string.event_review_modify_failed, TAG_SAVE_ALL_FAILED);
                                        } else {
                                            popSelfFragment();
                                        }
                                    } break;
                                    case -6: {
                                        showAlert(R.string.send_failure_system_busy, TAG_SAVE_ALL_FAILED);
                                    } break;
                                    // A logged-out result shows no alert at all.
                                    case Network.ERROR_LOGGED_OUT: {

                                    } break;
                                    default: {
                                        int resId = R.string.event_key_save_all_failed;
                                        if (error == 1071) {
                                            resId = R.string.event_modify_1071;
                                        } else if (error == Network.RC_AUTHENTICATION) {
                                            resId = R.string.event_modify_1075;
                                        } else if (error == 1076) {
                                            resId = R.string.event_modify_1076;
                                        }
                                        showAlert(resId, TAG_SAVE_ALL_FAILED);
                                    } break;
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private void showAlert(int resId, String tag) {
        ZDialogFragment.showAlert(this, resId, tag);
    }

    private class MySingleton extends EventBaseFragment.EventSingleton {

        @Override
        public void onEventUpdated() {
            // Editability must be set before resetUI, because updateRelationShip inside the
            // rebuild reads mEventEditable.
            setEventEditable();
            resetUI();

            // A new event has either no info or an id of 0, so only then is the guardian prefilled
            // from the baby's latest event; otherwise only the progress dialog is hidden.
            if (isNewEvent()) {
                queryLatestBabyEvent();
            } else {
                dismissQueryProgress();
            }
        }

        private boolean isNewEvent() {
            return (mEventInfo == null || mEventInfo._eventId == 0);
        }

        private void queryLatestBabyEvent() {
            // The query asks for this baby's latest event of the same type. A non-zero error or a
            // missing "events" array leaves the guardian as it was.
            BabyEvent.queryLatestBabyEvent(mBabyId, mEventType.getEvent(), new Network.OnOpResult() {
                @Override
                public void onOpResult(long opId, String op, JSONObject jsonObj, int error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            dismissQueryProgress();

                            if (error != 0) {
                                return;
                            }

                            JSONArray jsonArr = jsonObj.optJSONArray("events");
                            if (jsonArr == null) {
                                return;
                            }

                            // Entries that are not objects are skipped. The loop stops at the
                            // first entry whose babyid matches, even when that entry has no
                            // "event" object.
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject obj = jsonArr.optJSONObject(i);
                                if (obj == null) {
                                    continue;
                                }
                                int babyid = obj.optInt("babyid");
                                JSONObject val = obj.optJSONObject("event");
                                if (babyid == mBabyId) {
                                    if (val != null) {
                                        ((UIAggregate) (mCurrentData)).unitGuardianChoose.setGuardianWithLatest(val);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }

        private void dismissQueryLatestBabyEvent() {
            // Hides the progress dialog that was shown under the tag "queryLatestBabyEvent".
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "queryLatestBabyEvent");
        }
    }

    /**
     * Groups the date, time and guardian units so that parse, initWidget, flush,
     * updateRelationShip and writeTo act on all of them together.
     */
    public class UIAggregate extends EventModelBaseTemplate.UIData {

        /**
         * Picking the same date again only stores the new calendar. A date that isSameCalendar
         * reports as different also updates mEventDate and, when a baby id is set, refreshes the
         * singleton, which rebuilds the UI and may query the latest event again.
         */
        EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView() {
            @Override
            public void modifyDateTime(GregorianCalendar newDate) {
                if (!mReseting) {
                    boolean bSameDate = ChoiceDateView.isSameCalendar(dateTime, newDate);
                    dateTime = newDate;
                    if (!bSameDate) {
                        mEventDate = dateTime;
                        if (mBabyId != 0) {
                            mSingleton.updateSingleton();
                        }
                    }
                }
            }
        };

        EventModelBaseTemplate.Unit_Time24Picker unitTime24Picker = new EventModelBaseTemplate.Unit_Time24Picker() {
            @Override
            public void modifyTime(int hourOfDay, int minute) {
                // Time changes that arrive while mReseting is set are ignored, so filling the
                // picker during a rebuild does not count as a user edit.
                if (mReseting) return;
                setTime(hourOfDay, minute);
            }
        };

        Unit_GuardianChoose unitGuardianChoose = new Unit_GuardianChoose();

        TextView unitLabelPicker;

        /**
         * Holds the "key" of a keyed event that was parsed; it stays null for events without one.
         */
        public String mUUID = null;

        /**
         * A number picker over guardian display strings whose last entry lets the user type
         * another guardian; strGuardian is the guardian to select on the next flush.
         */
        class Unit_GuardianChoose extends EventModelBaseTemplate.Unit_MutableNumberPicker {

            String strGuardian;

            Unit_GuardianChoose() {
                super();
                initDisplayedValues();
            }

            @Override
            public void initDisplayedValues() {
                mutableDisplayArray.clear();
                mutableDisplayArray.addAll(mGuardianResourceArr);
            }

            /**
             * With several babies the guardian defaults to Relation_School_Bus. Otherwise
             * strGuardian stays null and flush keeps the picker's current index.
             */
            public void initGuardian() {
                if (mBabies != null) {
                    strGuardian = Relation_School_Bus;
                }
            }

            public void setGuardianWithLatest(JSONObject jsonVal) {
                // 最新的Event返回的guardian等于接送人的情况下，读取自己的配置中英文名称
                strGuardian = Network.parseStringValue(jsonVal, "guardian", null);
                if (!TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian")) {
                    strGuardian = getString(R.string.baby_guardian);
                }

                flush();
            }

            @Override
            public void initDataFromInformation(EventInformation info) {

                // When info has no _event, strGuardian keeps its earlier value, which is null in a
                // freshly created aggregate.
                if (info != null && info._event != null) {
                    strGuardian = Network.parseStringValue(info._event, "guardian", null);
                    if (!TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian")) {
                        strGuardian = getString(R.string.baby_guardian);
                    }
                }

            }

            @Override
            public void flush() {
                // 更新选中项，不在列表中的接送人插入到最后一项之前
                if (!TextUtils.isEmpty(strGuardian)) {
                    // mRelationMap turns a stored value into its display string;
                    // mGuardianResourceMap is keyed by the display string itself. A name found in
                    // neither is inserted before the last entry: with [A, B, Other] and "C", index
                    // becomes 2 and the list becomes [A, B, C, Other].
                    int index = -1;
                    if (mRelationMap.containsKey(strGuardian)) {
                        String key = mRelationMap.get(strGuardian);
                        index = mutableDisplayArray.indexOf(key);
                    } else if (mGuardianResourceMap.containsKey(strGuardian)) {
                        index = mutableDisplayArray.indexOf(strGuardian);
                    }
                    if (index == -1) {
                        index = mutableDisplayArray.size() - 1;
                        mutableDisplayArray.add(index, strGuardian);
                    }
                    this.index = index;
                }

                // 更新列表
                super.flush();
            }

            @Override
            public void modifyIndex(int newIndex) {
                // The index is stored first, so while the "other" dialog is open the picker stays
                // on the last entry until addOther or backToFont moves it.
                if (mReseting) return;
                index = newIndex;
                // 最后一项用于输入其他接送人
                if (index == mutableDisplayArray.size() - 1) {
                    chooseOther();
                }
            }

            private void chooseOther() {
                FragmentManager fm = getFragmentManager();
                if (fm.findFragmentByTag(DIALOG_NAME_CHOOSEOTHER) != null) return;

                ZDialogFragment.ZTextDialogFragment txtDlg = ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name,
                        R.string.event_arrival_leave_picker, "", false, new ZDialogFragment.OnTextDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick(String content) {
                                addOther(content);
                            }

                            @Override
                            public void doNegativeClick() {
                                backToFont();
                            }
                        });
                txtDlg.show(fm, DIALOG_NAME_CHOOSEOTHER);
            }

            void addOther(String content) {
                // After the typed name is inserted before the last entry, it sits at size-2: [A,
                // B, Other] plus "C" gives size 4 and index 2. The display values and the maximum
                // are reset before setValue, so the value is in range. modifyIndex(2) is not the
                // last entry, so the dialog does not open again.
                mutableDisplayArray.add(mutableDisplayArray.size() - 1, content);
                EventBaseFragment.applyNumberPickerEditTextStyle(picker, getDisplayValues()[mutableDisplayArray.size() - 2]);
                picker.setDisplayedValues(getDisplayValues());
                picker.setMaxValue(mutableDisplayArray.size() - 1);
                picker.setMinValue(0);
                picker.setValue(mutableDisplayArray.size() - 2);
                modifyIndex(mutableDisplayArray.size() - 2);
            }

            void backToFont() {
                // Cancelling moves the picker back to the first entry, so the selection never
                // rests on the "other" entry.
                picker.setValue(0);
                modifyIndex(0);
            }

            /**
             * Turns the selected display string back into its stored value through
             * mGuardianResourceMap; a typed name is returned as it was typed. An empty result
             * gives null, and JSONObject.put with a null value leaves "guardian" out of the event.
             */
            String getGuardian() {
                String displayedValue = getResult();
                if (!TextUtils.isEmpty(displayedValue)) {
                    if (mGuardianResourceMap.containsKey(displayedValue)) {
                        return mGuardianResourceMap.get(displayedValue);
                    } else {
                        return displayedValue;
                    }
                } else {
                    return null;
                }
            }
        }

        @Override
        public void initWidget(View parentView) {
            // Binds each unit to its view by id; the units need these views before flush or
            // updateRelationShip can use their pickers.
            unitChoiceDateView.initWidget(parentView, R.id.choiceDateView);
            unitTime24Picker.initWidget(parentView, R.id.timePicker);
            unitGuardianChoose.initWidget(parentView, R.id.guardianPicker);
            unitLabelPicker = (TextView) parentView.findViewById(R.id.labelPicker);

            // Only ARRIVAL and LEAVE set the label text; any other type keeps the layout's default
            // text.
            switch (mEventType) {
                case ARRIVAL: {
                    unitLabelPicker.setText(R.string.event_arrival_picker);
                } break;
                case LEAVE: {
                    unitLabelPicker.setText(R.string.event_leave_picker);
                } break;
            }
        }

        @Override
        public void flush() {
            unitChoiceDateView.flush();
            unitTime24Picker.flush();
            unitGuardianChoose.flush();
        }

        @Override
        public void updateRelationShip() {
            // When editing is on, the guardian picker is still disabled if mBabies is set, so the
            // Relation_School_Bus default from initGuardian cannot be changed. When editing is
            // off, the date button is also hidden and made unclickable if isOver72Hour is true or
            // the authorization has expired.
            if (mEventEditable) {
                unitTime24Picker.picker.setEnabled(true);
                if (mBabies != null) {
                    unitGuardianChoose.picker.setEnabled(false);
                } else {
                    unitGuardianChoose.picker.setEnabled(true);
                }
                enableRightTextButton(true);
            } else {
                if (EventOperation.isOver72Hour(mEventInfo)
                        || CommunityAuthHelper.getInstance().isAuthExpired()) {
                    unitChoiceDateView.choiceDateView.getImageButton().setClickable(false);
                    unitChoiceDateView.choiceDateView.getImageButton().setVisibility(View.INVISIBLE);
                }

                unitTime24Picker.picker.setEnabled(false);
                unitGuardianChoose.picker.setEnabled(false);
                enableRightTextButton(false);
            }
        }

        @Override
        public void parse(EventInformation info) {
            // A null info means a new event: the date comes from mEventDate and the guardian gets
            // its default, while the time unit is not set from any information here.
            if (info == null) {
                unitChoiceDateView.initDateFromEventDate();
                unitGuardianChoose.initGuardian();
            } else {
                unitChoiceDateView.initDateFromInformation(info);
                unitTime24Picker.initTimeFromInformation(info);
                unitGuardianChoose.initDataFromInformation(info);
                // The key is kept so that an edited keyed event is sent again with the same key.
                if (info._event != null && info._event.has("key")) {
                    mUUID = Network.parseStringValue(info._event, "key", null);
                }
            }
        }

        @Override
        public void writeTo(EventInformation info) {
            // 日期
            ChoiceDateView.setCalendarWithDate(info._time, unitChoiceDateView.dateTime);
            // 时间
            EventBaseFragment.setCalendarWithTime(info._time, unitTime24Picker.hourOfDay, unitTime24Picker.minute);
            // 接送人
            JSONObject jsonVal = new JSONObject();
            try {
                jsonVal.put("type", mEventType.getEvent());
                jsonVal.put("guardian", unitGuardianChoose.getGuardian());
                // An existing key is reused. A new event for several babies gets a fresh random
                // UUID. A new single-baby event gets no key, so isKeyEvent stays false for it and
                // saving takes the superclass path.
                if (mUUID != null) {
                    jsonVal.put("key", mUUID);
                } else {
                    // 多人发送
                    if (mBabies != null) {
                        jsonVal.put("key", UUID.randomUUID().toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole _event object is replaced, so any fields of the old _event other than
            // type, guardian and key are not carried over.
            info._event = jsonVal;
        }
    }
}
