/*
 * Displays and edits a single log record for one child: a date, an "old" and a "new" sign item
 * (department, teacher, signature), six note sections, and a confirmation area. The mode flags,
 * the original log JSON and the pending signature type live in the arguments bundle, while the
 * working record `mEditData` is rebuilt in `onCreate` and saved in `onSaveInstanceState`.
 * `onViewCreated` finds the views, builds the sign and note items, fills them through
 * `updateUILayer`, then enables the controls only in save mode. Save and confirm both send a
 * record through `RecordUtils.editLog`, reparse the server's reply and notify the target fragment
 * through `ILogDataChanged`.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.ChoiceDateDialog;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.toolbox.departmenttransfer.RecordUtils;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LogEditorFragment extends ZFragment {
    /**
     * Argument and saved-state keys; all of them except `ARG_KEY_EDITOR_DATA` are read from and
     * written to `getArguments()`, so those values persist with the fragment's arguments across
     * recreation.
     */
    private static final String ARG_KEY_OLD_DEP_NAME = "arg_key_old_dep_name";
    private static final String ARG_KEY_ORIGINAL_LOG = "arg_key_original_log";
    private static final String ARG_KEY_EDIT_MODE = "arg_key_edit_mode";
    private static final String ARG_KEY_SAVE_MODE = "arg_key_save_mode";
    private static final String ARG_KEY_CURRENT_SIGNATURE_TYPE = "arg_key_current_signature_type";
    private static final String ARG_KEY_EDITOR_DATA = "arg_key_editor_data";

    /**
     * Implemented by the target fragment to receive the refreshed record after a successful save
     * or confirm.
     */
    public interface ILogDataChanged {
        void onLogChanged(EditorData updatedLog);
    }

    /**
     * The log is parsed once to choose the starting mode: an existing log (`isEdit`) gets the edit
     * flag set to `isEditable()`, so a non-editable existing log has neither flag and opens
     * read-only, while a new log starts directly in save mode. The raw JSON is stored encoded so
     * `onCreate` can parse it again, and the target with request code 0 is the fragment
     * `onLogChanged` notifies.
     */
    public static LogEditorFragment newInstance(String oldDepName, JSONObject jsonLog, Fragment target) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_KEY_OLD_DEP_NAME, oldDepName);
        arguments.putString(ARG_KEY_ORIGINAL_LOG, Network.encodeJSONObject(jsonLog));
        EditorData editorData = EditorData.parse(jsonLog);
        if (editorData.isEdit) {
            arguments.putBoolean(ARG_KEY_EDIT_MODE, editorData.isEditable());
        } else {
            arguments.putBoolean(ARG_KEY_SAVE_MODE, true);
        }
        LogEditorFragment fragment = new LogEditorFragment();
        fragment.setArguments(arguments);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Looks up the logged-in user by the network user id and returns that user's signature, or
     * null when the user is not found or the signature is empty.
     */
    protected String getCurrentUserSignatureURL() {
        String signatureURL = null;
        UserInfo currentUserInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        if (currentUserInfo != null && !TextUtils.isEmpty(currentUserInfo.signature)) {
            signatureURL = currentUserInfo.signature;
        }
        return signatureURL;
    }

    boolean isEditMode() {
        return getArguments().getBoolean(ARG_KEY_EDIT_MODE, false);
    }

    /**
     * Clearing the edit flag and setting the save flag keeps `isEditMode` and `isSaveMode`
     * mutually exclusive, so a recreated view installs the Save bar instead of the Edit button.
     */
    void changeToSaveMode() {
        getArguments().putBoolean(ARG_KEY_EDIT_MODE, false);
        getArguments().putBoolean(ARG_KEY_SAVE_MODE, true);
    }

    boolean isSaveMode() {
        return getArguments().getBoolean(ARG_KEY_SAVE_MODE, false);
    }

    /**
     * Records which sign item started a signature, keyed by the tags passed to the
     * `EditorSignItem` constructors; `onSigned` reads it when the signature screen returns.
     */
    void setCurrentSignatureType(String signatureType) {
        getArguments().putString(ARG_KEY_CURRENT_SIGNATURE_TYPE, signatureType);
    }

    String getCurrentSignatureType() {
        return getArguments().getString(ARG_KEY_CURRENT_SIGNATURE_TYPE);
    }

    /**
     * Working copy that the UI edits in place; replaced by the server's version after each
     * successful save or confirm.
     */
    EditorData mEditData;
    String mOldDepName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mOldDepName = arguments.getString(ARG_KEY_OLD_DEP_NAME);
        }
        // A fresh start parses the original log from the arguments, while a recreation restores
        // the in-progress edits written by `onSaveInstanceState`, so unsaved changes are not lost.
        if (savedInstanceState == null) {
            String originalLog = getArguments().getString(ARG_KEY_ORIGINAL_LOG);
            mEditData = EditorData.parse(Network.parseJSONObject(originalLog));
        } else {
            String encodedEditorData = savedInstanceState.getString(ARG_KEY_EDITOR_DATA);
            mEditData = EditorData.parse(Network.parseJSONObject(encodedEditorData));
        }

        // for new log
        if (mEditData.time == null) {
            // `showModifyTime` and `chooseDate` both read this calendar, so it must be non-null
            // before the view is built.
            mEditData.time = BabyData.getToday();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole working record is encoded, including unsaved edits, under the key `onCreate`
        // reads back.
        String encodedEditorData = Network.encodeJSONObject(mEditData.encode());
        outState.putString(ARG_KEY_EDITOR_DATA, encodedEditorData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.department_transfer_editor, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackButton();
        setCustomTitle(mEditData.babyName);

        // Three states: edit mode shows an Edit button that switches to save mode in place, save
        // mode shows Save, and with neither flag there is no right button and the screen stays
        // read-only.
        if (isEditMode()) {
            setRightTextButton(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flags are flipped first so later `isSaveMode` checks agree;
                    // `updateRelationships` then enables Save only if the required fields are
                    // filled, and `updateToSaveMode` hides the confirm button.
                    changeToSaveMode();
                    setSaveBar();
                    updateRelationships();
                    updateUIEnableStatus(true);
                    updateToSaveMode();
                }
            });
        } else if (isSaveMode()) {
            setSaveBar();
        }

        ll_date = (LinearLayout) view.findViewById(R.id.ll_date);
        ll_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDate(mEditData.time);
            }
        });
        tv_modifytime = (TextView) view.findViewById(R.id.tv_modifytime);

        // These tag strings are the values `onSigned` compares against the stored signature type.
        mSignItemOld = new EditorSignItem(this, view, R.id.ll_sign_old_teacher, "signature_type_old");
        mSignItemNew = new EditorSignItem(this, view, R.id.ll_sign_new_teacher, "signature_type_new");

        mNoteItems = new ArrayList<>();
        // `noteLayerIds` and `noteTitleIds` are parallel arrays, and the index `i` passed here
        // matches `getNoteItem(i)` in `updateUILayer`.
        for (int i = 0; i < noteLayerIds.length; i++) {
            EditorNoteItem noteItem = new EditorNoteItem(this, view, noteLayerIds[i], noteTitleIds[i], i);
            mNoteItems.add(noteItem);
        }

        confirmBtnLayer = (LinearLayout) view.findViewById(R.id.confirmBtnLayer);
        btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
        confirmerLayer = (LinearLayout) view.findViewById(R.id.confirmerLayer);
        confirmer = (TextView) view.findViewById(R.id.confirmer);

        // Must run after every view and item above is assigned, since it writes into all of them.
        updateUILayer();

        if (isSaveMode()) {
            updateRelationships();
        }
        // Controls are editable only in save mode; in edit mode they stay locked until Edit is
        // tapped.
        updateUIEnableStatus(isSaveMode());
    }

    @Override
    public void onDestroyView() {
        // Closes an open image viewer along with the view so it does not outlive this screen.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open image viewer and consumes the press; only a second press
        // reaches the base handling.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }
        return super.onBackPressed();
    }

    LinearLayout confirmBtnLayer;
    TextView btnConfirm;
    LinearLayout confirmerLayer;
    TextView confirmer;

    /**
     * Pushes `mEditData` into every widget; called when the view is created and again after each
     * successful save or confirm.
     */
    private void updateUILayer() {
        showModifyTime();

        mSignItemOld.setTitle(R.string.department_transfer_editor_old_department);
        mSignItemOld.setDepHint(R.string.department_transfer_editor_old_department_hit_required);
        mSignItemOld.setTeacherHint(R.string.department_transfer_editor_old_teacher_hit_required);
        // A missing old department name falls back to the one passed in the arguments, and it is
        // written into `mEditData`, so it is sent on save and counted by `updateRelationships`.
        if (mEditData.oldDepInfo.depName == null) {
            mEditData.oldDepInfo.depName = mOldDepName;
        }
        mSignItemOld.setDepartmentName(mEditData.oldDepInfo.depName);
        mSignItemOld.setTeacherName(mEditData.oldDepInfo.teacherName);
        mSignItemOld.initWithData(mEditData.oldDepInfo);

        mSignItemNew.setTitle(R.string.department_transfer_editor_new_department);
        mSignItemNew.setTeacherHint(R.string.department_transfer_editor_new_teacher_hit);
        mSignItemNew.setDepartmentName(mEditData.newDepInfo.depName);
        mSignItemNew.setTeacherName(mEditData.newDepInfo.teacherName);
        mSignItemNew.initWithData(mEditData.newDepInfo);

        for (int i = 0; i < noteLayerIds.length; i++) {
            mNoteItems.get(i).initWithData(mEditData.getNoteItem(i));
        }

        // New log: both confirm areas hidden. Confirmed log: shows who confirmed. Unconfirmed log:
        // the confirm button appears only for a unit manager and only in edit mode, so neither
        // read-only nor save mode offers it.
        if (!mEditData.isEdit) {
            confirmBtnLayer.setVisibility(View.GONE);
            confirmerLayer.setVisibility(View.GONE);
        } else {
            if (mEditData.isConfirmed()) {
                confirmBtnLayer.setVisibility(View.GONE);

                confirmer.setText(getString(R.string.department_transfer_unit_confirmed, mEditData.confirmer.name));
                confirmerLayer.setVisibility(View.VISIBLE);
            } else {
                if (EventOperation.isUnitManager()) {
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ZDialogFragment.ZAlertOkCancelFragment confirmDialog = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.department_transfer_confirm_alert, new ZDialogFragment.OnDialogButtonClickListener() {
                                @Override
                                public void doPositiveClick() {
                                    onClickConfirm();
                                }

                                @Override
                                public void doNegativeClick() {

                                }
                            });
                            confirmDialog.show(requireFragmentManager(), "department_transfer_confirm_alert");
                        }
                    });
                    confirmBtnLayer.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
                } else {
                    confirmBtnLayer.setVisibility(View.GONE);
                }
                confirmerLayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The right button is enabled only when both old department and old teacher names are
     * non-empty; for example a department name of "A" with an empty teacher name leaves it
     * disabled.
     */
    public void updateRelationships() {
        enableRightTextButton(!TextUtils.isEmpty(mEditData.oldDepInfo.depName)
                && !TextUtils.isEmpty(mEditData.oldDepInfo.teacherName));
    }

    private void setSaveBar() {
        setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSave();
            }
        });
    }

    /**
     * Besides toggling enabled, every call attaches a double-click listener tied to the child's id
     * and applies the text size setting.
     */
    public void applyEditTextEnabled(EditText editText, boolean enabled) {
        editText.setEnabled(enabled);
        editText.setOnClickListener(new TextUtility.DoubleClickListener(editText, mEditData.babyId));
        TextUtility.applyTextSizeSetting(editText);
    }

    /**
     * Six note sections in display order; each id pairs by index with the title in `noteTitleIds`.
     */
    final int[] noteLayerIds = {R.id.ll_eating, R.id.ll_sleeping, R.id.ll_health, R.id.ll_goods
            , R.id.ll_guardianremark, R.id.ll_else};
    final int[] noteTitleIds = {R.string.department_transfer_editor_note_eating
            , R.string.department_transfer_editor_note_sleeping
            , R.string.department_transfer_editor_note_health
            , R.string.department_transfer_editor_note_goods
            , R.string.department_transfer_editor_note_guardianremark
            , R.string.department_transfer_editor_note_else};

    LinearLayout ll_date;
    TextView tv_modifytime;

    EditorSignItem mSignItemOld;
    EditorSignItem mSignItemNew;
    ArrayList<EditorNoteItem> mNoteItems;

    private void updateUIEnableStatus(boolean enable) {
        // Only clickability changes; the date listener stays attached and is simply ignored while
        // not clickable.
        ll_date.setClickable(enable);

        mSignItemOld.setEnableStatus(enable);
        mSignItemNew.setEnableStatus(enable);

        for (EditorNoteItem noteItem : mNoteItems) {
            noteItem.setEnableStatus(enable);
        }
    }

    private void updateToSaveMode() {
        mSignItemOld.updateToSaveMode();
        mSignItemNew.updateToSaveMode();
        // For a unit manager on an unconfirmed existing log, the confirm button is hidden once
        // editing starts, so confirming is not offered while edits are unsaved.
        if (mEditData.isEdit && !mEditData.isConfirmed()) {
            if (EventOperation.isUnitManager()) {
                confirmBtnLayer.setVisibility(View.GONE);
            }
        }
    }

    private void onClickSave() {
        // The action bar text button's enabled state doubles as the submit guard: it blocks a
        // second tap while a request is pending, and it also blocks saving when
        // `updateRelationships` disabled it for missing required fields.
        final Button btnSave = getActionBarBaseActivity().getTextButton();
        if (!btnSave.isEnabled()) {
            return;
        }
        btnSave.setEnabled(false);

        int communityId = CDBabyListFragment.getCommunityId();
        // Shows the progress dialog with a 1000 ms delay value; the callback hides it by the same
        // tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "department_transfer_save_progress", true, 1000L);
        RecordUtils.editLog(communityId, mEditData, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, final String json, final int error) {
                // The network result is handled only once the fragment is resumed, so the dialog,
                // arguments and views are touched while it is attached.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "department_transfer_save_progress");
                        btnSave.setEnabled(true);

                        // On success the arguments take the raw response, the record is reparsed
                        // from the log inside that response, the UI and target are refreshed, and
                        // the screen closes; the button is re-enabled and a toast shown in either
                        // case.
                        if (error == 0) {
                            getArguments().putString(ARG_KEY_ORIGINAL_LOG, json);
                            mEditData = EditorData.parse(RecordUtils.getJsonLogByResponse(json));
                            updateUILayer();
                            onLogChanged();
                            popSelfFragment();
                        }
                        ToastUtil.INSTANCE.show(error == 0 ? R.string.saved : R.string.savefailed);
                    }
                });
            }
        });
    }

    private void onClickConfirm() {
        final Button btnSave = getActionBarBaseActivity().getTextButton();
        if (!btnSave.isEnabled()) {
            return;
        }
        btnSave.setEnabled(false);

        // The confirmation is sent on an encode-then-parse copy, so `mEditData` gains a confirmer
        // only after the server accepts it.
        EditorData editData4Send = EditorData.parse(mEditData.encode());
        editData4Send.confirmer = new EditorData.Confirmed();
        editData4Send.confirmer.id = Network.getInstance().getUserId();
        editData4Send.confirmer.name = Network.getInstance().getNickName();
        // Falls back to the user name when the nickname is empty.
        if (TextUtils.isEmpty(editData4Send.confirmer.name)) {
            editData4Send.confirmer.name = Network.getInstance().getUserName();
        }

        int communityId = CDBabyListFragment.getCommunityId();
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "department_transfer_save_progress", true, 1000L);
        RecordUtils.editLog(communityId, editData4Send, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, final String json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "department_transfer_save_progress");
                        btnSave.setEnabled(true);

                        // Unlike save, a successful confirm keeps the screen open and just redraws
                        // it with the confirmed record.
                        if (error == 0) {
                            getArguments().putString(ARG_KEY_ORIGINAL_LOG, json);
                            mEditData = EditorData.parse(RecordUtils.getJsonLogByResponse(json));
                            updateUILayer();
                            onLogChanged();
                        }
                        ToastUtil.INSTANCE.show(error == 0 ? R.string.saved : R.string.savefailed);
                    }
                });
            }
        });
    }

    private void chooseDate(GregorianCalendar calendar) {
        // The picker opens at the record's current date.
        ChoiceDateDialog choiceTimeDialog = ChoiceDateDialog.newInstance(calendar, new GregorianCalendar(), null);
        choiceTimeDialog.setOnDateChangeListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Writes the picked date straight into `mEditData.time`, the same calendar object
                // the dialog was given, and then refreshes the label.
                ChoiceDateView.setCalendarWithDate(mEditData.time, year, monthOfYear, dayOfMonth);
                showModifyTime();
            }
        });
        choiceTimeDialog.show(requireFragmentManager(), "datePicker");
    }

    private void showModifyTime() {
        tv_modifytime.setText(Utility.getNormalDateFormatString(mEditData.time));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4001: result of the signature screen
        if (requestCode == 4001) {
            Uri signatureUri = null;
            String signatureText = null;
            // Any OK result calls `onSigned`, passing nulls when the extras or the "args" bundle
            // are missing; cancelled results are ignored and other request codes go to the base
            // class.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("args");
                    if (bundle != null) {
                        signatureUri = (Uri) bundle.getParcelable("signature");
                        signatureText = bundle.getString("note");
                    }
                }
                onSigned(signatureUri, signatureText);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSigned(Uri signatureUri, String signatureText) {
        // Routes the result to the sign item whose tag matches the stored type,
        // case-insensitively; a null or unknown type leaves both items unchanged.
        String signatureType = getCurrentSignatureType();
        if ("signature_type_old".equalsIgnoreCase(signatureType)) {
            mSignItemOld.onSigned(signatureUri, signatureText);
        } else if ("signature_type_new".equalsIgnoreCase(signatureType)) {
            mSignItemNew.onSigned(signatureUri, signatureText);
        }
    }

    private void onLogChanged() {
        // Only a target that implements `ILogDataChanged` is notified, and it receives `mEditData`
        // itself, not a copy.
        Fragment target = getTargetFragment();
        if (target instanceof ILogDataChanged) {
            ((ILogDataChanged) target).onLogChanged(mEditData);
        }
    }
}
