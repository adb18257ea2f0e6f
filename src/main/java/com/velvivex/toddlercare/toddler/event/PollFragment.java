/*
 * Drives a poll screen in two modes, chosen by whether the fragment already holds event JSON. In
 * creation mode the user edits a topic, content, deadline, single or multiple choice, and a list
 * of alternatives, each with optional text and photo; getEventInformation later packs these into
 * the event JSON. In viewing mode the fields are read-only, the poll is fetched from the server,
 * and the user ticks alternatives and posts a vote. Editable state (deadline, choice type,
 * alternatives as a JSON string, current row position, picked ids) lives in the fragment's
 * arguments Bundle so it survives view and fragment recreation. The inner AlternativeAdapter
 * renders each alternative, adds a trailing count row of non-voting participants when
 * EventOperation.isSelfUnit(), and writes its edits back through the same Bundle accessors.
 */
package com.velvivex.toddlercare.toddler.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.OnItemSingleClickListener;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.SurveyCustomizedTextFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CropHandler: it hands CropHelper the shared mCropParams and receives the picked
 * or captured image through onPhotoCropped, which forwards it to the adapter row remembered under
 * PF_ARG_KEY_ALTERNATIVE_POSITION.
 */
public class PollFragment extends EventModelFragment implements BaseFragment.Callback, CropHandler {
    /**
     * Fragment-manager tags that let each progress dialog be hidden again by the same tag once its
     * request returns; the query tag is shared by the initial fetch and manual refresh.
     */
    private static final String TAG_PROGRESS_QUERY = "TAG_PROGRESS_QUERY";
    private static final String TAG_PROGRESS_POST = "TAG_PROGRESS_POST";

    /**
     * Keys into getArguments(); values stored under them persist for the fragment's whole life,
     * which is why the editable poll state is kept here rather than in fields.
     */
    private static final String PF_ARG_KEY_EXPIRE_TIME = "PF_ARG_KEY_EXPIRE_TIME";
    private static final String PF_ARG_KEY_CHOICE_TYPE = "PF_ARG_KEY_CHOICE_TYPE";
    private static final String PF_ARG_KEY_ALTERNATIVE_LIST = "PF_ARG_KEY_ALTERNATIVE_LIST";
    /**
     * Index of the alternative a pending child screen, photo pick or preview was opened for;
     * results that arrive later read it back to know which row to update.
     */
    private static final String PF_ARG_KEY_ALTERNATIVE_POSITION = "PF_ARG_KEY_ALTERNATIVE_POSITION";
    /**
     * Set once the poll has been fetched, so recreating the view in viewing mode does not trigger
     * another automatic fetch.
     */
    private static final String PF_ARG_KEY_GET_POLL_ONCE = "PF_ARG_KEY_GET_POLL_ONCE";
    /**
     * Alternative ids the current user has ticked (or already voted for), used to check the boxes
     * and as the payload of the vote request.
     */
    private static final String PF_ARG_KEY_LOCAL_VOTE_DATA = "PF_ARG_KEY_LOCAL_VOTE_DATA";

    /**
     * Survives a restart of the fragment during camera capture, so the capture target in
     * mCropParams.uri is still known when the result arrives.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    /**
     * The minimum is the count showDeleteMenu refuses to go below and is also reused as the image
     * picker's selection limit; the maximum caps the add button.
     */
    private static final int ALTERNATIVE_MIN_LIMITED = 1;
    private static final int ALTERNATIVE_MAX_LIMITED = 20;

    /**
     * Stored as the poll's select_flag; any other value is displayed as multiple choice by
     * formatChoiceTypeString but treated as not-single everywhere else.
     */
    private static final int CHOICE_ONE = 0;
    private static final int CHOICE_MULTIPLE = 1;

    EditText mEditTopic;
    EditText mEditContent;

    LinearLayout mDeadTimeLayer;
    LinearLayout mChoiceTypeLayer;
    TextView mTextDeadTime;
    TextView mTextChoiceType;

    ImageButton mBtnAddAlternative;
    ListView mAlternativeList;
    /**
     * Replaced with a fresh instance after every change to the alternative list, because each
     * instance keeps the JSONArray it was built with.
     */
    AlternativeAdapter mAdapter;

    LinearLayout mExpiredLayer;
    LinearLayout mSendPollLayer;
    Button mBtnSendPoll;

    /**
     * Settings shared with CropHelper for both camera capture and gallery picking: no cropping and
     * one image at a time.
     */
    CropParams mCropParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds defaults only for keys not already present, so a recreated fragment keeps the
        // user's earlier edits; the arguments Bundle must be non-null.
        Bundle args = getArguments();
        if (!args.containsKey(PF_ARG_KEY_EXPIRE_TIME)) {
            GregorianCalendar endTime = new GregorianCalendar();
            // The default deadline starts from the current moment, passed through
            // BabyEvent.getIntDate before being stored.
            setExpireTime(BabyEvent.getIntDate(endTime, false));
        }
        if (!args.containsKey(PF_ARG_KEY_CHOICE_TYPE)) {
            setChoiceType(CHOICE_ONE);
        }
        if (!args.containsKey(PF_ARG_KEY_ALTERNATIVE_LIST)) {
            JSONArray alternatives = new JSONArray();
            // A new poll starts with two blank alternatives, each with empty content and icon, so
            // the save button stays disabled until both are filled or one is deleted.
            for (int i = 0; i < 2; i++) {
                JSONObject alternative = new JSONObject();
                try {
                    alternative.put("content", "");
                    alternative.put("icon", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                alternatives.put(alternative);
            }
            setAlternativeList(alternatives);
        }

        // Single-image, uncropped selection is enough because each alternative carries one icon.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = false;
        mCropParams.multipleLimited = ALTERNATIVE_MIN_LIMITED;
        // Restores the capture URI written by onSaveInstanceState; without it a camera result
        // after recreation would have no target.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a known URI is saved, so a fresh start leaves mCropParams.uri unset.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    /**
     * The calendar is stored as a Serializable; getExpireTime casts it back and returns null when
     * nothing is stored.
     */
    private void setExpireTime(GregorianCalendar time) {
        getArguments().putSerializable(PF_ARG_KEY_EXPIRE_TIME, time);
    }

    private GregorianCalendar getExpireTime() {
        Serializable seri = getArguments().getSerializable(PF_ARG_KEY_EXPIRE_TIME);
        return (GregorianCalendar) seri;
    }

    private void setChoiceType(int type) {
        getArguments().putInt(PF_ARG_KEY_CHOICE_TYPE, type);
    }

    /**
     * Returns 0 (CHOICE_ONE) when the key is missing.
     */
    private int getChoiceType() {
        return getArguments().getInt(PF_ARG_KEY_CHOICE_TYPE);
    }

    /**
     * Alternatives are kept as an encoded JSON string, so every reader gets its own parsed copy
     * and changes take effect only after being written back here.
     */
    private void setAlternativeList(JSONArray alternatives) {
        getArguments().putString(PF_ARG_KEY_ALTERNATIVE_LIST, Network.encodeJSONArray(alternatives));
    }

    /**
     * Callers change the list by editing the returned array and passing it to setAlternativeList;
     * adapters built from this result see only that snapshot.
     */
    private JSONArray getAlternativeList() {
        String json = getArguments().getString(PF_ARG_KEY_ALTERNATIVE_LIST);
        return Network.parseJSONArray(json);
    }

    private void setGetPollOnce() {
        getArguments().putBoolean(PF_ARG_KEY_GET_POLL_ONCE, true);
    }

    /**
     * Defaults to false, so the first view creation after construction performs the automatic
     * fetch.
     */
    private boolean getGetPollOnce() {
        return getArguments().getBoolean(PF_ARG_KEY_GET_POLL_ONCE, false);
    }

    /**
     * Returns null until the user picks something or existing votes are loaded, which
     * updateSendPollButtonStatus treats as nothing to send.
     */
    private ArrayList<Integer> getLocalVoteData() {
        return getArguments().getIntegerArrayList(PF_ARG_KEY_LOCAL_VOTE_DATA);
    }

    private void setLocalVoteData(ArrayList<Integer> data) {
        getArguments().putIntegerArrayList(PF_ARG_KEY_LOCAL_VOTE_DATA, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; layout parameters come from the container the fragment
        // manager attaches it to.
        return inflater.inflate(R.layout.toddler_event_poll, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditTopic = (EditText) view.findViewById(R.id.topic_name);
        mEditContent = (EditText) view.findViewById(R.id.topic_content);

        mDeadTimeLayer = (LinearLayout) view.findViewById(R.id.pollDeadTimeLayer);
        mChoiceTypeLayer = (LinearLayout) view.findViewById(R.id.pollChoiceLayer);
        mTextDeadTime = (TextView) view.findViewById(R.id.deadTimeText);
        mTextChoiceType = (TextView) view.findViewById(R.id.choiceTypeText);

        mBtnAddAlternative = (ImageButton) view.findViewById(R.id.addAlternative);
        mAlternativeList = (ListView) view.findViewById(R.id.alternativeList);

        mExpiredLayer = (LinearLayout) view.findViewById(R.id.expiredLayer);
        mSendPollLayer = (LinearLayout) view.findViewById(R.id.sendPollLayer);
        mBtnSendPoll = (Button) view.findViewById(R.id.sendPoll);

        // No event info or no event JSON means a new poll is being composed; otherwise an existing
        // poll is shown for reading and voting.
        if (mEvInfo == null || mEvInfo.json == null) {
            mEditTopic.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Every keystroke re-checks whether topic and alternatives are complete enough
                    // to enable the save button.
                    updateSaveBtnState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            mEditContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    updateSaveBtnState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Applied to both fields so they scroll correctly inside the page's scroll view.
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyTextViewInScrollViewStyle(mEditTopic);
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyTextViewInScrollViewStyle(mEditContent);

            mDeadTimeLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the date picker on the stored deadline; the listener copies only the
                    // picked year, month and day onto that calendar, keeping its other fields.
                    ZDialogFragment picker = ZDialogFragment.ZDatePickerFragment.newInstance(getExpireTime(), BabyEvent.getIntDate(new GregorianCalendar(), true), null, new ZDialogFragment.OnDatePickerFinishListener() {

                        @Override
                        public void onDateSet(int year, int month, int day) {
                            GregorianCalendar energyDate = getExpireTime();
                            energyDate.set(Calendar.YEAR, year);
                            energyDate.set(Calendar.MONTH, month);
                            energyDate.set(Calendar.DAY_OF_MONTH, day);

                            // Re-stores the adjusted calendar through getIntDate, the same path
                            // used for the default, and then refreshes the label.
                            setExpireTime(BabyEvent.getIntDate(energyDate, false));
                            updateExpireTimeText();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    picker.show(getFragmentManager(), "choose_date");
                }
            });

            mChoiceTypeLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Menu position 0 selects single choice and 1 multiple; other positions only
                    // dismiss the menu.
                    ZDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_survey_choice_type, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    setChoiceType(CHOICE_ONE);
                                    updateChoiceTypeText();
                                    break;
                                case 1:
                                    setChoiceType(CHOICE_MULTIPLE);
                                    updateChoiceTypeText();
                                    break;
                            }
                        }
                    });
                    menu.show(getFragmentManager(), "menu_survey_type");
                }
            });

            mBtnAddAlternative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refuses a 21st alternative with an alert that names the limit of 20;
                    // otherwise appends a blank alternative.
                    JSONArray alternatives = getAlternativeList();
                    if (alternatives.length() >= ALTERNATIVE_MAX_LIMITED) {
                        String msg = String.format(getString(R.string.toddler_event_poll_alternative_max_limited), ALTERNATIVE_MAX_LIMITED);
                        ZDialogFragment.showAlert(PollFragment.this, msg, "alternative_max_limited_alert");
                        return;
                    }
                    JSONObject alternative = new JSONObject();
                    try {
                        alternative.put("content", "");
                        alternative.put("icon", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alternatives.put(alternative);
                    setAlternativeList(alternatives);
                    // A new adapter is built because the old one holds the previous snapshot of
                    // the list.
                    mAdapter = new AlternativeAdapter(alternatives);
                    mAlternativeList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            });

            mAlternativeList.setOnItemClickListener(new OnItemSingleClickListener() {
                @Override
                public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                    // With EventOperation.isSelfUnit() the adapter adds a trailing non-voter row,
                    // so the last position is that row and not an alternative.
                    if (EventOperation.isSelfUnit() && position == mAdapter.getCount() - 1) {
                        onClickUnRead();
                        return;
                    }
                    JSONArray alternatives = getAlternativeList();
                    if (alternatives == null || alternatives.length() == 0) {
                        return;
                    }
                    JSONObject alternative = alternatives.optJSONObject(position);
                    if (alternative != null) {
                        String text = alternative.optString("content");
                        // Remembers the row so onFragmentResult can write the edited text back
                        // into the same alternative.
                        getArguments().putInt(PF_ARG_KEY_ALTERNATIVE_POSITION, position);
                        // Passing this fragment as the callback is what routes the edited text to
                        // onFragmentResult; the editable flag is true while no server id exists.
                        pushZFragment(SurveyCustomizedTextFragment.newInstance(text, isEventEditable(), PollFragment.this));
                    }
                }
            });
            mAlternativeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The non-voter row cannot be deleted; returning false leaves the long press
                    // unconsumed.
                    if (EventOperation.isSelfUnit() && position == mAdapter.getCount() - 1) {
                        return false;
                    }
                    showDeleteMenu(position);
                    return true;
                }
            });

            // Neither the expired notice nor the send bar applies to a poll still being composed.
            mExpiredLayer.setVisibility(View.GONE);
            mSendPollLayer.setVisibility(View.GONE);

            // Sets the initial save-button state; with two blank default alternatives it starts
            // disabled.
            updateSaveBtnState();

        } else {
            // Missing keys yield null, which clears the text fields.
            String topic = Network.parseStringValue(mEvInfo.json, "subject", null);
            String content = Network.parseStringValue(mEvInfo.json, "content", null);

            mEditTopic.setText(topic);
            mEditContent.setText(content);

            // Deadline and choice type are copied into the arguments Bundle so the shared getters
            // and the adapter work the same way in both modes.
            setExpireTime(BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json, "expire_time")));
            setChoiceType(Network.parseIntValue(mEvInfo.json, "select_flag", 0));
            JSONArray alternatives = Network.parseJSONArrayValue(mEvInfo.json, "choices");
            if (alternatives != null) {
                setAlternativeList(alternatives);

                // Choices already present are shown at once, and the first view creation also
                // refreshes them from the server; the flag stops later recreations from fetching
                // again.
                if (!getGetPollOnce()) {
                    setGetPollOnce();
                    onClickRefresh();
                }
            } else {
                // No choices in the local JSON means the poll cannot be shown yet: an empty list
                // is displayed behind a progress dialog whose cancel closes the screen.
                setAlternativeList(new JSONArray());
                ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_QUERY, new ZDialogFragment.OnProgressCancelListener() {
                    @Override
                    public void onCancel() {
                        popSelfFragment();
                    }
                });
                ToddlerEvent.sInstance.submitGetEvent(mToddlerId, mEvInfo, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long cmdId, final String json, final int error) {
                        // The UI update is handed to runOnResume instead of touching views
                        // directly from the network callback.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_QUERY);
                                // On success the flag is set and refreshUI re-reads mEvInfo.json;
                                // on failure the error is shown and the screen is closed because
                                // there is nothing to show.
                                if (error == 0) {
                                    setGetPollOnce();
                                    refreshUI();
                                } else {
                                    showGetPollError(error);
                                    popSelfFragment();
                                }
                            }
                        });
                    }
                });
            }
            // If the user has already voted, their earlier choice ids are preloaded so the
            // matching boxes appear checked.
            JSONArray votes = Network.parseJSONArrayValue(mEvInfo.json, "votes");
            if (votes != null && isVoted()) {
                ArrayList<Integer> alternativeIds = loadDataFromVotes(votes, isChoiceTypeSingle());
                setLocalVoteData(alternativeIds);
            }
            // Replaces any item-click handling for viewing mode: the non-voter row lists who has
            // not voted, a created poll in self-unit mode lists who voted for the tapped
            // alternative, and anyone else gets the text read-only.
            mAlternativeList.setOnItemClickListener(new OnItemSingleClickListener() {
                @Override
                public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                    if (EventOperation.isSelfUnit() && position == mAdapter.getCount() - 1) {
                        onClickUnRead();
                        return;
                    }
                    if (isEventCreated() && EventOperation.isSelfUnit()) {
                        onClickDetail(position);
                        return;
                    }
                    JSONArray alternatives = getAlternativeList();
                    if (alternatives == null || alternatives.length() == 0) {
                        return;
                    }
                    JSONObject alternative = alternatives.optJSONObject(position);
                    if (alternative != null) {
                        String text = alternative.optString("content");
                        getArguments().putInt(PF_ARG_KEY_ALTERNATIVE_POSITION, position);
                        // Read-only text screen with no callback, so nothing returns to
                        // onFragmentResult from here.
                        pushZFragment(SurveyCustomizedTextFragment.newInstance(text, false, null));
                    }
                }
            });

            // Both fields become read-only while still scrolling inside the page.
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyEditTextReadOnly(mEditTopic, 0);
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyEditTextReadOnly(mEditContent, 0);
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyTextViewInScrollViewStyle(mEditTopic);
            com.velvivex.itofoolibrary.event.EventBaseFragment.applyTextViewInScrollViewStyle(mEditContent);
            // Alternatives cannot be added to an existing poll.
            mBtnAddAlternative.setVisibility(View.GONE);

            // Restores the title bar's right side and installs a refresh button that re-fetches
            // the poll on demand.
            super.restoreBarRight();
            super.setRefreshButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRefresh();
                }
            });

            mBtnSendPoll.setOnClickListener(new ViewOneClickHelper(mBtnSendPoll) {
                @Override
                public void onClick(View v) {
                    // Builds the vote body as poll_id plus a choice_ids array copied from the
                    // local selection, e.g. ticks on 11 and 13 give choice_ids [11,13].
                    JSONObject voteData = new JSONObject();
                    try {
                        voteData.put("poll_id", mEvInfo.getID());

                        JSONArray choiceIds = new JSONArray();
                        // The send button is enabled only when this list is non-null and non-empty
                        // (updateSendPollButtonStatus), which is what keeps the loop off a null
                        // list.
                        ArrayList<Integer> alternativeIds = getLocalVoteData();
                        for (Integer id : alternativeIds) {
                            choiceIds.put(id.intValue());
                        }
                        voteData.put("choice_ids", choiceIds);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The progress dialog is created without a cancel listener, so the user waits
                    // for the vote request to finish.
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_POST, false);
                    ToddlerEvent.sInstance.submitPostVote(mToddlerId, mEvInfo, voteData, new Network.OnJsonResult() {
                        @Override
                        public void onJsonResult(long l, final String s, final int error) {
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_POST);
                                    // Re-enables the ViewOneClickHelper button whether the post
                                    // succeeded or failed, so a failed vote can be retried.
                                    setEnable(true);
                                    if (error == 0) {
                                        refreshUI();
                                    } else {
                                        showPostVoteError(error);
                                    }
                                }
                            });
                        }
                    });
                }
            }.getOneClickListener());

            // Sets which of the expired notice and send bar are visible and whether the send
            // button is enabled, based on the data loaded above.
            updatePollStatus();
            updateSendPollButtonStatus();
        }

        // Run for both modes so the labels reflect defaults or loaded values.
        updateExpireTimeText();
        updateChoiceTypeText();

        // Built last, after the alternative list has been settled by the branch above.
        mAdapter = new AlternativeAdapter(getAlternativeList());
        mAlternativeList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // Closes any full-screen photo opened from a row so it does not stay over the layout once
        // this view is gone.
        ChatMessageImageViewer.hideImageViewer(false);
        super.onDestroyView();
    }

    private void onClickRefresh() {
        // Unlike the initial fetch, cancelling this progress dialog leaves the screen open.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_QUERY, new ZDialogFragment.OnProgressCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        ToddlerEvent.sInstance.submitGetEvent(mToddlerId, mEvInfo, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long cmdId, final String json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_QUERY);
                        // A failed refresh only shows a toast and keeps the data already
                        // displayed.
                        if (error == 0) {
                            refreshUI();
                        } else {
                            showGetPollError(error);
                        }
                    }
                });
            }
        });
    }

    private void refreshUI() {
        // Re-reads every displayed value from mEvInfo.json; it mirrors the loading done in
        // onViewCreated's viewing branch.
        String topic = Network.parseStringValue(mEvInfo.json, "subject", null);
        String content = Network.parseStringValue(mEvInfo.json, "content", null);

        mEditTopic.setText(topic);
        mEditContent.setText(content);

        setExpireTime(BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json, "expire_time")));
        setChoiceType(Network.parseIntValue(mEvInfo.json, "select_flag", 0));
        JSONArray alternatives = Network.parseJSONArrayValue(mEvInfo.json, "choices");
        // A response without choices keeps the list already stored rather than emptying it.
        if (alternatives != null) {
            setAlternativeList(alternatives);
        }
        JSONArray votes = Network.parseJSONArrayValue(mEvInfo.json, "votes");
        // The local selection is replaced only when the user appears among the voters; otherwise
        // any unsent ticks are kept.
        if (votes != null && isVoted()) {
            ArrayList<Integer> alternativeIds = loadDataFromVotes(votes, isChoiceTypeSingle());
            setLocalVoteData(alternativeIds);
        }

        updateExpireTimeText();
        updateChoiceTypeText();

        // A new adapter is needed because the alternative list may have been replaced.
        mAdapter = new AlternativeAdapter(getAlternativeList());
        mAlternativeList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        updatePollStatus();
        updateSendPollButtonStatus();
    }

    private void updatePollStatus() {
        // Once the user has voted both bars are hidden; before that an expired poll shows the
        // expired notice, and a live poll shows the send bar only when isSelfEvent() holds.
        boolean voted = isVoted();
        if (voted) {
            mExpiredLayer.setVisibility(View.GONE);
            mSendPollLayer.setVisibility(View.GONE);
        } else {
            boolean expired = isExpired();
            if (expired) {
                mExpiredLayer.setVisibility(View.VISIBLE);
                mSendPollLayer.setVisibility(View.GONE);
            } else {
                mExpiredLayer.setVisibility(View.GONE);
                boolean editable = isSelfEvent();
                mSendPollLayer.setVisibility(editable ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateSendPollButtonStatus() {
        // Nothing picked, or no selection yet (null), leaves the send button disabled.
        ArrayList<Integer> dataForSend = getLocalVoteData();
        boolean enabled = dataForSend != null && !dataForSend.isEmpty();
        mBtnSendPoll.setEnabled(enabled);
    }

    private String formatEndTimeString(GregorianCalendar endTime) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(getActivity());
        // Joins the device's locale date format with the abbreviated weekday name from
        // SimpleDateFormat's default locale.
        String realDay = dateFormat.format(endTime.getTime()) + " " + new SimpleDateFormat("EEE").format(endTime.getTime());
        return realDay;
    }

    private void updateExpireTimeText() {
        String endTimeStr = formatEndTimeString(getExpireTime());
        mTextDeadTime.setText(endTimeStr);
    }

    private String formatChoiceTypeString(int type) {
        switch (type) {
            case CHOICE_ONE:
                return getString(R.string.event_survey_choice_type_single);
            case CHOICE_MULTIPLE:
            // Any unknown type falls through to the multiple-choice label.
            default:
                return getString(R.string.event_survey_choice_type_multiple);
        }
    }

    private void updateChoiceTypeText() {
        String choiceTypeStr = formatChoiceTypeString(getChoiceType());
        mTextChoiceType.setText(choiceTypeStr);
    }

    private void updateSaveBtnState() {
        // Saving needs a topic with at least one non-whitespace character and no blank
        // alternative; the content field is optional.
        boolean emptyTopic = mEditTopic.getText().toString().trim().length() < 1;
        boolean emptyAlternatives = isAlternativeExistEmpty();
        enableRightTextButton(!emptyTopic && !emptyAlternatives);
    }

    /**
     * Reports true when the list is empty, holds a non-object entry, or has an alternative with
     * neither text nor icon.
     */
    private boolean isAlternativeExistEmpty() {
        JSONArray alternatives = getAlternativeList();
        int count = alternatives.length();
        if (count == 0) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            JSONObject alternative = alternatives.optJSONObject(i);
            if (alternative == null) {
                return true;
            }
            String text = alternative.optString("content");
            // Text is trimmed so whitespace-only content counts as blank; content "  " with icon
            // "" makes the method return true, while blank text with any non-empty icon is
            // accepted.
            if (TextUtils.isEmpty(text)) {
                text = null;
            } else {
                text = text.trim();
            }
            String icon = alternative.optString("icon");

            if (TextUtils.isEmpty(text) && TextUtils.isEmpty(icon)) {
                return true;
            }
        }
        return false;
    }

    private void onClickDetail(int position) {
        // Only the creator's view of a created poll lists voters; the list passed is the vote
        // objects whose choice_id equals the alternative's id.
        if (isEventCreated() && EventOperation.isSelfUnit()) {
            JSONArray alternatives = getAlternativeList();
            if (alternatives == null || alternatives.length() == 0) {
                return;
            }
            JSONObject alternative = alternatives.optJSONObject(position);
            if (alternative != null) {
                pushZFragment(PollDetailFragment.newInstance(alternative.optString("content"), 3, getVotedUserIdsByAlternativeId(alternative.optInt("id"))));
            }
        }
    }

    private void onClickUnRead() {
        // Lists the users returned by getUnReadUsers under the ignore title.
        pushZFragment(PollDetailFragment.newInstance(R.string.event_survey_ignore, 2, getUnReadUsers()));
    }

    @Override
    protected ToddlerEvInfo getEventInformation() {
        ToddlerEvInfo json = super.getEventInformation();
        try {
            // Poll fields are written only when the JSON has no id (0), i.e. for a poll that has
            // not been created yet; an existing poll's JSON is returned unchanged.
            int id = Network.parseIntValue(json.json, "id", 0);
            if (id == 0) {
                // The fields' Editable values are put directly into the JSON.
                json.json.put("subject", mEditTopic.getText());
                json.json.put("content", mEditContent.getText());
                json.json.put("content_type", "text/plain");
                json.json.put("expire_time", BabyEvent.createJSONObject(getExpireTime()));
                json.json.put("select_flag", getChoiceType());
                json.json.put("choices", getAlternativeList());

                JSONArray tmpUserArray = new JSONArray();
                // Every id in mToddlerIds becomes a participant object with a single user_id
                // field.
                for (int i = 0; i < mToddlerIds.length; i++) {
                    JSONObject userObject = new JSONObject();
                    userObject.put("user_id", mToddlerIds[i]);
                    tmpUserArray.put(userObject);
                }
                json.json.put("participants", tmpUserArray);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json;
    }

    protected boolean isEventEditable() {
        // Editable when there is no event JSON or its id is missing or negative; optInt's -1
        // default makes a missing id count as editable.
        return mEvInfo == null || mEvInfo.json == null || mEvInfo.json.optInt("id", -1) < 0;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // The adapter applies the image to the row remembered in PF_ARG_KEY_ALTERNATIVE_POSITION.
        mAdapter.onPhotoCropped(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris != null && uris.length > 0) {
            // Only the first image is used, matching the single-image crop settings; null or empty
            // input is ignored.
            onPhotoCropped(uris[0]);
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1003 is the request code onClickPhoto uses for the photo preview, and only an OK result
        // changes the icon.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                mAdapter.onPreviewResult(data);
            }
        } else {
            // All other codes, including the capture and picker requests started from
            // choosePhotoMenu, go through CropHelper, which calls back into onPhotoCropped.
            CropHelper.handleResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, final Intent data) {
        // The result applies to the alternative whose text screen was opened; requestCode and
        // resultCode are not checked.
        JSONArray alternatives = getAlternativeList();
        if (alternatives == null || alternatives.length() == 0) {
            return;
        }
        // The stored position is validated against the current list, so a stale index after
        // deletions is ignored.
        final int position = getArguments().getInt(PF_ARG_KEY_ALTERNATIVE_POSITION);
        if (position < 0 || position >= alternatives.length()) {
            return;
        }
        JSONObject alternative = alternatives.optJSONObject(position);
        if (alternative == null) {
            return;
        }

        // The edited text is read from the note entry of the returned args bundle and replaces the
        // alternative's content.
        Bundle args = data.getBundleExtra("args");
        String text = args.getString("note");
        try {
            alternative.put("content", text);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        setAlternativeList(alternatives);
        mAdapter = new AlternativeAdapter(alternatives);
        mAlternativeList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        updateSaveBtnState();
    }

    private void showDeleteMenu(final int position) {
        final JSONArray alternatives = getAlternativeList();
        // A poll must keep at least one alternative: with two alternatives the menu opens, with
        // one the long press does nothing.
        if (alternatives == null || alternatives.length() == 0 || alternatives.length() <= ALTERNATIVE_MIN_LIMITED) {
            return;
        }
        ZDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                // Any menu item deletes; the row position captured at long-press time is
                // re-checked in onMenuDeleteItem against the list as it is then.
                onMenuDeleteItem(position);
            }
        });
        dlg.show(getFragmentManager(), "survey_customized_delete");
    }

    private void onMenuDeleteItem(final int position) {
        JSONArray alternatives = getAlternativeList();
        if (alternatives == null || alternatives.length() == 0) {
            return;
        }
        if (position < 0 || position >= alternatives.length()) {
            return;
        }

        // Removing shifts later alternatives down one index; the adapter is rebuilt so row
        // positions and tags match again.
        alternatives.remove(position);

        setAlternativeList(alternatives);
        mAdapter = new AlternativeAdapter(alternatives);
        mAlternativeList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        updateSaveBtnState();
    }

    private boolean isChoiceTypeSingle() {
        return getChoiceType() == CHOICE_ONE;
    }

    private boolean isVoted() {
        if (mEvInfo != null && mEvInfo.json != null) {
            // Requires a server id above 0 and a vote whose user_id equals mToddlerId.
            int pollId = mEvInfo.json.optInt("id");
            JSONArray votes = mEvInfo.json.optJSONArray("votes");
            if (pollId > 0 && votes != null && votes.length() > 0) {
                for (int i = 0; i < votes.length(); i++) {
                    JSONObject voteObject = votes.optJSONObject(i);
                    if (voteObject != null) {
                        int userId = voteObject.optInt("user_id");
                        if (userId == mToddlerId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Despite the name, whole vote objects are returned; a vote missing choice_id reads as 0 and
     * so matches an alternative whose id is also 0 or missing.
     */
    private ArrayList<JSONObject> getVotedUserIdsByAlternativeId(int alternativeId) {
        ArrayList<JSONObject> userIds = new ArrayList<>();
        if (mEvInfo != null && mEvInfo.json != null) {
            int pollId = mEvInfo.json.optInt("id");
            JSONArray votes = mEvInfo.json.optJSONArray("votes");
            if (pollId > 0 && votes != null && votes.length() > 0) {
                for (int i = 0; i < votes.length(); i++) {
                    JSONObject voteObject = votes.optJSONObject(i);
                    if (voteObject != null) {
                        int userId = voteObject.optInt("user_id");
                        int choiceId = voteObject.optInt("choice_id");
                        if (choiceId == alternativeId) {
                            userIds.add(voteObject);
                        }
                    }
                }
            }
        }
        return userIds;
    }

    private int getVotedUserCountByAlternativeId(int alternativeId) {
        ArrayList<JSONObject> userIds = getVotedUserIdsByAlternativeId(alternativeId);
        return userIds.size();
    }

    private ArrayList<JSONObject> getParticipants() {
        // Non-object entries come back from optJSONObject as null and are still added, so they
        // count toward getParticipantCount.
        ArrayList<JSONObject> voters = new ArrayList<>();
        if (mEvInfo != null && mEvInfo.json != null) {
            JSONArray participants = mEvInfo.json.optJSONArray("participants");
            if (participants != null && participants.length() > 0) {
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject voteObject = participants.optJSONObject(i);
                    voters.add(voteObject);
                }
            }
        }
        return voters;
    }

    private int getParticipantCount() {
        ArrayList<JSONObject> voters = getParticipants();
        return voters.size();
    }

    private ArrayList<JSONObject> getUnReadUsers() {
        ArrayList<JSONObject> ignoreUsers = new ArrayList<>();
        if (mEvInfo != null && mEvInfo.json != null) {
            // Collects each distinct voter id once, since a multiple-choice voter has one vote per
            // alternative.
            ArrayList<Integer> votedUserIds = new ArrayList<>();
            JSONArray votes = mEvInfo.json.optJSONArray("votes");
            if (votes != null && votes.length() > 0) {
                for (int i = 0; i < votes.length(); i++) {
                    JSONObject voteObject = votes.optJSONObject(i);
                    if (voteObject != null) {
                        int userId = voteObject.optInt("user_id");
                        if (!votedUserIds.contains(userId)) {
                            votedUserIds.add(userId);
                        }
                    }
                }
            }

            // Participants with no matching vote are returned; e.g. participants 5, 6 and 7 with
            // votes from 5 (twice) and 7 yield just participant 6.
            JSONArray participants = mEvInfo.json.optJSONArray("participants");
            if (participants != null && participants.length() > 0) {
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject object = participants.optJSONObject(i);
                    if (object != null) {
                        int userId = object.optInt("user_id");
                        if (!votedUserIds.contains(userId)) {
                            ignoreUsers.add(object);
                        }
                    }
                }
            }
        } else if (mToddlerIds != null) {
            // With no event info, every selected user id is wrapped as a user_id object and
            // counted as not yet voted.
            for (int userId : mToddlerIds) {
                JSONObject object = new JSONObject();
                try {
                    object.put("user_id", userId);
                    ignoreUsers.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ignoreUsers;
    }

    private int getUnReadCount() {
        ArrayList<JSONObject> ignoreUsers = getUnReadUsers();
        return ignoreUsers.size();
    }

    private boolean isExpired() {
        if (mEvInfo != null && mEvInfo.json != null) {
            // A poll with no parsable expire_time is treated as never expiring.
            GregorianCalendar expireTime = BabyEvent.parseDateTimeValue(mEvInfo.json.optJSONObject("expire_time"));
            if (expireTime != null) {
                GregorianCalendar curTime = new GregorianCalendar();
                return curTime.after(expireTime);
            }
        }
        return false;
    }

    private ArrayList<Integer> loadDataFromVotes(JSONArray votes, boolean single) {
        // Picks the current user's choice ids: votes by user 5 for 11 and 12 give [11] in single
        // mode (stops at the first match) and [11, 12] in multiple mode; missing choice_id (-1) is
        // skipped.
        if (votes != null && votes.length() != 0) {
            ArrayList<Integer> resultIds = new ArrayList<>();
            int currentUserId = mToddlerId;
            for (int i = 0; i < votes.length(); i++) {
                JSONObject voteObject = votes.optJSONObject(i);
                if (voteObject == null) {
                    continue;
                }
                int userId = voteObject.optInt("user_id");
                if (userId == currentUserId) {
                    if (single) {
                        int choiceId = Network.parseIntValue(voteObject, "choice_id", -1);
                        if (choiceId != -1) {
                            resultIds.add(choiceId);
                        }
                        break;
                    } else {
                        int choiceId = Network.parseIntValue(voteObject, "choice_id", -1);
                        if (choiceId != -1) {
                            resultIds.add(choiceId);
                        }
                    }
                }
            }
            return resultIds;
        } else {
            // Null or empty votes return null rather than an empty list, leaving the send button
            // disabled if stored.
            return null;
        }
    }

    private void showGetPollError(int error) {
        String errorString = getString(R.string.toddler_event_poll_get_failed);
        // The error code is not shown; every failure shows the same message.
        Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
    }

    private void showPostVoteError(int error) {
        String errorString = getString(R.string.toddler_event_poll_post_failed);
        Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Renders one row per alternative in the JSONArray it was built with, plus a trailing
     * non-voter row when EventOperation.isSelfUnit(); row listeners find their alternative through
     * view tags.
     */
    private class AlternativeAdapter extends BaseAdapter {
        private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

        /**
         * A snapshot of the list at construction time; edits made elsewhere need a new adapter to
         * show up.
         */
        final JSONArray _alternatives;

        public AlternativeAdapter(JSONArray data) {
            _alternatives = data;
        }

        @Override
        public int getCount() {
            // With three alternatives and EventOperation.isSelfUnit() this returns 4, row 3 being
            // the non-voter row; without alternatives only that row remains.
            if (EventOperation.isSelfUnit()) {
                return _alternatives != null ? _alternatives.length() + 1 : 1;
            } else {
                return _alternatives != null ? _alternatives.length() : 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up through the JSONArray and view tags, not through getItem or ids.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 is the non-voter row and type 0 an alternative, so the ListView never hands a
            // recycled view of one kind to the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (EventOperation.isSelfUnit() && position == getCount() - 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (EventOperation.isSelfUnit() && position == getCount() - 1) {
                ViewHolderUnRead holder;
                if (view == null) {
                    // The non-voter row uses its own single-line layout and holder class.
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_singleline, null);

                    holder = new ViewHolderUnRead();
                    holder.title = (TextView) view.findViewById(R.id.title);
                    holder.detail = (TextView) view.findViewById(R.id.detail);
                    holder.arrow = view.findViewById(R.id.arrow);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolderUnRead) view.getTag();
                }

                holder.title.setText(R.string.event_survey_ignore);
                // Shows the non-voter count with the same format string as the per-alternative
                // vote counts.
                holder.detail.setText(formatUnReadString(getUnReadCount()));
                holder.arrow.setVisibility(View.VISIBLE);

                return view;
            }

            final ViewHolder holder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_webimage_title_detail_arrow, null);

                holder = new ViewHolder();
                holder.frameChoice = (FrameLayout) view.findViewById(R.id.frameChoice);
                holder.choiceRadioButton = (RadioButton) view.findViewById(R.id.choiceRadioButton);
                holder.choiceCheckBox = (CheckBox) view.findViewById(R.id.choiceCheckBox);
                holder.framePhoto = (FrameLayout) view.findViewById(R.id.framePhoto);
                holder.photo = (RoundCornerImageView) view.findViewById(R.id.photo);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.detail = (TextView) view.findViewById(R.id.detail);
                holder.arrow = view.findViewById(R.id.arrow);

                // Listeners are attached only when a row view is created; they read the row from
                // the tag set on each bind, so recycled views act on the right alternative.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choices are locked after voting or once the poll has expired.
                        if (isVoted() || isExpired()) {
                            return;
                        }

                        Object obj = v.getTag();
                        if (obj == null || !(obj instanceof Integer)) {
                            return;
                        }

                        int alternativePosition = (Integer) obj;

                        if (_alternatives == null) {
                            return;
                        }

                        JSONObject alternative = _alternatives.optJSONObject(alternativePosition);
                        if (alternative == null) {
                            return;
                        }
                        // The selection is keyed by the alternative's server id rather than its
                        // row index.
                        int alternativeId = alternative.optInt("id");
                        onClickChoice(alternativeId);
                    }
                };
                holder.frameChoice.setOnClickListener(clickListener);
                holder.choiceRadioButton.setOnClickListener(clickListener);
                holder.choiceCheckBox.setOnClickListener(clickListener);

                // Tap opens or picks the alternative's photo; long press offers to remove it (only
                // before the poll is created).
                holder.framePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();
                        if (obj == null || !(obj instanceof Integer)) {
                            return;
                        }

                        int alternativePosition = (Integer) obj;
                        onClickPhoto(v, alternativePosition);
                    }
                });
                holder.framePhoto.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Object obj = view.getTag();
                        if (obj == null || !(obj instanceof Integer)) {
                            return false;
                        }

                        int alternativePosition = (Integer) obj;
                        onLongClickPhoto(alternativePosition);

                        return true;
                    }
                });

                // Tapping the title opens the text read-only, and only on the creator's view of a
                // created poll, where row taps list voters instead.
                if (isEventCreated() && EventOperation.isSelfUnit()) {
                    holder.title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Object obj = view.getTag();
                            if (obj == null || !(obj instanceof Integer)) {
                                return;
                            }

                            int alternativePosition = (Integer) obj;
                            onClickText(alternativePosition);
                        }
                    });
                }

                // The holder is kept in the row's tag, which is why position tags go on the child
                // views instead.
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Resets the recycled row to the add-photo image and clears the count before binding
            // the current alternative.
            holder.photo.setImageURL("", R.drawable.btn_addphoto, R.drawable.btn_addphoto);
            holder.detail.setText(null);

            if (_alternatives != null) {
                JSONObject alternative = _alternatives.optJSONObject(position);
                String icon = alternative.optString("icon", null);
                boolean hasIcon = false;
                if (!TextUtils.isEmpty(icon)) {
                    hasIcon = true;
                    if (icon.startsWith("file://")) {
                        BabyUtility.displayPhotoLocalFile(icon, holder.photo);
                    } else {
                        icon = BabyUtility.formatPhotoUrl(icon);
                        BabyUtility.displayPhotoUrl(icon, holder.photo);
                    }
                }
                if (isEventCreated()) {
                    // Choice controls appear only when isSelfEvent() holds, and the photo frame
                    // only when the alternative has an icon.
                    holder.frameChoice.setVisibility(isSelfEvent() ? View.VISIBLE : View.GONE);
                    holder.framePhoto.setVisibility(hasIcon ? View.VISIBLE : View.GONE);

                    boolean single = isChoiceTypeSingle();
                    holder.choiceRadioButton.setVisibility(single ? View.VISIBLE : View.GONE);
                    holder.choiceCheckBox.setVisibility(single ? View.GONE : View.VISIBLE);

                    // Controls stay visible but disabled after voting or expiry so the chosen
                    // answers remain readable.
                    boolean enabled = !isVoted() && !isExpired();
                    holder.choiceRadioButton.setEnabled(enabled);
                    holder.choiceCheckBox.setEnabled(enabled);
                    int alternativeId = alternative.optInt("id");
                    // Both controls are set the same way; only the one matching the choice type is
                    // visible.
                    boolean isChecked = isAlternativeChecked(alternativeId);
                    if (isChecked) {
                        holder.choiceRadioButton.setChecked(true);
                        holder.choiceCheckBox.setChecked(true);
                    } else {
                        holder.choiceRadioButton.setChecked(false);
                        holder.choiceCheckBox.setChecked(false);
                    }

                    // Per-alternative vote counts are shown only in self-unit mode.
                    if (EventOperation.isSelfUnit()) {
                        int votedCount = getAlternativeVotedCount(alternativeId);
                        holder.detail.setText(formatDetailString(votedCount));
                    }
                } else {
                    // While composing, the photo frame is always shown so its add-photo image lets
                    // the user attach a picture.
                    holder.frameChoice.setVisibility(View.GONE);
                    holder.framePhoto.setVisibility(View.VISIBLE);
                }
                holder.title.setText(alternative.optString("content"));
            }
            // Tags are rewritten on every bind so the listeners attached at creation resolve the
            // current position.
            holder.frameChoice.setTag(Integer.valueOf(position));
            holder.choiceRadioButton.setTag(Integer.valueOf(position));
            holder.choiceCheckBox.setTag(Integer.valueOf(position));
            holder.framePhoto.setTag(Integer.valueOf(position));
            holder.title.setTag(Integer.valueOf(position));

            return view;
        }

        private int getAlternativeVotedCount(int alternativeId) {
            // Counts the vote objects whose choice_id equals this alternative's id.
            return getVotedUserCountByAlternativeId(alternativeId);
        }

        private String formatDetailString(int count) {
            String formatString = getString(R.string.event_survey_join_people_num);
            String detail = String.format(formatString, count);
            return detail;
        }

        /**
         * Uses the same string as formatDetailString, so both rows read as people counts.
         */
        private String formatUnReadString(int count) {
            String formatString = getString(R.string.event_survey_join_people_num);
            String detail = String.format(formatString, count);
            return detail;
        }

        /**
         * Linear scan of the stored selection; a null or empty selection means nothing is checked.
         */
        private boolean isAlternativeChecked(int alternativeId) {
            ArrayList<Integer> ids = getLocalVoteData();
            if (ids != null && !ids.isEmpty()) {
                for (int i = 0; i < ids.size(); i++) {
                    int id = ids.get(i);
                    if (id == alternativeId) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Single choice replaces the whole selection with the tapped id; multiple choice toggles
         * it, e.g. [11,12] tapping 12 gives [11] and tapping 13 gives [11,12,13] order-free as
         * [11,13] after removal of 12.
         */
        private void onClickChoice(int alternativeId) {
            boolean single = isChoiceTypeSingle();
            boolean checked = isAlternativeChecked(alternativeId);
            if (single) {
                ArrayList<Integer> idsForSend = new ArrayList<>();
                idsForSend.add(alternativeId);
                setLocalVoteData(idsForSend);
            } else {
                ArrayList<Integer> idsForSend = new ArrayList<>();
                ArrayList<Integer> ids = getLocalVoteData();
                if (ids != null && !ids.isEmpty()) {
                    for (int i = 0; i < ids.size(); i++) {
                        int id = ids.get(i);
                        if (id != alternativeId) {
                            idsForSend.add(id);
                        }
                    }
                }

                // The tapped id was removed above, so it is added back only if it was not already
                // checked, completing the toggle.
                if (!checked) {
                    idsForSend.add(alternativeId);
                }
                setLocalVoteData(idsForSend);
            }
            // Redraws the rows so check marks follow the new selection, then updates the send
            // button.
            notifyDataSetChanged();
            updateSendPollButtonStatus();
        }

        private void onClickPhoto(View anncView, int alternativePosition) {
            // Rejects an empty list or a position outside it, which can happen when a tag outlives
            // a list change.
            if (_alternatives == null || _alternatives.length() == 0) {
                return;
            }
            if (alternativePosition < 0 || alternativePosition >= _alternatives.length()) {
                return;
            }
            JSONObject alternative = _alternatives.optJSONObject(alternativePosition);
            if (alternative == null) {
                return;
            }
            String icon = alternative.optString("icon", null);
            // After creation the photo opens in a full-screen viewer; before creation it opens the
            // preview or the photo chooser.
            if (isEventCreated()) {
                if (!TextUtils.isEmpty(icon)) {
                    WebImageView imageView = (WebImageView) anncView.findViewById(R.id.photo);
                    // The viewer opens only for a fully loaded thumbnail and only if one is not
                    // already showing.
                    if (imageView.isLoadingCompleted()) {
                        if (ChatMessageImageViewer.isShowing()) {
                            return;
                        }

                        if (!icon.startsWith("file://")) {
                            icon = BabyUtility.formatPhotoUrl(icon);
                        }
                        Drawable drawable = imageView.getDrawable().mutate();

                        // When the full image is in the loader's cache it is loaded synchronously
                        // so the viewer shows the full bitmap rather than the thumbnail drawable.
                        File cacheFile = imageView.getCacheFile(icon);
                        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                            imageView.setImageBitmap(imageView.getImageLoader().loadImageSync(icon));
                            drawable = imageView.getDrawable().mutate();
                        }

                        FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();

                        // Converts the thumbnail's position into the activity frame's coordinates
                        // so the viewer opens from where the image sits on screen.
                        float[] location = new float[]{0f, 0f};
                        ChatMessageImageViewer.descendantLocationToLocal(imageView, frameLayout, location);
                        float x = location[0];
                        float y = location[1];
                        float width = imageView.getWidth();
                        float height = imageView.getHeight();
                        RectF srcRect = new RectF(x, y, x + width, y + height);

                        //Show chat message image viewer
                        ChatMessageImageViewer.showImageViewer(frameLayout, drawable, srcRect);
                    }
                }
            } else {
                // Remembers the row so the preview result or crop result updates the right
                // alternative.
                getArguments().putInt(PF_ARG_KEY_ALTERNATIVE_POSITION, alternativePosition);
                if (!TextUtils.isEmpty(icon)) {
                    ArrayList<String> localPhotos = new ArrayList<>();
                    ArrayList<String> urlPhotos = new ArrayList<>();
                    ArrayList<String> deletedPhotos = new ArrayList<>();
                    if (icon.startsWith("file://")) {
                        icon = ImageDownloader.Scheme.FILE.crop(icon);
                        localPhotos.add(icon);
                    } else {
                        urlPhotos.add(icon);
                    }
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PreviewPhotoActivity.class);
                    intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0));
                    // Returns through onActivityResult with request code 1003 and then
                    // onPreviewResult.
                    startActivityForResult(intent, 1003);
                } else {
                    choosePhotoMenu();
                }
            }
        }

        // choose photo from camera or gallery
        protected void choosePhotoMenu() {
            // Menu position 0 captures with the camera, 1 picks from the gallery; each runs only
            // after its permission is granted, and the result comes back through onActivityResult
            // and CropHelper.
            ZDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    // When Network reports trial value 1, the
                                    // notShowTrialTipsDialog preference is set before the camera
                                    // starts.
                                    int trial = Network.getInstance().getTrial();
                                    if (trial == 1) {
                                        SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                    }
                                    // capture
                                    Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                    startActivityForResult(intent, 128);
                                }
                            });
                            break;
                        case 1:
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    Intent intent;
                                    // android 13 file picker mode when pick photo
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        getCropParams().isMatisse = false;
                                        intent = CropHelper.buildImagePickerIntent(getCropParams());
                                        startActivityForResult(intent, 127);
                                        return;
                                    } else {
                                        getCropParams().isMatisse = true;
                                    }

                                    CropHelper.startImagePicker(PollFragment.this, getCropParams().multipleLimited, 127);
                                }
                            });
                            break;
                    }
                }
            });
            menu.show(getFragmentManager(), CHOOSE_MENU_TAG);
        }

        public void onPhotoCropped(Uri uri) {
            // Applies the picked or captured image to the row stored under
            // PF_ARG_KEY_ALTERNATIVE_POSITION; an invalid position is ignored.
            JSONArray alternatives = getAlternativeList();
            if (alternatives == null || alternatives.length() == 0) {
                return;
            }
            final int position = getArguments().getInt(PF_ARG_KEY_ALTERNATIVE_POSITION);
            if (position < 0 || position >= alternatives.length()) {
                return;
            }
            JSONObject alternative = alternatives.optJSONObject(position);
            if (alternative == null) {
                return;
            }

            try {
                alternative.put("icon", uri.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setAlternativeList(alternatives);
            mAdapter = new AlternativeAdapter(alternatives);
            mAlternativeList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            updateSaveBtnState();
        }

        public void onPreviewResult(Intent data) {
            JSONArray alternatives = getAlternativeList();
            if (alternatives == null || alternatives.length() == 0) {
                return;
            }
            final int position = getArguments().getInt(PF_ARG_KEY_ALTERNATIVE_POSITION);
            if (position < 0 || position >= alternatives.length()) {
                return;
            }
            JSONObject alternative = alternatives.optJSONObject(position);
            if (alternative == null) {
                return;
            }

            Bundle args = data.getBundleExtra("args");
            ArrayList<String> localPhotos = args.getStringArrayList("localPhotos");
            ArrayList<String> urlPhotos = args.getStringArrayList("urlPhotos");
            ArrayList<String> deletedPhotos = args.getStringArrayList("deletedPhotos");

            String icon = null;
            if (!localPhotos.isEmpty()) {
                icon = ImageDownloader.Scheme.FILE.wrap(localPhotos.get(0));
            } else if (!urlPhotos.isEmpty()) {
                icon = urlPhotos.get(0);
            }

            try {
                // If the user deleted the photo in the preview both lists are empty and icon stays
                // null; org.json's put with null removes the icon key, so the row reads as having
                // no icon.
                alternative.put("icon", icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setAlternativeList(alternatives);
            mAdapter = new AlternativeAdapter(alternatives);
            mAlternativeList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            updateSaveBtnState();
        }

        private void onLongClickPhoto(int alternativePosition) {
            if (_alternatives == null || _alternatives.length() == 0) {
                return;
            }
            if (alternativePosition < 0 || alternativePosition >= _alternatives.length()) {
                return;
            }
            JSONObject alternative = _alternatives.optJSONObject(alternativePosition);
            if (alternative == null) {
                return;
            }

            String icon = alternative.optString("icon", null);
            // Photo removal is offered only while composing and only when the alternative has an
            // icon.
            if (!TextUtils.isEmpty(icon) && !isEventCreated()) {
                getArguments().putInt(PF_ARG_KEY_ALTERNATIVE_POSITION, alternativePosition);
                ZDialogFragment dlg = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        deleteAlternativePhoto();
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });
                dlg.show(getFragmentManager(), "confirmdialog");
            }
        }

        /**
         * Clears the icon of the row stored by onLongClickPhoto, then rebuilds the adapter and
         * re-checks the save button, since a row with no text may now be blank.
         */
        private void deleteAlternativePhoto() {
            JSONArray alternatives = getAlternativeList();
            if (alternatives == null || alternatives.length() == 0) {
                return;
            }
            final int position = getArguments().getInt(PF_ARG_KEY_ALTERNATIVE_POSITION);
            if (position < 0 || position >= alternatives.length()) {
                return;
            }
            JSONObject alternative = alternatives.optJSONObject(position);
            if (alternative == null) {
                return;
            }

            try {
                // An empty string is what the rest of the code reads as no icon.
                alternative.put("icon", "");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            setAlternativeList(alternatives);
            mAdapter = new AlternativeAdapter(alternatives);
            mAlternativeList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            updateSaveBtnState();
        }

        /**
         * Opens the alternative's text read-only; the position is stored, as for the other row
         * actions.
         */
        private void onClickText(int alternativePosition) {
            JSONArray alternatives = getAlternativeList();
            if (alternatives == null || alternatives.length() == 0) {
                return;
            }
            JSONObject alternative = alternatives.optJSONObject(alternativePosition);
            if (alternative != null) {
                String text = alternative.optString("content");
                getArguments().putInt(PF_ARG_KEY_ALTERNATIVE_POSITION, alternativePosition);
                pushZFragment(SurveyCustomizedTextFragment.newInstance(text, false, null));
            }
        }

        /**
         * Caches the views of an alternative row so recycled rows skip repeated lookups.
         */
        public final class ViewHolder {
            public FrameLayout frameChoice;
            public RadioButton choiceRadioButton;
            public CheckBox choiceCheckBox;
            public FrameLayout framePhoto;
            public RoundCornerImageView photo;
            public TextView title;
            public TextView detail;
            public View arrow;
        }

        /**
         * Caches the views of the trailing non-voter row.
         */
        public final class ViewHolderUnRead {
            public TextView title;
            public TextView detail;
            public View arrow;
        }
    }
}
