/*
 * Shows a medicine authorization event read-only and lets the signed-in user send a reply that
 * marks it as confirmed. resetUI builds a fresh UIAggregate each time. The aggregate binds its
 * widget units to the layout and fills them from mMedicineAuth. The reply button runs an
 * auth-expiry check and then onClickSendReply, which adds a confirmer object to the event JSON and
 * submits it. On an accepted result, mMedicineAuth is re-parsed from the submitted event and the
 * UI is rebuilt, so the reply section switches from the send button to the confirmer text.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.MedicineAuth;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineAuthorizationFragment extends com.velvivex.itofoolibrary.event.MedicineAuthorizationFragment {
    private final static String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
    private final static String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.medicine_authorization_toddler, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.restoreBarRight();

        // resetUI binds widgets through getView(), so it can only run once the view exists, after
        // the superclass setup.
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        // The previous aggregate, if there is one, first detaches the medicine list's header and
        // footer, because the new aggregate binds the same list view again.
        if (mCurrentData != null && mCurrentData instanceof UIAggregate){
            ((UIAggregate) mCurrentData).removeHeaderAndFooterBeforeResetUI();
        }

        mCurrentData = new UIAggregate();

        // The order matters: widgets must be bound by initWidget before flush writes values into
        // them. The lock/unlock pair brackets the whole rebuild.
        mCurrentData.lock();
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    /**
     * The helper is the click guard that disabled the button. Each early return and each failed
     * result re-enables it so the user can retry. On an accepted result it stays disabled, since
     * the rebuilt UI hides the button.
     */
    private void onClickSendReply(final ViewOneClickHelper helper) {
        if (Network.getInstance().isLoginOK() == false) {
            helper.setEnable(true);
            return;
        }

        EventInformation successEventInformation = getEventInformation();
        if (successEventInformation == null) {
            helper.setEnable(true);
            return;
        }

        String name = Network.getInstance().getNickName();
        String account = Network.getInstance().getUserName();
        // Falls back to the account name when the nickname is empty, so the confirmer always
        // carries some display name.
        name = TextUtils.isEmpty(name) == false ? name : account;
        JSONObject confirmer = new JSONObject();
        try {
            confirmer.put("id", Network.getInstance().getUserId());
            confirmer.put("name", name);
            // The confirmer object has the form {"id": userId, "name": name}. It is stored under
            // "confirmer" in the event JSON that gets submitted.
            successEventInformation._event.put("confirmer", confirmer);
        } catch (JSONException e) {
            e.printStackTrace();
            helper.setEnable(true);
            return;
        }

        // send network request;
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
        BabyEvent.sInstance.submitEditEvent(mBabyId, successEventInformation, new Network.OnOpResult() {
            @Override
            public void onOpResult(long opid, String account, JSONObject result, int errorCode) {
                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                // check result
                if (errorCode == 0 || errorCode == 1070) {
                    mEventInfo = successEventInformation;
                    // Re-parsing the submitted JSON gives mMedicineAuth a non-null confirmer, and
                    // Unit_ToddlerReply.flush checks that value.
                    mMedicineAuth = MedicineAuth.parseByJSONObject(mEventInfo._event);
                } else {
                    try {
                        // With org.json, putting null removes the key, so mEventInfo's event no
                        // longer carries a confirmer after a rejected submission.
                        mEventInfo._event.put("confirmer", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    helper.setEnable(true);

                    if (errorCode == 1071) {
                        showAlert(R.string.event_medicine_authorization_toddler_reply_deleted);
                    } else if (errorCode == Network.RC_AUTHENTICATION) {
                        showAlert(R.string.event_modify_1075);
                    } else if (errorCode != Network.ERROR_LOGGED_OUT) {
                        showAlert(R.string.event_need_reply_fail);
                    }

                    return;
                }

                resetUI();

                if (errorCode == 1070) {
                    showAlert(R.string.event_medicine_authorization_toddler_reply_confirmed);
                }
            }
        });
    }

    /**
     * Every alert from this fragment is shown under the same fragment tag.
     */
    private void showAlert(int resID){
        ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(resID);
        fragment.show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
    }

    /**
     * Read-only view model for the authorization. It holds one unit each for the time list,
     * medicine list, check tip, signature and reply section. Each method forwards to the units in
     * a fixed order.
     */
    public class UIAggregate extends com.velvivex.itofoolibrary.event.MedicineAuthorizationFragment.UIReadOnlyAggregate {
        Unit_StartEndTimeList unitStartEndTimeList = new Unit_StartEndTimeList();
        Unit_MedicineList    unitMedicineList = new Unit_MedicineList();
        UIBaseAggregate.Unit_CheckTip unitCheckTip = new Unit_CheckTip();
        InnerSignatureView unitSignatureView = new InnerSignatureView();
        Unit_ToddlerReply unitToddlerReply = new Unit_ToddlerReply();

        /**
         * The signature model is taken from mMedicineAuth when the aggregate is constructed in
         * resetUI, so it reflects whichever authorization was parsed at that moment.
         */
        class InnerSignatureView extends EventModelBaseTemplate.Unit_SignatureView {
            public InnerSignatureView(){
                signatureModel = mMedicineAuth.signatureModel;
            }
        }

        @Override
        public void initWidget(View rootView) {
            unitStartEndTimeList.initWidget(rootView, R.id.selectTimeList);
            unitMedicineList.initWidget(rootView, R.id.medicineList);
            unitCheckTip.initWidget(rootView, R.id.signAuthorization);
            unitSignatureView.initWidget(rootView);
            unitToddlerReply.initWidget(rootView);
        }

        @Override
        public void flush() {
            unitStartEndTimeList.flush();
            unitMedicineList.flush();
            unitCheckTip.flush();
            unitSignatureView.flush();
            unitToddlerReply.flush();
        }

        /**
         * Left empty because no unit here depends on another unit's value.
         */
        @Override
        public void updateRelationShip() {
        }

        @Override
        public void writeTo(EventInformation eventInformation) {
            // The time is cloned so the event does not share the calendar object held by
            // mMedicineAuth.
            eventInformation._time = (GregorianCalendar)mMedicineAuth.time1.clone();
            JSONObject jsonObject = mMedicineAuth.encodeToJSONObject();
            // If adding "type" fails, the exception is only logged, and the JSON is still assigned
            // without a type.
            try {
                jsonObject.put("type", mEventType.getEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventInformation._event = jsonObject;
        }

        public void removeHeaderAndFooterBeforeResetUI(){
            unitMedicineList.removeHeaderAndFooterBeforeResetUI();
        }

        class Unit_ToddlerReply {
            public LinearLayout confirmerLayer;
            public TextView confirmerTip;
            public TextView btnSend;

            public LinearLayout confirmerReplyedLayer;
            public TextView replyedTip;

            public void initWidget(View view){
                confirmerLayer        = (LinearLayout)view.findViewById(R.id.confirmerLayer);
                confirmerTip          = (TextView)view.findViewById(R.id.confirmerTip);
                btnSend               = (TextView)view.findViewById(R.id.btnSend);
                confirmerReplyedLayer = (LinearLayout)view.findViewById(R.id.confirmerReplyedLayer);
                replyedTip            = (TextView)view.findViewById(R.id.replyedTip);

                btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
                    @Override
                    public void onClick(View v) {
                        // When community authorization has expired, the dialog is shown and no
                        // submission starts.
                        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                            return;
                        }
                        onClickSendReply(this);
                    }
                }.getOneClickListener());
            }

            /**
             * INVISIBLE rather than GONE keeps each layer's space in the layout while the two
             * layers swap.
             */
            public void flush(){
                if (mMedicineAuth.confirmer == null){
                    confirmerLayer.setVisibility(View.VISIBLE);
                    confirmerReplyedLayer.setVisibility(View.INVISIBLE);
                }
                else{
                    confirmerLayer.setVisibility(View.INVISIBLE);

                    String template = getString(R.string.event_medicine_authorization_toddler_readed);
                    // The confirmer's name fills the template's format placeholder.
                    String content = String.format(template, mMedicineAuth.confirmer.name);
                    replyedTip.setText(content);

                    confirmerReplyedLayer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
