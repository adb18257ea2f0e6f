/*
 * Hosts the home TabsFragment as a child fragment and keeps the badges on its four tab indicators
 * current. While resumed, it registers with the push, group, system-notification and unread-count
 * singletons and recomputes badges when they call back; callbacks that arrive while paused are
 * dropped, except onNotification, which is queued for resume. The selected tab tag is kept in the
 * fragment arguments and the saved state: onPause and onSaveInstanceState write it, and onResume
 * reads it back. Activity results and child picks go to the tab in front, and the static onLogin
 * and onLogout load or clear the per-user data singletons.
 */
package com.velvivex.toddlercare;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.DevelopmentProcess;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.data.GuardianList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.InterlocutionVerifiedList;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.MamiCallPushMessage;
import com.velvivex.itofoolibrary.data.ReplyInterlocutionList;
import com.velvivex.itofoolibrary.data.ReplyVerifiedList;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.reply.ReplyMessageList;
import com.velvivex.itofoolibrary.interlocution.reply.verified.ReplyVerifiedMessageList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.sysnotification.SysNotification;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectBabyFragment;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.Options;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.data.SchoolBus;
import com.velvivex.toddlercare.data.SleepRemind;
import com.velvivex.toddlercare.data.UserInterface;
import com.velvivex.toddlercare.data.event.ToddlerEvent;
import com.velvivex.toddlercare.data.event.attendance.AttachList;
import com.velvivex.toddlercare.data.interlocution.InterlocutionGroup;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.interlocution.InterlocutionTab;
import com.velvivex.toddlercare.interlocution.ListFragment;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGMessageList;
import com.velvivex.toddlercare.nfc.GoOutPermission;
import com.velvivex.toddlercare.setting.SettingFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toolbox.ToolboxApp;
import com.velvivex.toddlercare.toolbox.departmenttransfer.RecordUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing every delegate interface lets the same this reference be added to each singleton in
 * onResume and removed again in onPause.
 */
public class OnlineFragment extends ZFragment
    implements BabyPushMessage.ToddlerCarePushDelegate, Network.OnNotificationObserver,
    SysNotification.IUnReadDelegate, Interlocution.QueryUnreadMsgCountObserver,
    GroupList.IGroupCloseDelegate, MamiCallPushMessage.MamiCallPushDelegate,
    GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate,
    GroupList.IGroupReadChangedDelegate, SelectBabyFragment.OnClickBabyListener {

    /**
     * Child fragment tag used both to add the tabs in showHome and to find them in getHomeTabs, so
     * the two uses must stay identical.
     */
    private static final String TAG_HomeTabs = "HomeTabsTag";

    /**
     * Key for the selected home tab tag, used in both the fragment arguments and the saved
     * instance state bundle.
     */
    private static final String ARG_KEY_HOME_SELECTED = "HomeSelected";

    /**
     * The empty Bundle guarantees getArguments() is non-null later, because readArg, saveToArg,
     * setHomeSelectedTab and onCreate use it without a null check.
     */
    public static OnlineFragment newInstance() {
        OnlineFragment fragment = new OnlineFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation, the saved tab tag is copied into the arguments, where readArg finds it
        // in onResume. A missing key leaves any earlier argument value in place.
        if (savedInstanceState != null) {
            String val = savedInstanceState.getString(ARG_KEY_HOME_SELECTED, null);
            if (val != null) {
                getArguments().putString(ARG_KEY_HOME_SELECTED, val);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager restores the tabs under the same tag after recreation, so a
        // new TabsFragment is added only when none is found.
        if (getHomeTabs() == null) {
            showHome();
        }
    }

    /** Pickers that the home tabs start through this fragment hand their result to the tab in front. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getHomeTabs() != null && getHomeTabs().getCurrentFragment() != null)
            getHomeTabs().getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    /** The child picker (SelectBabyFragment) that a home tab starts with this fragment hands the child to the tab in front too. */
    @Override
    public void onClickBaby(BabyInformation baby) {
        // The pick is forwarded only when the tab in front implements the listener; otherwise it
        // is dropped.
        if (getHomeTabs() != null && getHomeTabs().getCurrentFragment() instanceof SelectBabyFragment.OnClickBabyListener)
            ((SelectBabyFragment.OnClickBabyListener) getHomeTabs().getCurrentFragment()).onClickBaby(baby);
    }

    public TabsFragment getHomeTabs() {
        // Returns null until showHome's transaction has run. Most callers check for null, but
        // readArg and saveToArg rely on the tabs being present.
        return (TabsFragment) getChildFragmentManager().findFragmentByTag(TAG_HomeTabs);
    }

    public void showHome() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        TabsFragment tabs = new TabsFragment();
        // replace removes whatever occupies home_fragment, so each later showHome call, such as
        // from the authentication dialog buttons, installs a fresh TabsFragment.
        ft.replace(R.id.home_fragment, tabs, TAG_HomeTabs);

        // commit only schedules the transaction, so getHomeTabs can still return null right after
        // this call.
        ft.commit();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A restore from saved state with no logged-in session tells MainActivity that the login
        // state changed.
        if (savedInstanceState != null && !Network.getInstance().isLoginOK()) {
            ((MainActivity) getActionBarBaseActivity()).onLoginOkChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration here is paired with a removal in onPause, so these callbacks reach the
        // fragment only between onResume and onPause.
        BabyPushMessage.sIntance.addDelegate(this);

        MamiCallPushMessage.sIntance.addDelegate(this);

        GroupList.sInstance.addDelegate(this);

        SysNotification.sInstance.addUnReadDelegate(this);

        Interlocution.getInstance().registerQueryUnreadMsgCountObserver(this);

        // Without a login, the activity clears its dialogs and fragment stack and shows the login
        // screen. The return skips intent handling and badge refreshes, but the delegates
        // registered above stay until onPause.
        if (!Network.getInstance().isLoginOK()) {
            ((MainActivity) getActivity()).dismissDialogFragment();
            ((MainActivity) getActivity()).popAllStackFragments();
            ((MainActivity) getActivity()).showLoginFragment(true);
            return;
        }

        Intent intent = getActivity().getIntent();

        if (intent != null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();

                String push = intent.getStringExtra("push_msg");
                if (!TextUtils.isEmpty(push)) {
                    mainActivity.handlePushMsg(push);
                }

                // The shortcut extra holds a string resource id. The default of 0 is never a valid
                // resource id, so a normal launch does not open the scanner.
                if (intent.getIntExtra("shortcutId", 0) == R.string.scan_qrcode_title) {
                    // 自动弹出Scan界面
                    JSONObject json = Setting.sInstance.getJSONObjectSettingByKey("KEY_COMMUNITY_AUTH");
                    if (json != null) {
                        // Before scanning, the expiry flag is refreshed from the
                        // KEY_COMMUNITY_AUTH setting; optInt yields 0 when has_expired is absent.
                        int hasExpired = json.optInt("has_expired");
                        CommunityAuthHelper.getInstance().setAuthExpired(hasExpired);
                    }
                    mainActivity.handleScan();
                }

                String medicineRemind = intent.getStringExtra("medicine_remind");
                if (!TextUtils.isEmpty(medicineRemind)) {
                    mainActivity.handleMedicineRemind(medicineRemind);
                }

                String action = intent.getAction();
                // Only an NDEF-discovered action that carries a data URI is passed on as an NFC
                // read.
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                    Uri value = intent.getData();

                    if (value != null) {
                        mainActivity.handleNfc(value);
                    }
                }

                // Clearing the intent makes the push, shortcut, reminder and NFC requests
                // one-shot, so a later resume does not handle them again.
                getActivity().setIntent(null);
            }
        }

        // Reselects the tab saved at pause or recreation, or the one set through
        // setHomeSelectedTab.
        readArg();

        // Every badge is recomputed on resume, because callbacks that arrived while paused
        // returned early at their isResumed checks.
        refreshChildrenTab();

        refreshInterlocutionTab();

        refreshToolboxTab();

        refreshSettingTab();


    }

    @Override
    public void onPause() {
        super.onPause();

        BabyPushMessage.sIntance.delDelegate(this);

        MamiCallPushMessage.sIntance.delDelegate(this);

        GroupList.sInstance.delDelegate(this);

        SysNotification.sInstance.delUnReadDelegate(this);

        Interlocution.getInstance().unregisterQueryUnreadMsgCountObserver(this);

        // Stores the current tab in the arguments so that readArg reselects it on the next
        // onResume.
        saveToArg(getArguments());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also written to outState, so onCreate can copy it back into the arguments after
        // recreation.
        saveToArg(outState);
    }

    @Override
    public boolean onBackPressed() {

        // Back is consumed only when the tab in front handles it; otherwise false is returned to
        // the caller.
        TabsFragment fragment = getHomeTabs();

        if (fragment != null) {
            TabItemFragment childFragment = fragment.getCurrentFragment();

            if (childFragment != null && childFragment.onBackPressed()) {
                return true;
            }
        }

        return false;
    }

    private void readArg() {
        String selectTag = getArguments().getString(ARG_KEY_HOME_SELECTED);

        // A null tag, meaning nothing was saved or set, leaves TabsFragment on whatever tab it
        // already shows.
        if (selectTag != null) {
            getHomeTabs().setCurrentTabByTag(selectTag);
        }
    }

    private void saveToArg(Bundle bundle) {
        // Writes into whichever bundle is passed; a null tag is stored as null and later ignored
        // by readArg.
        String selectTag = getHomeTabs().getCurrentTabTag();

        bundle.putString(ARG_KEY_HOME_SELECTED, selectTag);
    }

    public void setHomeSelectedTab(String value) {
        // Takes effect only when readArg runs at the next onResume; a fragment that is already
        // resumed keeps its tab until then.
        getArguments().putString(ARG_KEY_HOME_SELECTED, value);
    }

    @Override
    public void onPushMessageChanged(int event, int major, int minor, int msgType) {
        // No work is needed while paused, because onResume recomputes every badge.
        if (!isResumed()) {
            return;
        }

        // Event 0 affects the children and toolbox badges, event 1 the interlocution badge, and
        // any other value changes nothing.
        if (event == 0) {
            refreshChildrenTab();

            refreshToolboxTab();
        } else if (event == 1) {
            refreshInterlocutionTab();
        }
    }

    @Override
    public void onPushMamiCallMessageChanged(int major, int minor, int msgType) {
        if (!isResumed()) {
            return;
        }

        refreshToolboxTab();
    }

    @Override
    public void onGroupPushMsg(String group, IMPush push) {
        if (!isResumed()) {
            return;
        }
        refreshInterlocutionTab();
    }

    @Override
    public void onGroupClose(String group) {
        if (!isResumed()) {
            return;
        }
        refreshInterlocutionTab();
    }

    @Override
    public void onGroupListChanged() {
        if (!isResumed()) {
            return;
        }
        // A group list change can alter both the interlocution badge and the setting badge, so
        // both are refreshed.
        refreshInterlocutionTab();
        refreshSettingTab();
    }

    @Override
    public void onGroupListSync(int type) {

    }

    @Override
    public void onGroupReadChanged(String group) {
        if (!isResumed()) {
            return;
        }
        refreshInterlocutionTab();
    }

    @Override
    public void onUnReadChanged() {
        if (!isResumed()) {
            return;
        }
        refreshSettingTab();
    }

    @Override
    public void onQueryUnreadMsgCountRes(int unreadtopicsCount, int unreadGroupCount,
        int unReadSchoolPermitCount, ArrayList<Interlocution.BabyTopicCount> babyTopicCount, int unReadAnnouncementCount) {
        if (!isResumed()) {
            return;
        }

        refreshInterlocutionTab();
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the indicator layout does not shift.
     * A missing indicator or badge view is ignored.
     */
    private void setNewMessageFlag(View item, boolean flag) {
        if (item != null) {
            ImageView badgeView = (ImageView) item.findViewById(R.id.badgeView);

            if (badgeView != null) {
                badgeView.setVisibility(flag? View.VISIBLE: View.INVISIBLE);
            }
        }
    }

    private void refreshChildrenTab() {
        TabsFragment fragment = getHomeTabs();

        if (fragment != null) {
            // Tab index 0 is badged by pending event-0 push messages or by unread items reported
            // by EventUnRead.
            boolean hasNewMessage = BabyPushMessage.sIntance.hasPushMessage(0) || EventUnRead.INSTANCE.hasUnRead();

            setNewMessageFlag(fragment.getTabIndicator(0), hasNewMessage);
        }
    }

    private boolean isGroupHashPushMsg() {
        // When personal community chat groups are enabled, every group is checked; otherwise the
        // check uses the community.personal.group.chat filter tag.
        if (ListFragment.isCommunityPersonalChatGroupEnable()) {
            return GroupList.sInstance.hasPushMsg();
        } else {
            return GroupList.sInstance.hasPushMsgWithFilterTag("community.personal.group.chat");
        }
    }

    private boolean isGroupHashUnReadMsg() {
        if (ListFragment.isCommunityPersonalChatGroupEnable()) {
            return GroupList.sInstance.hasUnReadMsg();
        } else {
            return GroupList.sInstance.hasUnReadMsgWithFilterTag("community.personal.group.chat");
        }
    }

    private boolean isVehicleHasPushMsg() {
        // Vehicle groups are identified by the vehicle.map tag, in both this check and the unread
        // check below.
        return GroupList.sInstance.hasPushMsgWithTag("vehicle.map");
    }

    private boolean isVehicleHasUnReadMsg() {
        return GroupList.sInstance.hasUnReadMsgWithTag("vehicle.map");
    }

    public void refreshInterlocutionTab() {
        TabsFragment fragment = getHomeTabs();

        if (fragment != null) {
            // Interlocution activity counts only while interlocution is enabled, which the
            // trailing && applies to all four sources in the parentheses.
            boolean hasPushMsgInterlocution = (BabyPushMessage.sIntance
                    .hasPushMessage(1) || Interlocution.getInstance()
                    .getUnreadTopicCount() > 0 || isGroupHashPushMsg() || isGroupHashUnReadMsg())
                    && InterlocutionTab.isInterlocutionEnabled();

            // Example: with interlocution disabled, vehicles enabled and one unread vehicle.map
            // group, the first flag is false and this one is true, so tab index 1 shows its badge.
            boolean hasPushMsgVehicle = InterlocutionTab.isVehicleEnabled() && (isVehicleHasPushMsg() || isVehicleHasUnReadMsg());

            setNewMessageFlag(fragment.getTabIndicator(1), hasPushMsgInterlocution || hasPushMsgVehicle);
        }
    }

    private void refreshToolboxTab() {
        TabsFragment fragment = getHomeTabs();

        if (fragment != null) {
            // Tab index 2 combines the stored mamicall_unread_notify flag with the
            // isHasDelegateEvent field of the baby push store.
            boolean hasNewMessage = SPUtility.getBoolean("mamicall_unread_notify") || BabyPushMessage.sIntance.isHasDelegateEvent;

            setNewMessageFlag(fragment.getTabIndicator(2), hasNewMessage);
        }
    }

    public void refreshSettingTab() {
        TabsFragment fragment = getHomeTabs();

        if (fragment != null) {
            // Tab index 3 is badged if any one of these holds: unread system notifications, a
            // pre-sign prompt not yet shown, a newer app version, or a community auth expiry tip.
            boolean hasNewMessage = SysNotification.sInstance.hasUnRead() || !SettingFragment.checkIfPreSignShown()
                    || Network.getInstance().hasNewVersion
                    || CommunityAuthHelper.getInstance().isAuthExpireTips();
            setNewMessageFlag(fragment.getTabIndicator(3), hasNewMessage);
        }
    }

    @Override
    public void onNotification(String name, final Object data) {
        if (!isResumed()) {

            // The queued job calls this same method again, so the resume check and name dispatch
            // below run once the fragment is resumed.
            addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    onNotification(name, data);
                }
            });

            // MainActivity is started again only when at least one MainActivity is active and more
            // than one activity exists.
            if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0 && BaseApplication.sharedApplication().getActivityCount() > 1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);

                getActivity().startActivity(intent);
            }

            return;
        }

        // Only the two names below are handled; other notification names are ignored.
        if (name.equals("ToddlerAuthenticationError")) {

            // The rule-change dialog appears only for a logged-in user while BabyData is not
            // updating. Either button rebuilds the home tabs, but only if the fragment is still
            // resumed when clicked.
            if (Network.getInstance().isLoginOK() && !BabyData.getInstance().isUpdate) {
                ((MainActivity) getActionBarBaseActivity())
                        .showAuthenticationError(R.string.main_rule_changed, new ZDialogFragment.OnDialogButtonClickListener() {

                            @Override
                            public void doPositiveClick() {
                                if (!isResumed()) {
                                    return;
                                }

                                showHome();
                            }

                            @Override
                            public void doNegativeClick() {
                                if (!isResumed()) {
                                    return;
                                }
                                showHome();
                            }
                        });

            }

        } else if (name.equals("ToddlerRequireHighProtocolVersion")) {

            ((MainActivity) getActionBarBaseActivity())
                    .showRequireHighProtocolVersion(R.string.main_protocol_version, null);
        }
    }

    /**
     * Static, so it runs without an instance. Data is first loaded from the database; delegates,
     * shortcuts and reminders are set up after that, and onLogout undoes the registrations before
     * clearing data.
     */
    static public void onLogin() {

        // Users with identity 4 skip loading baby data and baby events from the database.
        if (Network.getInstance().getUserIdentity() != 4) {
            BabyData.getInstance().checkLoadDb();
            BabyEvent.sInstance.checkLoadDb(0);
        }
        UserInterface.sInstance.checkLoadDb();
        // 加载个人信息
        UserInfoList.getInstance().loadFromDB();
        UserIdentityInfoList.sInstance.onLogin();
        // 家长和看护人
        KeeperList.getInstance().checkLoadDb();
        Interlocution.getInstance().loadFromDB();
        // 默认模板
        EventTemplate.sInstance.checkLoadDb();
        SchoolBus.getInstance().onLogin();
        // 即时
        GroupList.sInstance.onLogin();
        // 评论
        CommentData.getInstance().onLogin();

        SchoolBus.getInstance().registerGroupDelegate();

        // Paired with the delDelegate call in onLogout; removal matches only because the same
        // static _eventDelegate object is used in both places.
        BabyEvent.sInstance.addDelegate(BabyPushMessage._eventDelegate);

        SchoolBus.getInstance().checkVehicleGroupRunningSetting();
        ItofooApplication.updateShortcut(ItofooApplication.sharedApplication().getApplicationContext());

        BlockAccessActivity.onLogin();
        SleepRemind.sInstance.register();
        RecordUtils.sInstance.onLogin();
    }

    static public void onLogout() {
        // Reminders and delegates are unregistered before the stores are cleared. Any store that
        // onLogin loads needs an onLogout call here, or its data stays for the next user.
        SleepRemind.sInstance.unregister();
        BabyEvent.sInstance.delDelegate(BabyPushMessage._eventDelegate);

        SchoolBus.getInstance().unregisterGroupDelegate();

        BabyData.getInstance().onLogout();
        BabyEvent.sInstance.onLogout();
        BabyPushMessage.sIntance.onLogout();
        Options.getInstance().onLogout();
        UserInterface.sInstance.onLogout();
        GrowthHistory.sInstance.onLogout();
        Interlocution.getInstance().onLogout();
        GuardianList.getInstance().onLogout();
        KeeperList.getInstance().onLogout();
        UserInfoList.getInstance().onLogout();
        UserIdentityInfoList.sInstance.onLogout();
        Setting.sInstance.onLogout();
        ReplyInterlocutionList.getInstance().onLogout();
        ReplyMessageList.sInstance.onLogout();
        ReplyVerifiedList.sInstance.onLogout();
        ReplyVerifiedMessageList.sInstance.onLogout();
        InterlocutionVerifiedList.sInstance.onLogout();
        UserProfile.sInstance.onLogout();
        ToddlerEvent.sInstance.onLogout();
        AttachList.getInstance().onLogout();
        InterlocutionGroup.sInstance.onLogout();
        EventTemplate.sInstance.onLogout();
        SchoolBus.getInstance().onLogout();
        GroupList.sInstance.onLogout();
        VerifiedGMessageList.sInstance.onLogout();
        CommentData.getInstance().onLogout();
        CommunityAuthHelper.getInstance().onLogout();
        ToolboxApp.sInstance.onLogout();
        PhotoDistribute.sInstance.onLogout();
        EventUnRead.INSTANCE.onLogout();
        // EventReview's static timer field is cleared directly, since that class is reset here
        // without an onLogout call.
        EventReview.mEventtimer = null;
        MedicineRemind.sInstance.onLogout();
        SleepRemind.sInstance.onLogout();
        DevelopmentProcess.INSTANCE.onLogout();
        GoOutPermission.getInstance().onLogout();
        CommunityPermission.getInstance().onLogout();
        // 删除shortcut
        ItofooApplication.removeShortcut(ItofooApplication.sharedApplication().getApplicationContext());
        BlockAccessActivity.onLogout();
        RecordUtils.sInstance.onLogout();
    }

    /**
     * Fetches one topic by id and opens its chat. If the result is a reply, the method recurses
     * with the parent id. Example: topic 57 with replyto 12 sends a new request for 12, and topic
     * 12 without replyto is stored and opened. Nothing happens when offline.
     */
    void handlePushWithInterlocution(final int topicId, final int babyId) {
        if (!Network.isNetworkConnected()) {
            return;
        }

        JSONObject sendData = new JSONObject();

        try {
            JSONArray ids = new JSONArray();

            ids.put(topicId);

            sendData.put("ids", ids);
        } catch (JSONException e) {
            // A JSONException is only logged, so the request is still sent with whatever sendData
            // contains.
            e.printStackTrace();
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(),
            "interlocution/service", sendData,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long taskId, final String msg, final JSONObject json,
                            final int err) {
                        runOnResume(new BaseFragment.DoItOnResume() {

                            @Override
                            public void doIt() {
                                // A non-zero error code ends handling silently; nothing is stored
                                // or opened.
                                if (err == 0) {
                                    JSONArray jsonArray = Network.parseJSONArrayValue(json,
                                            "message");
                                    if (jsonArray != null) {
                                        // Only a result with exactly one topic is used; an empty
                                        // or multi-item message array is ignored.
                                        if (jsonArray.length() == 1) {
                                            JSONObject topicJsonObj = jsonArray.optJSONObject(0);
                                            if (topicJsonObj.has("replyto")) {
                                                int parentId = topicJsonObj.optInt("replyto");
                                                // A topic that has replyto with a value of 0 or less
                                                // ends the chain without storing or opening
                                                // anything.
                                                if (parentId > 0) {
                                                    handlePushWithInterlocution(parentId, babyId);
                                                }
                                            } else {
                                                InterlocutionMsg newTopic = Interlocution
                                                        .JSONObjToInterlocution(topicJsonObj);
                                                // The topic is stored before any chat opens. The
                                                // chat opens only when the tab in front is
                                                // InterlocutionTab; on any other tab the topic is
                                                // just stored.
                                                Interlocution.getInstance().updateTopic(newTopic);

                                                TabItemFragment fragment = getHomeTabs().getCurrentFragment();
                                                if (fragment instanceof InterlocutionTab) {
                                                    ((InterlocutionTab) fragment)
                                                            .runOnResume(new BaseFragment.DoItOnResume() {
                                                                @Override
                                                                public void doIt() {
                                                                    // 打开推送讨论
                                                                    pushZFragment(ChatFragment
                                                                            .newInstance(babyId,
                                                                                    topicId, false));
                                                                }
                                                            });
                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        });
                    }
                });
    }
}
