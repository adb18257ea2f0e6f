/*
 * Edits or shows one absence event for a toddler. A picker selects one of six absence types, and
 * child model fragments hold the remark, the start and end time, the teacher signature and the
 * agent/applicant. onViewCreated finds those fragments, loads them from the existing event JSON or
 * fills a default applicant for a new event, flushes them and sets the save button.
 * getEventInformation later writes the models back under the same JSON keys. The picker index, the
 * numeric sub_type and the reason string are kept in step by three conversion methods, and picking
 * the last type opens a menu of preset remarks.
 */
package com.velvivex.toddlercare.toddler.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.model.AgentApplicantModel;
import com.velvivex.itofoolibrary.event.model.EditableEditTextModel;
import com.velvivex.itofoolibrary.event.model.SignatureViewModel;
import com.velvivex.itofoolibrary.event.model.StartEndTimeListModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsenceFragment extends EventModelFragment implements StartEndTimeListModel.IStartEndTimeCallback {

    EditableEditTextModel mEditableTextModel;
    SignatureViewModel mSignatureViewModel;
    StartEndTimeListModel mStartEndTimeListModel;
    AgentApplicantModel mAgentApplicantModel;

    private NumberPicker mAbsenceTypePicker;
    /**
     * Order matters: position i is the picker index used by convertToSubType and
     * convertToReasonIndex, so the last entry is the "other" type.
     */
    final int[] typeArray = new int[] {R.string.event_askleave_sick,
                                       R.string.event_askleave_personal,
                                       R.string.event_askleave_public,
                                       R.string.event_askleave_special,
                                       R.string.event_askleave_compensate,
                                       R.string.event_askleave_other,
                                    };
    /**
     * Starts at 0, the first type, until stored JSON or the picker changes it.
     */
    private int mCurrentTypeIndex;
    /**
     * Checked only in onClickSave, which blocks saving when the remark is longer than this.
     */
    final int REMARK_LENGTH_LIMIT = 500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toddler_event_absence, null);
    }

    /**
     * Picker index to stored reason text: 0..4 give the five named types, and any other value,
     * including 5, gives "other".
     */
    public static String convertToReasonIndex(int typeIndex) {
        switch (typeIndex) {
            case 0: {
                return "sick";
            }
            case 1: {
                return "personal";
            }
            case 2: {
                return "public";
            }
            case 3: {
                return "special";
            }
            case 4: {
                return "compensate";
            }
            default: {
                return "other";
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAbsenceTypePicker = ((NumberPicker)view.findViewById(R.id.absenceTypePicker));

        // Resolves the labels in typeArray order, so picker value i shows the label for
        // typeArray[i].
        String[] subString = new String[this.typeArray.length];
        for (int i = 0; i < this.typeArray.length; i++) {
            subString[i] = this.getString(this.typeArray[i]);
        }
        //渲染外观
        applyNumberPickerEditTextStyle(mAbsenceTypePicker , subString[mCurrentTypeIndex]);
        mAbsenceTypePicker.setDisplayedValues(subString);
        // A range of 0..5 matches the six labels set just above.
        mAbsenceTypePicker.setMaxValue(typeArray.length - 1);
        mAbsenceTypePicker.setMinValue(0);
        mAbsenceTypePicker.setValue(mCurrentTypeIndex);
        mAbsenceTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCurrentTypeIndex = newVal;

                // Only index 5 maps to sub_type 0, so only scrolling onto the "other" entry opens
                // the preset remark menu.
                if (convertToSubType(mCurrentTypeIndex) == 0) {
                    chooseOtherMenu();
                }
            }
        });

        FragmentManager childFragmentManager = getChildFragmentManager();
        mEditableTextModel = (EditableEditTextModel)childFragmentManager.findFragmentById(R.id.editableEditTextModel);
        mStartEndTimeListModel = (StartEndTimeListModel)childFragmentManager.findFragmentById(R.id.StartEndTimeListModel);
        mSignatureViewModel = (SignatureViewModel)childFragmentManager.findFragmentById(R.id.signatureViewModel);
        mAgentApplicantModel = (AgentApplicantModel)childFragmentManager.findFragmentById(R.id.AgentApplicantModel);

        mEditableTextModel.setMaxLines(4);
        mEditableTextModel.setMinLines(4);
        mEditableTextModel.setHit(R.string.event_health_detail);
        mEditableTextModel.setEditable(true);
        mStartEndTimeListModel.setMaxTime(null);
        if (mEventType == Event.ET_Attendance_AskForLeave)
            mStartEndTimeListModel.setMinTime(null);
        else
            mStartEndTimeListModel.setMinTime(null);

        mSignatureViewModel.setSinglePhotoModel(new SinglePhotoModel("teachersign"));
        mAgentApplicantModel.setAgentApplicantId(R.string.toddler_event_absence_agent_name,
                R.string.toddler_event_absence_name);

        // Existing event: the stored JSON fills every model before the flushes below.
        if (mEvInfo != null && mEvInfo.json != null) {
            // A missing sub_type reads as 0, which convertToIndex turns into index 5 ("other"); a
            // stored 3 gives index 2.
            int typeIndex = Network.parseIntValue(mEvInfo.json, "sub_type", 0);
            mCurrentTypeIndex = convertToIndex(typeIndex);
            mAbsenceTypePicker.setValue(mCurrentTypeIndex);
            Network.parseStringValue(mEvInfo.json, "reason", null);
            mEditableTextModel.textContent = Network.parseStringValue(mEvInfo.json, "remark", null);
            GregorianCalendar startTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json, "time"));
            GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json, "end_time"));
            mStartEndTimeListModel.setTime(startTime, endTime);
            String agentName = Network.parseStringValue(mEvInfo.json, "agent", null);
            String occupation = Network.parseStringValue(mEvInfo.json, "occupation", null);
            mAgentApplicantModel.setAgentApplicant(agentName, occupation);

            // The server signature photo wins. The local file path is used only when "confirmer"
            // exists but has no "sign" value.
            JSONObject teacherSign = Network.parseJSONObjectValue(mEvInfo.json, "confirmer");
            if (teacherSign != null) {
                String photo = teacherSign.optString("sign");
                if (!TextUtils.isEmpty(photo))
                    mSignatureViewModel.singlePhotoModel.targetPhoto = photo;
                else {
                    String localFile = Network.parseStringValue(mEvInfo.json, "sign_local_file", null);
                    if (!TextUtils.isEmpty(localFile))
                        mSignatureViewModel.singlePhotoModel.targetLocalFile = localFile;
                }
            }
        } else {
            // New event: the applicant title is the toddler user string followed by the teacher
            // label in parentheses, and the agent name starts empty.
            String applicantTitle = BabyUtility.getToddlerUserString(getActivity(), mToddlerId) + " (" + getString(R.string.Teacher) + ")";
            mAgentApplicantModel.setAgentApplicant("", applicantTitle);
        }

        // Flushing after all values are assigned pushes them into the child views. The button
        // check runs after this, so it sees the loaded times.
        mEditableTextModel.flush();
        mStartEndTimeListModel.flush();
        mSignatureViewModel.flush();
        mAgentApplicantModel.flush();
        updateButtonStatus();

        // Runs after updateButtonStatus, so a read-only event keeps its save button off even when
        // the times are valid.
        if (!mEventEditable) {
            mAbsenceTypePicker.setEnabled(false);
            mEditableTextModel.setEditable(false);
            mStartEndTimeListModel.setEditable(false);
            mSignatureViewModel.setEditable(false);
            mAgentApplicantModel.setEditable(false);
            super.enableRightTextButton(false);
        }
    }

    @Override
    protected void onClickSave(ViewOneClickHelper helper) {
        // A null remark skips the check. Exactly 500 characters passes; 501 shows the toast with
        // the limit.
        boolean overLimit = false;
        if (mEditableTextModel.textContent != null) {
            if (mEditableTextModel.textContent.length() > REMARK_LENGTH_LIMIT) {
                String overText = getString(R.string.toddler_event_absence_remark_limit,
                        REMARK_LENGTH_LIMIT);
                Toast.makeText(getActivity(), overText, Toast.LENGTH_LONG)
                        .show();
                overLimit = true;
            }
        }

        if(!overLimit) {
            super.onClickSave(helper);
        }else {
            // When the save is refused, the helper is turned back on so the user can shorten the
            // remark and tap save again.
            helper.setEnable(true);
        }
    }

    @Override
    protected ToddlerEvInfo getEventInformation() {
        // Builds on the parent's JSON and overwrites or adds the absence fields.
        ToddlerEvInfo evInfo = super.getEventInformation();

        try {
            int id = Network.parseIntValue(evInfo.json, "id", 0);
            // An id of 0 marks an unsaved event. Only then are type and user_id added, so edits
            // keep the stored ones.
            if (id == 0) {
                evInfo.json.put("type", ((Event.AttendanceType)mEventType)._type);
                evInfo.json.put("user_id", mToddlerId);
            }
            evInfo.json.put("event_version", 1);
            evInfo.json.put("time", BabyEvent.createJSONObject(mStartEndTimeListModel.beginTime));
            evInfo.json.put("end_time", BabyEvent.createJSONObject(mStartEndTimeListModel.endTime));
            // Both values come from the same index; for example, index 5 writes sub_type 0 and
            // reason "other".
            evInfo.json.put("sub_type", convertToSubType(mCurrentTypeIndex));
            evInfo.json.put("reason", convertToReasonIndex(mCurrentTypeIndex));
            evInfo.json.put("remark", mEditableTextModel.textContent);
            evInfo.json.put("agent", mAgentApplicantModel.agentName);
            evInfo.json.put("occupation", mAgentApplicantModel.applicantTitle);

            // The confirmer is the signed-in user, named by nickname or, when that is empty, by
            // user name.
            String signName = Network.getInstance().getNickName();
            String name = Network.getInstance().getUserName();
            if (TextUtils.isEmpty(signName))
                signName = name;

            JSONObject sign = new JSONObject();
            sign.put("id", Network.getInstance().getUserId());
            sign.put("name", signName);
            evInfo.json.put("confirmer", sign);
            // The signature photo goes into the "confirmer" object looked up in mEvInfo.json;
            // nothing is written if that lookup finds none.
            if (mSignatureViewModel.singlePhotoModel != null
                    && mSignatureViewModel.singlePhotoModel.targetPhoto != null) {
                JSONObject tc = Network.parseJSONObjectValue(mEvInfo.json, "confirmer");
                if (tc != null)
                    tc.put("sign", mSignatureViewModel.singlePhotoModel.targetPhoto);
            }
            if (mSignatureViewModel.singlePhotoModel != null
                    && !TextUtils.isEmpty(mSignatureViewModel.singlePhotoModel.targetLocalFile))
                evInfo.json.put("sign_local_file", mSignatureViewModel.singlePhotoModel.targetLocalFile);
        } catch (JSONException e) {
            // On a JSON error the trace is printed and evInfo is returned with whatever fields
            // were already put.
            e.printStackTrace();
        }
        return evInfo;
    }

    /**
     * Inverse of convertToSubType: sub_type 1..5 gives index 0..4, and anything else, including 0,
     * gives 5. So "other" round-trips as 5 → 0 → 5.
     */
    public static int convertToIndex(int typeId) {
        switch (typeId) {
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 4;
            }
            default: {
                return 5;
            }
        }
    }

    /**
     * Index 0..4 gives sub_type 1..5, and any other index gives 0.
     */
    public static int convertToSubType(int typeIndex) {
        switch (typeIndex) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 5;
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    public void onStartEndTimeChanged() {
        updateButtonStatus();
    }

    private void updateButtonStatus() {
        // Saving needs a strictly earlier start. Equal start and end times disable the button.
        boolean enable = mStartEndTimeListModel.beginTime.before(mStartEndTimeListModel.endTime);
        super.enableRightTextButton(enable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4001: result of the signature screen
        if (requestCode == 4001) {
            Uri signature = null;
            String note = null;
            // A cancelled result is ignored. An OK result without data still calls onSigned, with
            // a null signature and note.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("args");
                    signature = bundle.getParcelable("signature");
                    note = bundle.getString("note");
                }
                mSignatureViewModel.onSigned(signature, note);
            }
        } else {
            // Request codes other than the signature screen go to the parent handler.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a shown image viewer so it does not stay on screen after this view is destroyed.
        if(ChatMessageImageViewer.isShowing()){
            ChatMessageImageViewer.hideImageViewer(false);
        }
    }

    /**
     * Each preset string in the menu array becomes a blue sheet item whose click appends that
     * string to the remark.
     */
    private void chooseOtherMenu() {
        ZDialogFragment.BottomMenuDialog menu = ZDialogFragment.BottomMenuDialog.newInstance();

        for (final String item : getResources()
                .getStringArray(R.array.menu_toddler_absence_other)) {

            menu.addSheetItem(
                    item,
                    ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                    new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            updateOtherText(item);
                        }
                    });
        }
        menu.setCancelable(true);
        menu.show(getFragmentManager(), "showOtherMenu");
    }

    private void updateOtherText(String item) {
        // Reads the live edit text and appends a space plus the item, so "fever" becomes "fever
        // cold". An empty remark gets a leading space.
        String remark = mEditableTextModel.editText.getText().toString();
        mEditableTextModel.editText.setText(remark + " " + item);
    }


}
