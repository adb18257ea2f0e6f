/*
 * Lets the user confirm a general authorization event and then reply to the guardian with one
 * comment. Tapping the confirm button calls onClickSendReply, which writes a confirmer object into
 * the event JSON and submits the edited event; on success resetUI rebuilds a fresh UIAggregate
 * from the updated event. UIAggregate.flush then shows either the confirm layer or the read-by
 * line. In the read-by case it queries comments, and only when the event has no reply yet and the
 * community allows replies does it put a Send button in the action bar. Send asks for confirmation
 * and posts the text through submitComment.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the library fragment of the same name, reusing fields such as mEventInfo, mBabyId,
 * mApplicant and ll_replyToGuardian while adding the confirm-and-reply flow.
 */
public class GeneralAuthFragment extends com.velvivex.itofoolibrary.event.GeneralAuthFragment {
    /**
     * Shared by the confirm submit and the comment submit, so each hideProgress call finds the
     * dialog its showProgress opened.
     */
    private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
    /**
     * Both showAlert overloads reuse this tag for every failure or notice alert.
     */
    private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_general_auth_toddler, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the action-bar right button first; showReplyToGuardianForToddler may later put a
        // Send button there, and a successful comment restores it again.
        super.restoreBarRight();
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Rebuilds the UI from mEventInfo; it runs on view creation and again after a confirm
     * succeeds, so mEventInfo must already hold the event to show.
     */
    @Override
    protected void resetUI() {
        if (mMultiMediaSelector != null) {
            mMultiMediaSelector.setEditable(mEventEditable);
        }

        // A new aggregate each time drops the previous confirmer state and binds to the current
        // view.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        // initWidget must run before parse and flush, because Unit_ToddlerReply.flush dereferences
        // the layers that initWidget looks up.
        mCurrentData.initWidget(getView());
        mCurrentData.parse(mEventInfo);
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();

    }

    /**
     * Confirms the event for the signed-in user. The helper is the one-click wrapper of btnSend
     * and is re-enabled on every path that ends without a successful submit, so the button can be
     * tapped again.
     */
    private void onClickSendReply(final ViewOneClickHelper helper){
        Network network = Network.getInstance();
        // A failed login check returns silently, with no alert.
        if (!network.isLoginOK()) {
            helper.setEnable(true);
            return;
        }

        final EventInformation eventInfo = getEventInformation();
        if (eventInfo == null) {
            helper.setEnable(true);
            return;
        }


        String nickName = network.getNickName();
        String userName = network.getUserName();
        // The nickname is used when it is non-empty, else the user name; for example, nickname ""
        // and user name "u1" give "u1".
        String confirmerName = TextUtils.isEmpty(nickName) ? userName : nickName;

        try {
            JSONObject confirmer = new JSONObject();
            confirmer.put("id", network.getUserId());
            confirmer.put("name", confirmerName);
            // The {id, name} object is written straight into the event JSON, so the submitted
            // event already carries its confirmer.
            eventInfo._event.put("confirmer", confirmer);
        } catch (JSONException e) {
            e.printStackTrace();
            helper.setEnable(true);
            return;
        }


        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);

        // Sends the edited event for mBabyId; the result is handed to runOnResume instead of
        // touching views directly inside the callback.
        BabyEvent.sInstance.submitEditEvent(mBabyId, eventInfo, new Network.OnOpResult() {
            @Override
            public void onOpResult(final long requestId, final String fname, JSONObject jsonObject, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                        // Codes 0 and 1070 are both handled as success. The submitted event
                        // becomes mEventInfo, editability is refreshed and resetUI rebuilds, so
                        // flush now sees a confirmer and hides the confirm layer, while the button
                        // helper stays disabled.
                        if (error == 0 || error == 1070) {
                            mEventInfo = eventInfo;
                            setEventEditable();
                            resetUI();

                            // 1070 additionally shows a notice alert over the rebuilt screen.
                            if (error == 1070) {
                                showAlert(R.string.event_medicine_authorization_toddler_reply_confirmed);
                            }

                        } else {
                            try {
                                // With org.json, putting null removes the key, so the confirmer is
                                // taken out of mEventInfo's event JSON after a failed submit.
                                mEventInfo._event.put("confirmer", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            helper.setEnable(true);

                            // 1071 shows an alert whose two buttons both pop this fragment, so the
                            // user leaves the screen either way.
                            if (error == 1071) {
                                showAlert(R.string.event_medicine_authorization_toddler_reply_deleted,
                                        new ZDialogFragment.OnDialogButtonClickListener() {
                                            @Override
                                            public void doPositiveClick() {
                                                popSelfFragment();
                                            }

                                            @Override
                                            public void doNegativeClick() {
                                                popSelfFragment();
                                            }
                                        });
                            } else if (error == Network.RC_AUTHENTICATION) {
                                // An authentication error gets its own alert.
                                showAlert(R.string.event_modify_1075);
                            } else if (error != Network.ERROR_LOGGED_OUT) {
                                // Any other code except ERROR_LOGGED_OUT gets the generic failure
                                // alert; a logged-out result shows nothing.
                                showAlert(R.string.event_need_reply_fail);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Plain alert with no button callbacks.
     */
    private void showAlert(int resid) {
        ZDialogFragment.ZAlertViewFragment.newInstance(resid).show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
    }

    /**
     * Alert whose positive and negative buttons both go to the listener; in this file only code
     * 1071 uses it.
     */
    private void showAlert(int resid, ZDialogFragment.OnDialogButtonClickListener listener) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(resid, listener).show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
    }

    /**
     * Adds the confirmer unit and the guardian-reply controls to the library aggregate;
     * initWidget, parse and flush each call super first and then the unit.
     */
    public class UIAggregate extends com.velvivex.itofoolibrary.event.GeneralAuthFragment.UIAggregate {
        Unit_ToddlerReply unitToddlerReply = new Unit_ToddlerReply();

        /**
         * One watcher instance per aggregate, so showReplyToGuardianForToddler can remove it
         * before adding it and repeated calls on this aggregate do not stack it.
         */
        ReplyToGuardianTextWatcher replyToGuardianTextWatcher = new ReplyToGuardianTextWatcher();

        class ReplyToGuardianTextWatcher implements TextWatcher {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only while the reply has at least one character; deleting the
                // last character disables it again.
                getActionBarBaseActivity().getTextButton().setEnabled(s.length() > 0);
            }
        }

        /**
         * Opens the reply area with Send disabled until the watcher sees text, and hides the tap
         * tip that submitComment shows after a successful post.
         */
        public void showReplyToGuardianForToddler() {
            final EditText replyGuardianEditText = (EditText) ll_replyToGuardian.findViewById(R.id.guardianEditText);
            replyGuardianEditText.removeTextChangedListener(replyToGuardianTextWatcher);
            replyGuardianEditText.addTextChangedListener(replyToGuardianTextWatcher);

            setRightTextButton(R.string.send, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send only asks for confirmation; submitComment runs from the positive
                    // button, and cancel leaves the typed text as it is.
                    ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_general_auth_reply_to_guardian_tip, new ZDialogFragment.OnDialogButtonClickListener(){
                        @Override
                        public void doPositiveClick() {
                            submitComment();
                        }

                        @Override
                        public void doNegativeClick() {

                        }
                    }).show(getFragmentManager(), "general_auth_reply_tip");
                }
            });
            getActionBarBaseActivity().getTextButton().setEnabled(false);

            TextView replyTapTip = (TextView) ll_replyToGuardian.findViewById(R.id.replyTapTip);
            replyTapTip.setVisibility(View.GONE);
            ll_replyToGuardian.setVisibility(View.VISIBLE);
        }

        /**
         * Besides the library parse, this loads the confirmer and, for a nonzero mBabyId and a
         * non-null event, replaces the applicant text with the baby name and guardian relation.
         */
        @Override
        public void parse(EventInformation information) {
            super.parse(information);
            unitToddlerReply.initDataFromInformation(information);
            // 更改申请者

            if (mBabyId != 0 && information != null) {
                String guardianRelation = information._event.optString("guardianrelation");
                String babyName = getBabyNameNotNull();
                // With an empty baby name, the applicant text set by the library parse is kept.
                if (!TextUtils.isEmpty(babyName)) {
                    // Fills the relationship format with the baby name and the display form of the
                    // guardianrelation field; a missing field reads as an empty string through
                    // optString.
                    String babyRelation = String.format(BaseApplication.sharedApplication().getString(R.string.chat_relationship_format),
                            babyName, BabyUtility.getGuardianRelation(BaseApplication.sharedApplication(), guardianRelation));
                    mApplicant.setText(babyRelation);
                }
            }
        }

        @Override
        public void initWidget(View rootView) {
            super.initWidget(rootView);
            unitToddlerReply.initWidget(rootView);
        }

        @Override
        public void flush() {
            super.flush();
            unitToddlerReply.flush();
        }

        @Override
        public void updateRelationShip() {
            super.updateRelationShip();
        }

        @Override
        public void writeTo(EventInformation eventInfo) {
            super.writeTo(eventInfo);
        }

        /**
         * Posts the typed reply as one text/plain comment on the current event; there is no
         * emptiness check here, because Send is enabled only once the watcher sees text.
         */
        private void submitComment(){
            final EditText editText = (EditText) ll_replyToGuardian.findViewById(R.id.guardianEditText);
            final TextView replyTapTip = (TextView) ll_replyToGuardian.findViewById(R.id.replyTapTip);
            String content = editText.getText().toString();
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
            CommentData.addComment(mEventInfo._eventId, "text/plain", content, new Network.OnOpResult() {
                @Override
                public void onOpResult(final long requestId, String fname, JSONObject jsonObject, final int error) {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
                            // On success the Send button is removed, the reply field becomes
                            // read-only and the tap tip returns, which leaves no Send button for a
                            // second post.
                            if (error == 0) {
                                getActionBarBaseActivity().restoreBarRight();
                                EventBaseFragment.applyEditTextReadOnly(editText, mBabyId);
                                replyTapTip.setVisibility(View.VISIBLE);
                            } else if(error == 1093) {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.event_general_auth_reply_to_guardian_failed_nopermission, Toast.LENGTH_SHORT).show();
                            }else if(error == 1119){
                                showAlert(R.string.event_general_auth_reply_to_guardian_once);
                            } else {
                                showAlert(R.string.event_general_auth_reply_to_guardian_failed);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Tracks whether the event already has a confirmer and switches between the confirm layer
         * and the read-by layer.
         */
        class Unit_ToddlerReply {
            public LinearLayout confirmerLayer;
            public TextView confirmerTip;
            public TextView btnSend;
            /**
             * Null until the event JSON carries a confirmer object; every parse reloads it.
             */
            public JSONObject confirmer;

            public LinearLayout confirmerReplyedLayer;
            public TextView replyedTip;

            public void initWidget(View rootView) {
                confirmerLayer = (LinearLayout) rootView.findViewById(R.id.confirmerLayer);
                confirmerTip = (TextView) rootView.findViewById(R.id.confirmerTip);
                btnSend = (TextView) rootView.findViewById(R.id.btnSend);

                confirmerReplyedLayer = (LinearLayout) rootView.findViewById(R.id.confirmerReplyedLayer);
                replyedTip = (TextView) rootView.findViewById(R.id.replyedTip);

                // The one-click wrapper passes itself to onClickSendReply, which re-enables it
                // when the submit does not succeed.
                btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
                    @Override
                    public void onClick(View v) {
                        // With an expired community authorization, only the authorization dialog
                        // is shown and nothing is submitted.
                        boolean isAuthExpired = CommunityAuthHelper.getInstance().isAuthExpired();
                        if (isAuthExpired) {
                            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                            return;
                        }
                        onClickSendReply(this);
                    }
                }.getOneClickListener());
            }

            public void initDataFromInformation(EventInformation eventInfo) {
                if (eventInfo != null && eventInfo._event != null) {
                    // A null event or event JSON leaves the confirmer null, which makes flush show
                    // the confirm layer.
                    confirmer = Network.parseJSONObjectValue(eventInfo._event, "confirmer");
                } else {
                    confirmer = null;
                }
            }

            public void flush() {
                if (confirmer == null) {
                    confirmerLayer.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden layer's space in the layout.
                    confirmerReplyedLayer.setVisibility(View.INVISIBLE);
                } else {
                    confirmerLayer.setVisibility(View.INVISIBLE);
                    String strConfirmTip = getString(R.string.event_medicine_authorization_toddler_readed);
                    // The read-by text is filled with the confirmer's name, or with an empty
                    // string when the confirmer has no name.
                    String confirmerName = Network.parseStringValue(confirmer, "name", "");
                    replyedTip.setText(String.format(strConfirmTip, confirmerName));
                    confirmerReplyedLayer.setVisibility(View.VISIBLE);


                    // For a trial account (getTrial() == 1) the read-by line is all that is shown:
                    // no comment query and no reply controls. Otherwise each flush with a
                    // confirmer issues a new comment query.
                    if( Network.getInstance().getTrial()==1 ){
                        return;
                    }

                    //是否显示响应行为
                    showReplyToGuardianWithComment();

                    //查询留言
                    CommentData.queryComment(mEventInfo._eventId, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long requestId, String fname, JSONObject jsonObject, int error) {
                            // The answer can come after the screen was left; a screen shown again
                            // queries anew. Failed queries leave the layout as it was before the query.
                            if (!isAdded()) {
                                return;
                            }
                            // The event counts as replied when CommentData holds a single comment
                            // for it, and the reply area opens only for an unreplied event in a
                            // community that allows general-authorization replies.
                            if (error == 0) {
                                //再次显示一下响应行为，更新布局
                                showReplyToGuardianWithComment();
                                int communityId = BabyData.getInstance().getCommunityId();

                                // 判断该事件是否已经回复
                                boolean replyed = CommentData.getInstance().hasSingleCommentByEventID(mEventInfo._eventId);
                                // 判断是否有响应权限
                                if (!replyed && CommunityPermission.getInstance().isGeneralAuthCanReply(communityId)) {
                                    showReplyToGuardianForToddler();
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
