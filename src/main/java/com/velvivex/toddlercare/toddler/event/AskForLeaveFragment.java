/*
 * Shows and edits an ask-for-leave attendance event made of a six-entry leave type picker, a
 * remark box, a start/end time range, a teacher signature and an agent/applicant section, filled
 * from mEvInfo.json when an existing event is opened. onViewCreated reads the stored JSON, decides
 * which confirmer, reply, sign and cancel views are visible, and locks editing according to the
 * user's role. getEventInformation writes the form back into JSON for the base save and for the
 * reply submission. A reply flow records the current user as confirmer, then offers a reply
 * signature through the signature screen, whose result comes back through onActivityResult under
 * request code 4001. After a save or a reply the user may be offered a prefilled absence event,
 * which sendAbsenceEvent builds and pushes as a new fragment.
 */
package com.velvivex.toddlercare.toddler.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.model.AgentApplicantModel;
import com.velvivex.itofoolibrary.event.model.EditableEditTextModel;
import com.velvivex.itofoolibrary.event.model.SignatureViewModel;
import com.velvivex.itofoolibrary.event.model.StartEndTimeListModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the start/end time callback so that each time change re-runs updateButtonStatus,
 * which keeps the save button off while the range is reversed.
 */
public class AskForLeaveFragment extends EventModelFragment implements StartEndTimeListModel.IStartEndTimeCallback {

    /**
     * The four child model fragments are looked up from the inflated layout in onViewCreated, so
     * they are null before the view exists.
     */
    EditableEditTextModel mEditableTextModel;
    StartEndTimeListModel mStartEndTimeListModel;
    SignatureViewModel mSignatureViewModel;
    AgentApplicantModel mAgentApplicantModel;
    
    private NumberPicker mAskForLeaveTypePicker;
    /**
     * The order of this array is the picker index. Indexes 0 to 4 map to sub_type 1 to 5, and the
     * last entry maps to sub_type 0; see convertToSubType and convertToIndex.
     */
    final int[] typeArray = {
        R.string.event_askleave_sick,
        R.string.event_askleave_personal,
        R.string.event_askleave_public,
        R.string.event_askleave_special,
        R.string.event_askleave_compensate,
        R.string.event_askleave_other,
    };

    /**
     * The maximum number of characters in the remark text. It is checked only when saving, not
     * while typing.
     */
    final int REMARK_LENGTH_LIMIT = 500;
    public LinearLayout confirmerLayer;
    public TextView confirmerTip;
    public FrameLayout replyLayer;
    public TextView btnSend;
    public LinearLayout confirmerReplyedLayer;
    public TextView replyedTip;
    public TextView btnReplySign;
    public TextView tv_reply_sign_tip;
    public LinearLayout replySignLayer;
    public WebImageView replySignPhoto;
    public LinearLayout applyTimeLayer;
    public TextView tv_apply_time;
    public CheckBox cb_cancel;
    public ImageButton btnInfo;
    /**
     * The picker index from 0 to 5. It is turned into sub_type and reason only when JSON is built.
     */
    private int mCurrentTypeIndex;
    /**
     * Tracks whether the agent/applicant section and the save button stay usable after the main
     * form has been locked. It is lowered when a confirmer exists and raised again for an unsigned
     * self special toddler or after a successful reply.
     */
    boolean mIsUnitCanEditable;
    /**
     * Holds the confirmer's reply signature, which is kept apart from mSignatureViewModel's
     * teacher signature. It is created lazily by the reply-sign paths.
     */
    private SinglePhotoModel toddlerPhotoModel;
    /**
     * Set once a new reply signature has been picked. It makes onClickSave show a confirmation
     * alert before saving.
     */
    private boolean mIsSavingReplySign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.toddler_event_askforleave, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copied before the code below lowers mEventEditable, so this starts from the editability
        // the base class decided.
        mIsUnitCanEditable = mEventEditable;
        mAskForLeaveTypePicker = view.findViewById(R.id.askforleaveTypePicker);
        // The display strings are built in typeArray order so that picker value n shows the label
        // of typeArray[n].
        String[] tmp = new String[typeArray.length];
        for (int n = 0; n < typeArray.length; n++) {
            tmp[n] = getString(typeArray[n]);
        }

        // This uses mCurrentTypeIndex as it is before the stored event is read further down, which
        // is 0 on a fresh instance.
        applyNumberPickerEditTextStyle(mAskForLeaveTypePicker, tmp[mCurrentTypeIndex]);
        mAskForLeaveTypePicker.setDisplayedValues(tmp);
        mAskForLeaveTypePicker.setMaxValue(typeArray.length - 1);
        mAskForLeaveTypePicker.setMinValue(0);
        mAskForLeaveTypePicker.setValue(mCurrentTypeIndex);
        mAskForLeaveTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(
                    NumberPicker picker, int oldVal, int newVal) {
                mCurrentTypeIndex = newVal;
                // Only index 5 ("other") gives sub_type 0, so choosing it pops up the preset
                // phrases that can be appended to the remark.
                if (convertToSubType(mCurrentTypeIndex) == 0) {
                    chooseOtherMenu();
                }
            }
        });

        // The models are fragments declared in this layout, so they are found through the child
        // fragment manager by their ids.
        FragmentManager fm = getChildFragmentManager();
        mEditableTextModel = (EditableEditTextModel)fm.findFragmentById(R.id.editableEditTextModel);
        mStartEndTimeListModel = (StartEndTimeListModel) fm.findFragmentById(R.id.StartEndTimeListModel);
        mSignatureViewModel = (SignatureViewModel) fm.findFragmentById(R.id.signatureViewModel);
        mAgentApplicantModel = (AgentApplicantModel) fm.findFragmentById(R.id.AgentApplicantModel);

        mEditableTextModel.setMaxLines(4);
        mEditableTextModel.setMinLines(4);
        mEditableTextModel.setHit(R.string.event_health_detail);
        mEditableTextModel.setEditable(true);

        mStartEndTimeListModel.setMaxTime(null);
        if (mEventType == Event.ET_Attendance_AskForLeave) {
            mStartEndTimeListModel.setMinTime(null);
        } else {
            mStartEndTimeListModel.setMinTime(null);
        }

        // The signature model uses the "teachersign" key, the same key read from the stored JSON
        // and written back in getEventInformation.
        mSignatureViewModel.setSinglePhotoModel(new SinglePhotoModel("teachersign"));
        mAgentApplicantModel.setAgentApplicantId(R.string.event_askleave_agent_name, R.string.event_askleave_applicant_title);

        confirmerLayer = view.findViewById(R.id.confirmerLayer);
        confirmerTip = view.findViewById(R.id.confirmerTip);
        replyLayer = view.findViewById(R.id.replyLayer);
        btnSend = view.findViewById(R.id.btnSend);
        confirmerReplyedLayer = view.findViewById(R.id.confirmerReplyedLayer);
        replyedTip = view.findViewById(R.id.replyedTip);
        btnReplySign = view.findViewById(R.id.btnReplySign);
        tv_reply_sign_tip = view.findViewById(R.id.tv_reply_sign_tip);
        replySignLayer = view.findViewById(R.id.replySignLayer);
        replySignPhoto = view.findViewById(R.id.replySignPhoto);
        applyTimeLayer = view.findViewById(R.id.applyTimeLayer);
        // These three views are children of the apply-time row and are looked up inside it.
        tv_apply_time = applyTimeLayer.findViewById(R.id.detail);
        cb_cancel = applyTimeLayer.findViewById(R.id.cb_cancel);
        btnInfo = applyTimeLayer.findViewById(R.id.info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelInfoDialog();
            }
        });
        btnReplySign.setText(getString(R.string.event_attendance_reply_sign));
        tv_reply_sign_tip.setText(getString(R.string.event_attendance_reply_sign_tip));
        // The one-click helper is passed to onClickSendReply, which re-enables it on every early
        // return and when the request finishes.
        btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
            @Override
            public void onClick(View view) {
                // Each of the three click handlers checks community authorisation first and shows
                // the authorisation dialog instead of acting when it has expired.
                boolean authExpired = CommunityAuthHelper.getInstance().isAuthExpired();
                if (authExpired) {
                    CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                    return;
                }
                onClickSendReply(this);
            }
        }.getOneClickListener());
        btnReplySign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean authExpired = CommunityAuthHelper.getInstance().isAuthExpired();
                if (authExpired) {
                    CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                    return;
                }
                AskForLeaveFragment.this.onClickReplySign();
            }
        });
        replySignPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean authExpired = CommunityAuthHelper.getInstance().isAuthExpired();
                if (authExpired) {
                    CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                    return;
                }
                // While the reply-sign button is still on offer, tapping the signature image acts
                // the same as that button.
                if (btnReplySign.getVisibility() == View.VISIBLE) {
                    onClickReplySign();
                    return;
                }

                WebImageView photoImage = replySignPhoto;
                // The viewer opens only once the image has finished loading and no viewer is
                // already showing; otherwise the tap does nothing.
                if (photoImage.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                    Drawable drawable = photoImage.getDrawable().mutate();
                    String url = null;

                    File cacheFile = null;
                    // If a reply signature with a remote path exists, its disk-cache file is
                    // looked up so the viewer can show the cached image.
                    if (toddlerPhotoModel != null) {
                        url = BabyUtility.formatPhotoUrl(toddlerPhotoModel.targetPhoto);
                        cacheFile = photoImage.getCacheFile(url);
                    }
                    // The cached file must exist and be non-empty; the image is then decoded
                    // synchronously and set on the view, and the drawable is taken again from it.
                    if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                        Bitmap bitmap = photoImage.getImageLoader().loadImageSync(url);
                        photoImage.setImageBitmap(bitmap);
                        drawable = photoImage.getDrawable().mutate();
                    }

                    FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
                    // Maps the image's local origin into the activity frame's coordinates to get
                    // the rectangle the viewer opens from. For example, an image at (40, 300) in
                    // the frame, 200 wide and 100 high, gives RectF(40, 300, 240, 400).
                    float[] location = new float[]{0,0};
                    ChatMessageImageViewer.descendantLocationToLocal(photoImage, frameLayout, location);
                    RectF rawRectf = new RectF(location[0], location[1], location[0] + photoImage.getWidth(), location[1] + photoImage.getHeight());
                    ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rawRectf);
                }
            }
        });

        // Existing event: restore the form from the stored JSON and work out the confirmer state.
        if (mEvInfo != null && mEvInfo.json != null) {
            int subType = Network.parseIntValue(mEvInfo.json, "sub_type", 0);
            // For example, a stored sub_type of 3 gives index 2 ("public"). A missing sub_type
            // defaults to 0 and so gives index 5 ("other").
            mCurrentTypeIndex = convertToIndex(subType);
            mAskForLeaveTypePicker.setValue(mCurrentTypeIndex);
            Network.parseStringValue(mEvInfo.json, "reason", null);
            mEditableTextModel.textContent = Network.parseStringValue(mEvInfo.json, "remark", null);
            GregorianCalendar beginTime = BabyEvent.parseDateTimeValue(
                    Network.parseJSONObjectValue(mEvInfo.json, "time"));
            GregorianCalendar endTime = BabyEvent.parseDateTimeValue(
                    Network.parseJSONObjectValue(mEvInfo.json, "end_time"));
            mStartEndTimeListModel.setTime(beginTime, endTime);
            String agent = Network.parseStringValue(mEvInfo.json, "agent", null);
            String occupation = Network.parseStringValue(mEvInfo.json, "occupation", null);
            mAgentApplicantModel.setAgentApplicant(agent, occupation);

            // The apply-time row is shown only when apply_time is present. The cancel checkbox and
            // info button are hidden here and may be shown again by the confirmer branch below.
            GregorianCalendar applyTime = BabyEvent.parseDateTimeValue(
                    Network.parseJSONObjectValue(mEvInfo.json, "apply_time"));
            boolean hascanceled = Network.parseBooleanExValue(mEvInfo.json, "hascanceled", false);
            if (applyTime != null) {
                String format = getString(R.string.toddler_event_attendance_askforleave_apply_time);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String text = String.format(format, sdf.format(applyTime.getTime()));
                tv_apply_time.setText(text);
                cb_cancel.setChecked(hascanceled);
                cb_cancel.setVisibility(View.GONE);
                btnInfo.setVisibility(View.GONE);
                applyTimeLayer.setVisibility(View.VISIBLE);
            } else {
                tv_apply_time.setText(null);
                // INVISIBLE rather than GONE keeps the row's space in the layout.
                applyTimeLayer.setVisibility(View.INVISIBLE);
            }

            String signature = Network.parseStringValue(mEvInfo.json, "teachersign", null);
            mSignatureViewModel.singlePhotoModel.targetPhoto = signature;

            // Whether a confirmer object exists decides whether the request has been replied to.
            JSONObject confirmer = Network.parseJSONObjectValue(mEvInfo.json, "confirmer");
            if (confirmer == null) {
                // Not yet replied: a self special toddler user gets the send-reply section and the
                // cancel info button; any other user sees a red "unread" tip instead.
                if (EventOperation.isSelfSpecialToddler()) {
                    btnInfo.setVisibility(View.VISIBLE);
                    confirmerLayer.setVisibility(View.VISIBLE);
                    confirmerReplyedLayer.setVisibility(View.GONE);
                } else {
                    confirmerLayer.setVisibility(View.GONE);
                    confirmerReplyedLayer.setVisibility(View.VISIBLE);
                    replyedTip.setTextColor(getResources().getColor(R.color.red));
                    replyedTip.setText(R.string.event_attendance_askforleave_selfunit_unread);
                }
                replySignLayer.setVisibility(View.GONE);
            } else {
                // Once a confirmer exists, the main form is locked and unit editing is cleared.
                // Unit editing is reopened below only for a self special toddler when no reply
                // signature exists yet.
                mEventEditable = false;
                mIsUnitCanEditable = false;
                confirmerLayer.setVisibility(View.GONE);
                replyedTip.setText(getString(R.string.community_head) + getString(R.string.event_need_replied));
                confirmerReplyedLayer.setVisibility(View.VISIBLE);
                String sign = confirmer.optString("sign");
                // A reply signature exists: it is displayed and the sign button is hidden. The
                // cancel checkbox becomes read-only and is shown only when the request was
                // cancelled.
                if (!TextUtils.isEmpty(sign)) {
                    cb_cancel.setEnabled(false);
                    cb_cancel.setVisibility(hascanceled ? View.VISIBLE : View.GONE);
                    replySignLayer.setVisibility(View.VISIBLE);
                    BabyUtility.displayPhotoImage(sign, replySignPhoto);
                    btnReplySign.setVisibility(View.GONE);
                } else {
                    // Replied but unsigned: a self special toddler may still toggle the cancel
                    // checkbox and add a signature, while other users get the read-only checkbox.
                    if (EventOperation.isSelfSpecialToddler()) {
                        mIsUnitCanEditable = true;
                        cb_cancel.setVisibility(View.VISIBLE);
                        btnReplySign.setVisibility(View.VISIBLE);
                    } else {
                        cb_cancel.setEnabled(false);
                        cb_cancel.setVisibility(hascanceled ? View.VISIBLE : View.GONE);
                    }
                    replySignLayer.setVisibility(View.GONE);
                }
            }

            // These role checks run last, so they can lock the form even where the branches above
            // left it editable.
            if (!EventOperation.isEventSelfCreator(mEvInfo)) {
                mEventEditable = false;
            }
            if (EventOperation.isManager()) {
                mEventEditable = false;
            }
        } else {
            // New event: there is nothing to confirm or reply to yet, so all reply-related
            // sections are hidden.
            confirmerLayer.setVisibility(View.GONE);
            confirmerReplyedLayer.setVisibility(View.GONE);
            replySignLayer.setVisibility(View.GONE);
            replyLayer.setVisibility(View.GONE);
            applyTimeLayer.setVisibility(View.INVISIBLE);

        }

        // The models are flushed after the stored values have been assigned above, so they work
        // with the loaded data.
        mEditableTextModel.flush();
        mStartEndTimeListModel.flush();
        mSignatureViewModel.flush();
        mAgentApplicantModel.flush();

        // This runs before the lock below, so for a locked event the enableRightTextButton call
        // inside that block decides the save button instead of the time order.
        updateButtonStatus();

        // A locked event disables every input except the agent/applicant section, which follows
        // mIsUnitCanEditable, as does the save button.
        if (!mEventEditable) {
            mAskForLeaveTypePicker.setEnabled(false);
            mEditableTextModel.setEditable(false);
            mStartEndTimeListModel.setEditable(false);
            mSignatureViewModel.setEditable(false);
            mAgentApplicantModel.setEditable(mIsUnitCanEditable);

            super.enableRightTextButton(mIsUnitCanEditable);
        }
    }


    /**
     * A remark over 500 characters stops the save with a toast. Every path that does not go on to
     * a save or a dialog re-enables the helper so the button works again.
     */
    @Override
    protected void onClickSave(ViewOneClickHelper helper) {
        if (mEditableTextModel.textContent != null && mEditableTextModel.textContent.length() > REMARK_LENGTH_LIMIT) {
            String alertString = getString(R.string.toddler_event_absence_remark_limit, REMARK_LENGTH_LIMIT);
            Toast toast = Toast.makeText(getActivity(), alertString, Toast.LENGTH_LONG);
            toast.show();
            helper.setEnable(true);
        } else {
            // For other users, only the toddler's own account (mToddlerId equal to the logged-in
            // user id) saves; anyone else is silently stopped.
            if (!EventOperation.isSelfSpecialToddler()) {
                if (mToddlerId == Network.getInstance().getUserId()) {
                    super.onClickSave(helper);
                } else {
                    helper.setEnable(true);
                }
            } else {
                // A self special toddler saves a new event directly. An existing event goes
                // through the cancel/absence check, with a confirmation alert first if a new reply
                // signature is pending.
                if (mEvInfo == null) {
                    super.onClickSave(helper);
                } else {
                    if (mIsSavingReplySign) {
                        showReplySignAlert(helper);
                    } else {
                        saveModifiedEvent(helper);
                    }
                }
            }
        }
    }

    /**
     * A cancelled request is saved as is. Otherwise the user is asked whether to add an absence
     * event, and either answer still saves.
     */
    private void saveModifiedEvent(ViewOneClickHelper helper) {
        if (cb_cancel.isChecked()) {
            super.onClickSave(helper);
        } else {
            showAddAbsenceDialog(helper);
        }
    }

    /**
     * OK continues to saveModifiedEvent; Cancel only re-enables the button, so nothing is saved.
     */
    private void showReplySignAlert(ViewOneClickHelper helper) {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name, R.string.toddler_event_attendance_askforleave_reply_sign_alert,
                R.string.ok, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        saveModifiedEvent(helper);
                    }

                    @Override
                    public void doNegativeClick() {
                        helper.setEnable(true);
                    }
                }).show(requireFragmentManager(), "askforleave_reply_sign_alert");
    }

    /**
     * Both buttons call the base save. OK additionally builds and pushes a prefilled absence event
     * from the current form.
     */
    private void showAddAbsenceDialog(ViewOneClickHelper helper) {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name, R.string.toddler_event_absence_is_add,
                R.string.babyevent_al_add, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        AskForLeaveFragment.super.onClickSave(helper);
                        sendAbsenceEvent();
                    }

                    @Override
                    public void doNegativeClick() {
                        AskForLeaveFragment.super.onClickSave(helper);
                    }
                }).show(requireFragmentManager(), "dialog_absence_is_add");
    }
    
    /**
     * Extends the base event JSON with this form's fields. An id of 0 marks an event not yet
     * stored, which is the only case that also gets type and user_id.
     */
    @Override
    protected ToddlerEvInfo getEventInformation() {
        ToddlerEvInfo info = super.getEventInformation();
        try {
            int id = Network.parseIntValue(info.json, "id", 0);
            if (id == 0) {
                info.json.put("type", ((Event.AttendanceType)mEventType)._type);
                info.json.put("user_id", mToddlerId);
            }
            info.json.put("event_version", 1);
            info.json.put("time", BabyEvent.createJSONObject(mStartEndTimeListModel.beginTime));
            info.json.put("end_time", BabyEvent.createJSONObject(mStartEndTimeListModel.endTime));
            info.json.put("sub_type", convertToSubType(mCurrentTypeIndex));
            info.json.put("reason", convertToReasonIndex(mCurrentTypeIndex));
            info.json.put("remark", mEditableTextModel.textContent);
            info.json.put("agent", mAgentApplicantModel.agentName);
            info.json.put("occupation", mAgentApplicantModel.applicantTitle);

            // The cancel state is stored as 1 or 0, not as a boolean.
            info.json.put("hascanceled", cb_cancel.isChecked() ? 1 : 0);
            // A self special unit user is recorded as confirmer, using the nickname or the user
            // name when the nickname is empty.
            if (EventOperation.isSelfSpecialUnit()) {
                String nickName = Network.getInstance().getNickName();
                String userName = Network.getInstance().getUserName();
                String confirmerName = TextUtils.isEmpty(nickName) ? userName : nickName;
                JSONObject confirmer = new JSONObject();
                confirmer.put("id", Network.getInstance().getUserId());
                confirmer.put("name", confirmerName);
                info.json.put("confirmer", confirmer);
            }

            if (mSignatureViewModel.singlePhotoModel != null && mSignatureViewModel.singlePhotoModel.targetPhoto != null) {
                info.json.put("teachersign", mSignatureViewModel.singlePhotoModel.targetPhoto);
            }
            // The reply signature path is written into the confirmer object held in mEvInfo.json,
            // not into a new object in info.json.
            if (toddlerPhotoModel != null && toddlerPhotoModel.targetPhoto != null) {
                JSONObject json = Network.parseJSONObjectValue(mEvInfo.json, "confirmer");
                if (json != null) {
                    json.put("sign", toddlerPhotoModel.targetPhoto);
                }
            }
            // Local file paths go under separate keys from the remote signature paths.
            if (mSignatureViewModel.singlePhotoModel != null && mSignatureViewModel.singlePhotoModel.targetLocalFile != null) {
                info.json.put("teachersign_local_file", mSignatureViewModel.singlePhotoModel.targetLocalFile);
            }
            if (toddlerPhotoModel != null && !TextUtils.isEmpty(toddlerPhotoModel.targetLocalFile)) {
                info.json.put("sign_local_file", toddlerPhotoModel.targetLocalFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }


    /**
     * Maps a stored sub_type to a picker index: 1 to 5 give 0 to 4, and any other value, including
     * 0, gives 5 ("other").
     */
    public static int convertToIndex(int askforleaveType) {
        if (askforleaveType == 1) {
            return 0;
        } else if (askforleaveType == 2) {
            return 1;
        } else if (askforleaveType == 3) {
            return 2;
        } else if (askforleaveType == 4) {
            return 3;
        } else if (askforleaveType == 5) {
            return 4;
        } else {
            return 5;
        }
    }
    /**
     * Maps a picker index to sub_type: 0 to 4 give 1 to 5, and anything else gives 0, so
     * convertToIndex(convertToSubType(i)) returns i for i from 0 to 5.
     */
    public static int convertToSubType(int askforleaveType) {
        if (askforleaveType == 0) {
            return 1;
        } else if (askforleaveType == 1) {
            return 2;
        } else if (askforleaveType == 2) {
            return 3;
        } else if (askforleaveType == 3) {
            return 4;
        } else if (askforleaveType == 4) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Gives the reason key stored with the event for a picker index; indexes outside 0 to 4 give
     * "other".
     */
    public static String convertToReasonIndex(int askforleaveType) {
        if (askforleaveType == 0) {
            return "sick";
        } else if (askforleaveType == 1) {
            return "personal";
        } else if (askforleaveType == 2) {
            return "public";
        } else if (askforleaveType == 3) {
            return "special";
        } else if (askforleaveType == 4) {
            return "compensate";
        } else {
            return "other";
        }
    }

    @Override
    public void onStartEndTimeChanged() {
        updateButtonStatus();
    }

    /**
     * Save is enabled only when the begin time is not after the end time; equal times are allowed.
     * A begin of 10:00 with an end of 09:00 disables it.
     */
    private void updateButtonStatus() {
        super.enableRightTextButton(!mStartEndTimeListModel.beginTime.after(mStartEndTimeListModel.endTime));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the signature screen
        if (requestCode == 4001) {
            // Cancelled or failed results are ignored. A null Intent passes a null URI and note on
            // to the handlers.
            if (resultCode == Activity.RESULT_OK) {
                Uri signatureUri = null;
                String note = null;
                if (data != null) {
                    Bundle extra = data.getBundleExtra("args");
                    signatureUri = extra.getParcelable("signature");
                    note = extra.getString("note");
                }
                // The "onReplySigned" note was passed when the reply-sign screen was launched, so
                // it separates reply signatures from the teacher signature handled by
                // mSignatureViewModel.
                if (!TextUtils.isEmpty(note) && note.equals("onReplySigned")) {
                    onReplySigned(signatureUri, note);
                } else {
                    mSignatureViewModel.onSigned(signatureUri, note);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts or reuses a reply signature. An existing remote signature is reopened in the
     * signature screen from the photo disk cache; when no local file exists and the app is not the
     * guardian-care app, the user's profile signature is used directly; otherwise the signature
     * screen is opened blank or with the current signature.
     */
    private void onClickReplySign() {
        if (toddlerPhotoModel == null) {
            toddlerPhotoModel = new SinglePhotoModel(null);
        }

        if (!TextUtils.isEmpty(toddlerPhotoModel.targetPhoto)) {
            String url = BabyUtility.formatPhotoUrl(toddlerPhotoModel.targetPhoto);
            ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication());
            DiskCache cache = imageLoader.getDiskCache();
            File file = cache.get(url);
            // The URI is null when the image is not in the disk cache, so the signature screen
            // then gets no starting image.
            Uri cacheUri = file != null && file.exists() ? FileProviderUtility.fixUri(getActivity(), file, null) : null;
            SignatureActivity.startForResultWithUri(AskForLeaveFragment.this, cacheUri, "onReplySigned", false, true);
        } else {
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
                    TextUtils.isEmpty(toddlerPhotoModel.targetLocalFile)) {
                String currentUserSignatureURL = getCurrentUserSignatureURL();
                // The profile signature is applied without opening the signature screen. It is
                // shown, save is enabled and the reply signature is marked pending, just as after
                // signing.
                if (!TextUtils.isEmpty(currentUserSignatureURL)) {
                    if (toddlerPhotoModel == null) {
                        toddlerPhotoModel = new SinglePhotoModel(null);
                    }
                    toddlerPhotoModel.reset();
                    toddlerPhotoModel.targetPhoto = currentUserSignatureURL;
                    BabyUtility.displayPhotoImage(currentUserSignatureURL, replySignPhoto);
                    replySignLayer.setVisibility(View.VISIBLE);
                    enableRightTextButton(true);
                    mIsSavingReplySign = true;
                    return;
                }
            }
            Uri currentSignUri = getCurrentSignURI();
            SignatureActivity.startForResultWithUri(AskForLeaveFragment.this, currentSignUri, "onReplySigned", false, true);
        }
    }

    /**
     * Prefers the confirmer's stored sign taken from the image loader's disk cache, then the local
     * file of the reply signature. It returns null when there is no event JSON or no cached file.
     */
    private Uri getCurrentSignURI() {
        if (mEvInfo != null && mEvInfo.json != null) {
            ImageLoader imageLoader = replySignPhoto.getImageLoader();
            JSONObject json = Network.parseJSONObjectValue(mEvInfo.json, "confirmer");
            if (json != null && !TextUtils.isEmpty(json.optString("sign"))) {
                String url = BabyUtility.formatPhotoUrl(json.optString("sign"));
                DiskCache cache = imageLoader.getDiskCache();
                File file = cache.get(url);
                return file != null ? FileProviderUtility.fixUri(getActivity(), file, null) : null;
            } else {
                return toddlerPhotoModel != null && !TextUtils.isEmpty(toddlerPhotoModel.targetLocalFile) ?
                        Uri.parse(toddlerPhotoModel.targetLocalFile) : null;
            }
        }
        return null;
    }
    
    /**
     * Returns the logged-in user's stored signature, or null when the user is unknown or has an
     * empty signature.
     */
    protected String getCurrentUserSignatureURL() {
        UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        String signatureURL = null;
        if (userInfo != null && !TextUtils.isEmpty(userInfo.signature)) {
            signatureURL = userInfo.signature;
        }
        return signatureURL;
    }

    /**
     * Any previous reply signature is replaced: the model is reset, then takes the returned URI as
     * a local file. A null URI clears the image but still shows the section, enables save and
     * marks the reply signature pending.
     */
    public void onReplySigned(Uri uri, String note) {
        if (toddlerPhotoModel == null) {
            toddlerPhotoModel = new SinglePhotoModel(null);
        }
        toddlerPhotoModel.reset();

        if (uri != null) {
            toddlerPhotoModel.targetLocalFile = uri.toString();
        }

        if (!TextUtils.isEmpty(toddlerPhotoModel.targetLocalFile)) {
            BabyUtility.displayPhotoFile(toddlerPhotoModel.targetLocalFile, replySignPhoto);
        } else {
            replySignPhoto.setImageBitmap(null);
        }
        replySignLayer.setVisibility(View.VISIBLE);
        enableRightTextButton(true);
        mIsSavingReplySign = true;
    }


    /**
     * The same tag is used to show and to hide the delayed progress dialog, so both calls must
     * keep it.
     */
    private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
    /**
     * Requires login, builds the event JSON, sets the current user as confirmer and submits it as
     * an edit. On success the reply state is shown and the user is asked to sign.
     */
    private void onClickSendReply(final ViewOneClickHelper helper) {
        if (!Network.getInstance().isLoginOK()) {
            helper.setEnable(true);
            return;
        }
        ToddlerEvInfo info = getEventInformation();
        if (info == null) {
            helper.setEnable(true);
            return;
        }

        String nickName = Network.getInstance().getNickName();
        String userName = Network.getInstance().getUserName();
        String confirmerName = TextUtils.isEmpty(nickName) ? userName : nickName;
        try {
            JSONObject confirmer = new JSONObject();
            confirmer.put("id", Network.getInstance().getUserId());
            confirmer.put("name", confirmerName);
            info.json.put("confirmer", confirmer);
        } catch (JSONException e) {
            e.printStackTrace();
            helper.setEnable(true);
            return;
        }

        // The progress dialog appears only if the request takes longer than 500 ms.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_SEND_REPLY_PROGRESS, false, 500);
        ToddlerEvent.sInstance.submitEditEvent(mToddlerId, info, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long requestTag, final String jsonData, final int error) {
                // The result is handled only when the fragment is resumed, so the view updates run
                // while the fragment is in the foreground.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
                                AskForLeaveFragment.this.getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
                        helper.setEnable(true);
                        // An error code of 0 means success; any other code goes to showEventError
                        // together with the response data.
                        if (error == 0 ) {
                            confirmerLayer.setVisibility(View.GONE);
                            replyedTip.setText(getString(R.string.community_head) + getString(R.string.event_need_replied));
                            confirmerReplyedLayer.setVisibility(View.VISIBLE);
                            // After a successful reply, a self special toddler can cancel, edit
                            // the agent section, sign and save, which matches the state
                            // onViewCreated sets for a replied but unsigned event.
                            if (EventOperation.isSelfSpecialToddler()) {
                                cb_cancel.setEnabled(true);
                                cb_cancel.setVisibility(View.VISIBLE);
                                btnInfo.setVisibility(View.GONE);
                                mIsUnitCanEditable = true;
                                mAgentApplicantModel.setEditable(true);
                                btnReplySign.setVisibility(View.VISIBLE);
                                enableRightTextButton(true);
                            }
                            showSignDialog();
                        } else {
                            showEventError(error, jsonData);
                        }
                    }
                });
            }
        });
    }
    /**
     * Signing opens the reply-sign flow; declining goes straight to the offer of an absence event.
     */
    private void showSignDialog() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name, R.string.toddler_event_absence_is_sign,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        onClickReplySign();
                    }

                    @Override
                    public void doNegativeClick() {
                        showAddAbsenceDialog();
                    }
                }).show(requireFragmentManager(), "dialog_absence_is_sign");
    }

    /**
     * This version does not save. OK closes this screen and pushes the prefilled absence event,
     * while Cancel does nothing.
     */
    private void showAddAbsenceDialog() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name, R.string.toddler_event_absence_is_add,
                R.string.babyevent_al_add, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        AskForLeaveFragment.this.popSelfFragment();
                        sendAbsenceEvent();
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                }).show(requireFragmentManager(), "dialog_absence_is_add");
    }

    /**
     * The message shows the event's creation date plus 31 days as yyyy-MM-dd. For example, an
     * event created on the 5th of a 30-day month gives the 6th of the next month.
     */
    private void showCancelInfoDialog() {
        GregorianCalendar calendar = mEvInfo.getCreatedTime();
        calendar.add(Calendar.DAY_OF_MONTH, 31);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String format1 = getString(R.string.toddler_event_attendance_askforleave_cancel_info, sdf.format(calendar.getTime()));
        ZDialogFragment.ZAlertDialogFragment.newInstance(format1, null).show(requireFragmentManager(), "askforleave_cancel_info_dlg");
    }

    /**
     * Builds a new absence event from the current form without an id. It copies the time range,
     * type, reason, remark, agent and signatures, and sets the current user as confirmer.
     */
    private void sendAbsenceEvent() {
        ToddlerEvInfo info = new ToddlerEvInfo();
        info.type = Event.ET_Attendance_Absence._EvType;
        info.json = new JSONObject();
        try {
            info.json.put("community_id", mCommunityId);
            info.json.put("type", ((Event.AttendanceType)Event.ET_Attendance_Absence)._type);
            info.json.put("user_id", mToddlerId);
            info.json.put("time", BabyEvent.createJSONObject(mStartEndTimeListModel.beginTime));
            info.json.put("end_time", BabyEvent.createJSONObject(mStartEndTimeListModel.endTime));
            info.json.put("sub_type", convertToSubType(mCurrentTypeIndex));
            info.json.put("reason", convertToReasonIndex(mCurrentTypeIndex));
            info.json.put("remark", mEditableTextModel.textContent);
            info.json.put("agent", mAgentApplicantModel.agentName);

            // An empty applicant title falls back to the Teacher string, so occupation reads like
            // "<toddler name> (<Teacher string>)".
            String applicantTitle = TextUtils.isEmpty(mAgentApplicantModel.applicantTitle) ?
                    getString(R.string.Teacher) : mAgentApplicantModel.applicantTitle;
            String occupation = BabyUtility.getToddlerUserString(getActivity(), mToddlerId) + " (" + applicantTitle + ")";
            info.json.put("occupation", occupation);
            String nickName = Network.getInstance().getNickName();
            String userName = Network.getInstance().getUserName();
            String confirmerName = TextUtils.isEmpty(nickName) ? userName : nickName;
            JSONObject confirmer = new JSONObject();
            confirmer.put("id", Network.getInstance().getUserId());
            confirmer.put("name", confirmerName);
            info.json.put("confirmer", confirmer);

            if (mSignatureViewModel.singlePhotoModel != null &&
                    mSignatureViewModel.singlePhotoModel.targetPhoto != null) {
                info.json.put("teachersign", mSignatureViewModel.singlePhotoModel.targetPhoto);
            }
            if (toddlerPhotoModel != null && toddlerPhotoModel.targetPhoto != null) {
                // Here the reply signature goes inside the new confirmer object, because this
                // event has no stored confirmer to update.
                confirmer.put("sign", toddlerPhotoModel.targetPhoto);
            }
            if (toddlerPhotoModel != null && !TextUtils.isEmpty(toddlerPhotoModel.targetLocalFile)) {
                info.json.put("sign_local_file", toddlerPhotoModel.targetLocalFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new absence screen is pushed over the current one with the built info and its event
        // date.
        EventBaseFragment newFragment = EventBaseFragment.newInstance(mCommunityId, mToddlerId, Event.ET_Attendance_Absence,
                info, info.getEventDate(), false, null);
        pushZFragment(newFragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The image viewer is attached to the activity's frame layout, so it is hidden here when
        // this view goes away.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
    }

    /**
     * Each preset phrase from the string array becomes a sheet item, and picking one appends it to
     * the remark.
     */
    private void chooseOtherMenu() {
        ZDialogFragment.BottomMenuDialog actionSheet = ZDialogFragment.BottomMenuDialog.newInstance();
        String[] stringItems = getResources().getStringArray(R.array.menu_toddler_absence_other);
        for (final String item : stringItems) {
            actionSheet.addSheetItem(item,
                    ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                    new ZDialogFragment.BottomMenuDialog
                            .OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    updateOtherText(item);
                }
            });
        }
        actionSheet.setCancelable(true);
        actionSheet.show(getFragmentManager(), "showOtherMenu");
    }

    /**
     * The phrase is appended after one space. For example, the remark "fever" and the item
     * "clinic" give "fever clinic", and an empty remark gives " clinic" with a leading space.
     */
    private void updateOtherText(String item) {
        String text = mEditableTextModel.editText.getText().toString();
        text = text + " " + item;
        mEditableTextModel.editText.setText(text);
    }
}
