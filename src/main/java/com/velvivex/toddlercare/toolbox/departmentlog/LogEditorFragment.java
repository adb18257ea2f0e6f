/*
 * Edits a single department log entry, either a new one or an existing one handed over as JSON.
 * The arguments bundle holds the department, the last saved JSON and the edit/save flags, so
 * onCreate can rebuild the working LogRecord from it whenever the fragment is created again.
 * onViewCreated fills the views from that record before attaching listeners. From then on, every
 * keystroke, date pick and checkbox change is written straight back into the record. Both save and
 * confirm send the whole record through LogUtils.addLog. On success they replace the stored JSON
 * and the record with the server's version, then report the change to the target list fragment.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogInfo;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogRecord;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LogEditorFragment extends ZFragment {

    /**
     * Argument keys. The original-log key holds the JSON of the last saved log, and the edit and
     * save flags decide which right-hand action bar button appears, if any.
     */
    private static final String ARG_KEY_ORIGINAL_LOG = "arg_key_original_log";
    private static final String ARG_KEY_DEPARTMENT_ID = "arg_key_department_id";
    private static final String ARG_KEY_DEPARTMENT_NAME = "arg_key_department_name";
    private static final String ARG_KEY_EDIT_MODE = "arg_key_edit_mode";
    private static final String ARG_KEY_SAVE_MODE = "arg_key_save_mode";


    /**
     * With an existing record, stores its JSON and sets edit mode. Without one, it opens straight
     * in save mode to create a new log. The list fragment becomes the target so results can be
     * passed back through onLogChanged.
     */
    public static LogEditorFragment newInstance(int departmentId, String departmentName, LogRecord curRecord, LogListFragment logListFragment) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_DEPARTMENT_ID, departmentId);
        args.putString(ARG_KEY_DEPARTMENT_NAME, departmentName);
        if (curRecord != null) {
            String jsonString = Network.encodeJSONObject(curRecord.originalLog);
            args.putString(ARG_KEY_ORIGINAL_LOG, jsonString);
            // Example: a confirmed record opened by someone who is not a unit manager gives false.
            // Neither flag is then set, so the screen opens read-only with no right-hand button.
            boolean finalEditMode = !curRecord.isConfirmed || EventOperation.isUnitManager();
            args.putBoolean(ARG_KEY_EDIT_MODE, finalEditMode);
        } else {
            args.putBoolean(ARG_KEY_SAVE_MODE, true);
        }
        LogEditorFragment fragment = new LogEditorFragment();
        fragment.setArguments(args);
        // The target is read back in onLogChanged, which casts it to LogListFragment.
        fragment.setTargetFragment(logListFragment, 0);
        return fragment;
    }

    public LogEditorFragment() {
        // Required empty public constructor
    }

    /**
     * Filled in onCreate from the arguments.
     */
    int mDepartmentId;
    String mDepartmentName;
    /**
     * Null until the log has been loaded or saved from this screen. Save and confirm use null here
     * to choose adding a new log over updating one.
     */
    JSONObject mOriginalLog;
    /**
     * The working copy that all listeners, pickers and the save and confirm calls read and write.
     */
    LogRecord mCurLogRecord;

    /**
     * Read from the arguments rather than a field so the mode survives the fragment being
     * recreated; a missing flag means false.
     */
    boolean isEditMode() {
        return this.getArguments().getBoolean(ARG_KEY_EDIT_MODE, false);
    }

    /**
     * This clears the edit flag in the arguments and sets the save-mode flag.
     */
    void changeToSaveMode() {
        // Because the flags live in the arguments, a recreated view shows the save button and
        // enabled inputs again instead of the edit button.
        this.getArguments().putBoolean(ARG_KEY_EDIT_MODE, false);
        this.getArguments().putBoolean(ARG_KEY_SAVE_MODE, true);
    }

    boolean isSaveMode() {
        return this.getArguments().getBoolean(ARG_KEY_SAVE_MODE, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds state from the arguments only, so this also restores the last saved version
        // after recreation.
        Bundle args = this.getArguments();
        mDepartmentId = args.getInt(ARG_KEY_DEPARTMENT_ID);
        mDepartmentName = args.getString(ARG_KEY_DEPARTMENT_NAME);
        String savedString = args.getString(ARG_KEY_ORIGINAL_LOG);
        if (savedString != null) {
            mOriginalLog = Network.parseJSONObject(savedString);
            // If the stored JSON cannot be parsed, the fragment removes itself instead of opening
            // an empty editor.
            if (mOriginalLog == null) {
                this.popSelfFragment();
                return;
            }

            mCurLogRecord = LogRecord.parse(mOriginalLog);
        } else {
            // A new log starts as a single-day entry on the current date with no end time.
            mCurLogRecord = new LogRecord();
            mCurLogRecord.startTime = new GregorianCalendar();
        }
        // Records without their own department name take the one passed in the arguments.
        if (TextUtils.isEmpty(mCurLogRecord.departmentName)) {
            mCurLogRecord.departmentName = mDepartmentName;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.department_log_editor, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(mDepartmentName);
        // Three cases. Edit mode shows an edit button that switches to save mode and enables the
        // inputs. Save mode shows the save button at once. Otherwise there is no right-hand button
        // and everything stays read-only.
        if (isEditMode()) {
            super.setRightTextButton(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeToSaveMode();
                    setSaveBar();
                    updateUIEnableStatus(true);
                }
            });
        } else if (isSaveMode()) {
            setSaveBar();
        }

        // View references are kept in the fields declared at the bottom of the class.
        tv_date = view.findViewById(R.id.date);

        chb_duration = view.findViewById(R.id.time_duration);

        edit_description = view.findViewById(R.id.work_description_editor);
        edit_description_remark = view.findViewById(R.id.work_description_remark_editor);
        edit_improve = view.findViewById(R.id.work_improve_editor);
        edit_improve_remark = view.findViewById(R.id.work_improve_remark_editor);
        edit_plan = view.findViewById(R.id.work_plan_editor);
        edit_plan_remark = view.findViewById(R.id.work_plan_remark_editor);

        ll_recordLayer = view.findViewById(R.id.recorderLayer);
        ll_confirmBtnLayer = view.findViewById(R.id.confirmBtnLayer);
        ll_confirmerLayer = view.findViewById(R.id.confirmerLayer);

        tv_recorder = view.findViewById(R.id.recorder);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        tv_confirmer = view.findViewById(R.id.confirmer);

        // The views are filled before any listener is attached below. As a result, setChecked and
        // setText here do not fire the callbacks that would rewrite the record or the button
        // state.
        updateCheckbox();
        updateLogDate();
        updateEditors();
        updateRecordLayer();
        // Only in save mode is the right-hand button a save button; in edit mode it stays the
        // always-enabled edit button.
        if (isSaveMode()) {
            updateRelationships();
        }
        // Inputs start enabled only in save mode; edit mode enables them when its button is
        // pressed.
        updateUIEnableStatus(isSaveMode());

        chb_duration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onCheckDurationChanged(b);
            }
        });

        // Each watcher copies the editor's whole current text into the matching record field and
        // then rechecks whether saving is allowed. The record therefore always mirrors what is on
        // screen.
        edit_description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.description = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Remarks are optional and do not affect the save check, but they are still stored in the
        // record on every change.
        edit_description_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.descriptionRemark = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edit_improve.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.improve = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edit_improve_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.improveRemark = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edit_plan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.plan = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edit_plan_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurLogRecord.logContent.planRemark = s.toString();
                updateRelationships();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Confirmation asks first with an OK/cancel dialog; only the positive button goes on to
        // onClickConfirm, and cancel does nothing.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.department_log_confirm_alert, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        onClickConfirm();
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });
                fragment.show(requireFragmentManager(), "department_log_confirm_alert");
            }
        });
    }

    private String getTitleString() {
        if (mCurLogRecord.endTime == null) {
            return LogInfo.formatDateString(mCurLogRecord.startTime);
        } else {
            return LogInfo.formatStartEndDateString(mCurLogRecord.startTime, mCurLogRecord.endTime);
        }
    }

    /**
     * Checked exactly when the record has an end time, that is, when it covers a date range.
     */
    private void updateCheckbox() {
        chb_duration.setChecked(mCurLogRecord.endTime != null);
    }

    /**
     * Renders the date line as clickable text. A single date is one span that opens the start
     * picker. A range is "start ~ end" with separate spans for the start and end pickers.
     * LinkMovementMethod is needed for the TextView to pass taps to ClickableSpans, and underlines
     * are turned off so the dates look like plain text.
     */
    private void updateLogDate() {
        if (mCurLogRecord.endTime == null) {
            String str = LogInfo.formatDateString(mCurLogRecord.startTime);
            SpannableString text = new SpannableString(str);
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onClickStartTime();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            text.setSpan(span, 0, str.length(), Spanned.SPAN_INTERMEDIATE);
            tv_date.setText(text);
            tv_date.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String startStr = LogInfo.formatDateString(mCurLogRecord.startTime);
            String endStr = LogInfo.formatDateString(mCurLogRecord.endTime);
            sb.append(startStr);
            ClickableSpan span1 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onClickStartTime();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            // The span is set before " ~ " is appended, so it covers only the start text, and the
            // exclusive flags keep later appends out of it. Example: a 10-character start string
            // gives span1 over 0..10, the separator 10..13 and span2 from 13 to the end.
            sb.setSpan(span1, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ~ ");
            int pos = sb.length();
            sb.append(endStr);
            ClickableSpan span2 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onClickEndTime();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            sb.setSpan(span2, pos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_date.setText(sb);
            tv_date.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The picker opens on the current start with no bounds. If a range is active and its end is no
     * longer at least one day after the new start, the end is pushed to start plus one day.
     * Example: end on day 5 and a new start on day 7 moves the end to day 8.
     */
    private void onClickStartTime() {
        ZDialogFragment.ZDatePickerFragment datePickerFragment = ZDialogFragment.ZDatePickerFragment.newInstance(mCurLogRecord.startTime, null, null, new ZDialogFragment.OnDatePickerFinishListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                // The new value is built from year, month and day only, so the time of day is
                // midnight; GregorianCalendar takes a zero-based month here.
                mCurLogRecord.startTime = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                if (mCurLogRecord.endTime != null) {
                    // Cloned so that adding a day does not move startTime itself.
                    GregorianCalendar minCal = (GregorianCalendar) mCurLogRecord.startTime.clone();
                    minCal.add(Calendar.DATE, 1);
                    if (mCurLogRecord.endTime.compareTo(minCal) < 0) {
                        mCurLogRecord.endTime = minCal;
                    }
                }
                updateLogDate();
            }

            @Override
            public void onCancel() {

            }
        });
        datePickerFragment.show(requireFragmentManager(), "log_editor_date_picker_starttime_dlg");
    }

    /**
     * The earliest end the picker allows is the day after the start, so a range always spans at
     * least two days. Example: start on day 7 allows an end from day 8 on.
     */
    private void onClickEndTime() {
        GregorianCalendar minCal = (GregorianCalendar) mCurLogRecord.startTime.clone();
        minCal.add(Calendar.DATE, 1);
        ZDialogFragment.ZDatePickerFragment datePickerFragment = ZDialogFragment.ZDatePickerFragment.newInstance(mCurLogRecord.endTime, minCal, null, new ZDialogFragment.OnDatePickerFinishListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                mCurLogRecord.endTime = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                updateLogDate();
            }

            @Override
            public void onCancel() {

            }
        });
        datePickerFragment.show(requireFragmentManager(), "log_editor_date_picker_endtime_dlg");
    }

    /**
     * Copies all six text fields of the record into their editors; this runs before the watchers
     * exist.
     */
    private void updateEditors() {
        edit_description.setText(mCurLogRecord.logContent.description);
        edit_description_remark.setText(mCurLogRecord.logContent.descriptionRemark);
        edit_improve.setText(mCurLogRecord.logContent.improve);
        edit_improve_remark.setText(mCurLogRecord.logContent.improveRemark);
        edit_plan.setText(mCurLogRecord.logContent.plan);
        edit_plan_remark.setText(mCurLogRecord.logContent.planRemark);
    }

    /**
     * A recordId of 0 marks a log not yet stored. In that case the recorder and confirm rows are
     * hidden but keep their space (INVISIBLE), and the confirmer row is removed (GONE). For a
     * stored log, the recorder name is shown. An unconfirmed log shows the confirm button only to
     * unit managers, and a confirmed one shows who confirmed it instead.
     */
    private void updateRecordLayer() {
        if (mCurLogRecord.recordId == 0) {
// add
            ll_recordLayer.setVisibility(View.INVISIBLE);
            ll_confirmBtnLayer.setVisibility(View.INVISIBLE);
            ll_confirmerLayer.setVisibility(View.GONE);
        } else {
// modify
            tv_recorder.setText(mCurLogRecord.recordName);
            ll_recordLayer.setVisibility(View.VISIBLE);
            if (!mCurLogRecord.isConfirmed) {
//                    not confirmed
                if (EventOperation.isUnitManager()) {
                    ll_confirmBtnLayer.setVisibility(View.VISIBLE);
                } else {
                    ll_confirmBtnLayer.setVisibility(View.INVISIBLE);
                }
                ll_confirmerLayer.setVisibility(View.GONE);
            } else {
//                    confirmed
                ll_confirmBtnLayer.setVisibility(View.GONE);
                // Relies on logConfirmer being set whenever isConfirmed is true.
                tv_confirmer.setText(String.format(this.getString(R.string.department_log_unit_confirmed), mCurLogRecord.logConfirmer.name));
                ll_confirmerLayer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checking turns the log into a range ending one day after the start, for example start day 7
     * gives end day 8. Unchecking drops the end date and returns to a single-day log.
     */
    private void onCheckDurationChanged(boolean enabled) {
        if (enabled) {
            mCurLogRecord.endTime = (GregorianCalendar) mCurLogRecord.startTime.clone();
            mCurLogRecord.endTime.add(Calendar.DATE, 1);
        } else {
            mCurLogRecord.endTime = null;
        }
        updateLogDate();
        updateRelationships();
    }

    /**
     * Saving is allowed only when description, improve and plan are all non-empty; remarks are
     * ignored. Example: description and plan filled but improve empty disables the button.
     */
    private void updateRelationships() {
        boolean btnSaveEnable = !TextUtils.isEmpty(mCurLogRecord.logContent.description) &&
                !TextUtils.isEmpty(mCurLogRecord.logContent.improve) &&
                !TextUtils.isEmpty(mCurLogRecord.logContent.plan);
        enableRightTextButton(btnSaveEnable);
    }

    /**
     * Replaces whatever right-hand button was shown with the save button.
     */
    private void setSaveBar() {
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSave();
            }
        });
    }

    /**
     * Each call also reinstalls the double-click listener, the 2000-character length limit and the
     * text size setting on all six editors. setFilters replaces any filters already on an editor,
     * so repeated calls do not stack them.
     */
    private void updateUIEnableStatus(boolean enabled) {
        chb_duration.setEnabled(enabled);
        tv_date.setEnabled(enabled);
        EditText[] edits = {edit_description, edit_description_remark, edit_improve, edit_improve_remark, edit_plan, edit_plan_remark};
        for (EditText edit : edits) {
            edit.setEnabled(enabled);
            edit.setOnClickListener(new TextUtility.DoubleClickListener(edit, 0));
            InputFilter[] fArray = {new InputFilter.LengthFilter(2000)};
            edit.setFilters(fArray);
            TextUtility.applyTextSizeSetting(edit);
        }
    }

    private void onClickSave() {
        // Returning while the button is disabled ignores repeated taps while a save is still in
        // flight. The button is disabled right after this and re-enabled only when the result
        // arrives.
        final Button btnSave = getActionBarBaseActivity().getTextButton();
        if (!btnSave.isEnabled()) {
            return;
        }
        btnSave.setEnabled(false);
        // A null mOriginalLog means the log was never saved from here, so it is sent as a new log
        // rather than an update.
        boolean addNew = mOriginalLog == null;
        int communityId = CDBabyListFragment.getCommunityId();
        // The progress dialog is requested with a 1000 ms delay and hidden by the same tag when
        // the result arrives.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "department_log_save_progress", true, 1000L);

        LogUtils.addLog(communityId, mDepartmentId, addNew, mCurLogRecord, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long id, final String result, final int error) {
                // The network result is handled through runOnResume rather than directly in the
                // callback, so the dialog, button and views are touched from the fragment's
                // resumed state.
                LogEditorFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "department_log_save_progress");
                        btnSave.setEnabled(true);
                        if (error == 0) {
                            // On success, the server's copy replaces both the stored JSON and the
                            // working record. Writing it into the arguments means a recreated
                            // fragment loads the saved version, and a non-null mOriginalLog makes
                            // later saves updates.
                            mOriginalLog = LogUtils.parseLogObjectFromJson(result);
                            String jsonString = Network.encodeJSONObject(mOriginalLog);
                            getArguments().putString(ARG_KEY_ORIGINAL_LOG, jsonString);
                            mCurLogRecord = LogRecord.parse(mOriginalLog);
                            updateRecordLayer();
                            onLogChanged(mCurLogRecord);
                        }
                        // The button is re-enabled and a toast shown whether the save succeeded or
                        // failed.
                        ToastUtil.INSTANCE.show(error == 0 ? R.string.saved : R.string.savefailed);
                    }
                });
            }
        });

    }

    /**
     * A confirmer already set means confirmation is done or in progress, so a second tap does
     * nothing. The current user becomes the confirmer, by nickname or else by user name. The
     * record is marked confirmed before sending, and the whole record is sent through the same
     * addLog path as saving.
     */
    private void onClickConfirm() {
        if (mCurLogRecord.logConfirmer != null) {
            return;
        }
        mCurLogRecord.logConfirmer = new LogRecord.LogConfirmer();
        mCurLogRecord.logConfirmer.userid = Network.getInstance().getUserId();
        if (!TextUtils.isEmpty(Network.getInstance().getNickName())) {
            mCurLogRecord.logConfirmer.name = Network.getInstance().getNickName();
        } else {
            mCurLogRecord.logConfirmer.name = Network.getInstance().getUserName();
        }
        mCurLogRecord.isConfirmed = true;
        boolean addNew = mOriginalLog == null;
        int communityId = CDBabyListFragment.getCommunityId();
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "department_log_confirm_progress", true, 1000L);
        LogUtils.addLog(communityId, mDepartmentId, addNew, mCurLogRecord, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, final String result, final int error) {
                LogEditorFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "department_log_confirm_progress");
                        if (error == 0) {
                            mOriginalLog = LogUtils.parseLogObjectFromJson(result);
                            String jsonString = Network.encodeJSONObject(mOriginalLog);
                            getArguments().putString(ARG_KEY_ORIGINAL_LOG, jsonString);
                            mCurLogRecord = LogRecord.parse(mOriginalLog);
                            // The flag is forced to true after reparsing, so the confirmed state
                            // holds whatever the returned JSON says.
                            mCurLogRecord.isConfirmed = true;
                            updateRecordLayer();
                            onLogChanged(mCurLogRecord);
                        } else {
                            // On failure, the confirmer and flag are cleared again so the early
                            // return above does not block another attempt.
                            mCurLogRecord.logConfirmer = null;
                            mCurLogRecord.isConfirmed = false;
                        }
                        ToastUtil.INSTANCE.show(error == 0 ? R.string.operation_success : R.string.operation_failure);
                    }
                });
            }
        });

    }

    /**
     * Passes the saved record to the list fragment set as target in newInstance; nothing happens
     * if there is no target.
     */
    private void onLogChanged(LogRecord record) {
        LogListFragment listFragment = (LogListFragment) this.getTargetFragment();
        if (listFragment != null) {
            listFragment.onLogChanged(record);
        }
    }

    /**
     * View references assigned in onViewCreated and used by the update and enable methods.
     */
    TextView tv_date;

    CheckBox chb_duration;

    EditText edit_description;
    EditText edit_description_remark;
    EditText edit_improve;
    EditText edit_improve_remark;
    EditText edit_plan;
    EditText edit_plan_remark;

    LinearLayout ll_recordLayer;
    LinearLayout ll_confirmBtnLayer;
    LinearLayout ll_confirmerLayer;

    TextView tv_recorder;
    /**
     * Held as a TextView although it acts as the confirm button.
     */
    TextView btnConfirm;
    TextView tv_confirmer;


}
