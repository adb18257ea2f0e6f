/*
 * Hosts the app's single fragment container, which holds either the splash, login or online
 * fragment, and routes outside requests into the online fragment's tabs. onNewIntent reads push
 * messages, the scan shortcut, medicine and sleep reminders, and NFC tag URLs. It handles them
 * only when an OnlineFragment is present; otherwise it keeps the intent with setIntent. Each
 * handler first switches to a tab through showTabByTagWithJob and then queues its navigation job
 * on that tab. The lifecycle callbacks send the user back to login when the session is no longer
 * valid, show the trial tip and any deferred session status alert, and re-arm the trial tip in
 * onStop.
 */
package com.velvivex.toddlercare;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseMainActivity;
import com.velvivex.itofoolibrary.ISelectCommunity;
import com.velvivex.itofoolibrary.SplashFragment;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.MamiCallPushMessage;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.WaitedResult;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;
import com.velvivex.toddlercare.children.AddBarcodeEventFragment;
import com.velvivex.toddlercare.children.AddOutingEventFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.children.HandleQRCode;
import com.velvivex.toddlercare.children.NfcSelectBabyFragment;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.SleepRemind;
import com.velvivex.toddlercare.data.event.ToddlerEvent;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.interlocution.InterlocutionTab;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.login.LoginFragment;
import com.velvivex.toddlercare.nfc.NFCParse;
import com.velvivex.toddlercare.setting.ChangeCommunityFragment;
import com.velvivex.toddlercare.setting.EventEntry;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the container's fragments by their class-name tags. It registers itself as the
 * ISelectCommunity handler, so the base class can open the community switcher through
 * selectCommunity.
 */
public class MainActivity extends BaseMainActivity implements ISelectCommunity {
    private static final String TAG = "MainActivity";
    /**
     * Decides whether onResume shows the trial tip. It is set in onCreate for trial accounts and
     * cleared once the tip is shown or a LoginFragment is on top. onStop sets it again when no
     * main activity is left active.
     */
    private boolean isShowTrial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration, selectCommunity below is never reached through the
        // ISelectCommunity interface.
        setISelectCommunity(this);
        //判断是否是体验帐号，如果是，需要根据当前Activity显示Tips
        isShowTrial = Network.getInstance().getTrial() == 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each extra is checked on its own, so one intent can trigger several handlers, in this order:
     * push message, scan shortcut, medicine reminder, sleep reminder, NFC.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        // The online fragment's presence is the test for a logged-in UI. Without it, the intent is
        // kept as the activity's intent instead of being dropped.
        if (getOnlineFragment() != null) {
            String notice = intent.getStringExtra("push_msg");
            if (!TextUtils.isEmpty(notice))
                handlePushMsg(notice);

            // The shortcut id is compared with a string resource id. With the default 0, an intent
            // that lacks the extra never matches, because resource ids are nonzero.
            if (intent.getIntExtra("shortcutId", 0) == R.string.scan_qrcode_title) {
                handleScan();
            }

            String medicine = intent.getStringExtra("medicine_remind");
            if (!TextUtils.isEmpty(medicine)) {
               handleMedicineRemind(medicine);
            }

            String sleep = intent.getStringExtra("sleep_remind");
            if (!TextUtils.isEmpty(sleep)) {
               handleSleepRemind(sleep);
            }

            // Only NDEF-discovered intents that carry a data URI reach handleNfc.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                handleNfc(uri);
                }
            }

            setIntent(null); // 默认先有清空，以免重复处理
        } else
            setIntent(intent);
    }

    /**
     * The checks run in order: trial account, expired community authorization, then a missing
     * online fragment or a blocked state. The first that fails stops the scan. Only the first two
     * show a dialog; the last returns silently.
     */
    protected void handleScan() {
        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(this);
            return;
        }

        if (CommunityAuthHelper.getInstance().isAuthExpired()){
            CommunityAuthDialogUtils.showCommunityAuthDialog(this);
            return;
        }
        if (getOnlineFragment() == null || BlockAccessActivity.isBlocked()) return;

        showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // Asks for the camera permission only after the children tab is current. The
                // scanner starts only in onGranted.
                getOnlineFragment().requestCameraPermission(new PermissionUtility.IPermissionCallback() {
                    @Override
                    public void onGranted() {
                        TabsFragment tabs = getOnlineFragment().getHomeTabs();
                        if (tabs != null) {
                            // The cast requires the fragment at tab index 0 to be a
                            // ChildrenFragment, so the children tab must stay at that index.
                            ChildrenFragment children = (ChildrenFragment) tabs.getTabFragment(0);
                            if (children != null) {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, BarcodeScanActivity.class);
                                // Starting the scanner from the fragment rather than the activity
                                // makes the scan result, with request code 5001, come back to
                                // ChildrenFragment.
                                children.startActivityForResult(intent, 5001);
                            }
                        }
                    }
                });
            }
        });
    }

    protected void handleMedicineRemind(String pushMsg) {
       // Navigation is delegated to the shared MedicineRemind instance, which receives this
       // activity.
       MedicineRemind.sInstance.jump2DrugList(this);
    }

    protected void handleSleepRemind(String pushMsg) {
       // Navigation is delegated to the shared SleepRemind instance, which receives this activity.
       SleepRemind.sInstance.jumpToTools(this);
    }

    /**
     * The "type" field picks the branch: 0 baby event, 1 interlocution topic, 2 system
     * notification, 3 group chat. optInt gives 0 for a missing key, so a message without a type
     * takes the baby event branch. Only the JSONObject constructor throws here, on malformed text;
     * the exception is printed and the message is ignored.
     */
    protected void handlePushMsg(String pushMsg) {
        if (TextUtils.isEmpty(pushMsg)) return;
        if (getOnlineFragment() == null) return;

        try {
            JSONObject root = new JSONObject(pushMsg);
            int type = root.optInt("type");
            // Example: {"type":0,"babyid":12,"evet":E,"evetid":7}. If E is the scheduled-events
            // code, only the children tab opens. Otherwise baby 12 must be known to BabyData.
            if (type == 0) {
                final int babyid = root.optInt("babyid");
                int evet = root.optInt("evet");
                final int evetid = root.optInt("evetid");
                if (evet == BabyEvent.EVENTS_SCHEDULED.getEvent()) {
                    // The job is empty: switching to the children tab is the whole action for
                    // scheduled events.
                    showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                        }
                    });
                } else if (BabyData.getInstance().getBabyById(babyid) != null) {
                    if (evet == BabyEvent.PICKUP_KIDS_REMIND.getEvent()) {
                        // The pending pickup message is cleared before the top check, so it is
                        // cleared even when MamiCallFragment is already showing and nothing is
                        // pushed.
                        MamiCallPushMessage.sIntance.clearMamiCallMessage(babyid, evetid);
                        ZFragment top = findTopStackZFragment();
                        if(top instanceof MamiCallFragment)
                            return;

                        showTabByTagWithJob("toolbox", new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (getOnlineFragment() == null) return;
                                getOnlineFragment().pushZFragment(MamiCallFragment.newInstance());
                            }
                        });
                    } else {
                        ZFragment top = findTopStackZFragment();
                        // If the event list of the same baby is already on top, nothing happens.
                        // For a different baby, that list's menu dialog is dismissed before the
                        // new list is opened.
                        if (top instanceof BabyEventListFragment) {
                            BabyEventListFragment eventListF = (BabyEventListFragment) top;
                            if (eventListF.getArguments().getInt("babyid") != babyid) {
                                eventListF.dismissMenuDialog();
                            } else
                                return;
                        }
                        showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (getOnlineFragment() == null) return;
                                getOnlineFragment().pushZFragment(BabyEventListFragment.newInstance(babyid));
                            }
                        });
                    }
                }
            } else if (type == 1) {
                int babyid = root.optInt("babyid");
                int id = root.optInt("id");
                // A nonzero "replyto" replaces "id", so a reply opens its parent topic. For
                // example, id 55 with replyto 40 gives topic 40. Both being 0 skips the branch.
                int reply = root.optInt("replyto");
                if(reply != 0)id = reply;
                if (BabyData.getInstance().getBabyById(babyid) != null && id != 0) {
                    final int topicId = id;
                    ZFragment top = findTopStackZFragment();
                    // When the open ChatFragment already shows the same baby and topic, it is
                    // refreshed in place instead of being stacked again.
                    if(top != null && top instanceof ChatFragment){
                        int topbById = top.getArguments().getInt("babyId");
                        int topinterId = top.getArguments().getInt("interlocutionId");
                        if(topbById == babyid && topinterId == id){
                            ((ChatFragment)top).queryInterlocution();
                            return;
                        }
                    }
                    showTabByTagWithJob("interlocution", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (getOnlineFragment() == null) return;
                            getOnlineFragment().handlePushWithInterlocution(topicId, babyid);
                        }
                    });
                }
            } else if (type == 2) {
                int id = root.optInt("id");
                String subject = root.optString("subject");
                ZFragment top = findTopStackZFragment();
                // The notification list is pushed only when it is not already the top fragment.
                if(top == null || !(top instanceof SysNotificationListFragment)) {
                    showTabByTagWithJob("setting", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (getOnlineFragment() == null) return;
                            getOnlineFragment().pushZFragment(SysNotificationListFragment.newInstance());
                        }
                    });
                }
            } else if (type == 3) {
                final String groupid = root.optString("groupid");
                final String grouptag = root.optString("grouptag");
                ZFragment top = findTopStackZFragment();
                // A group chat opens unless a GroupChatFragment for this same group id is already
                // on top. The group id is read from its "arg_key_group_id" argument.
                if(top == null || !(top instanceof GroupChatFragment)
                        || !top.getArguments().getString("arg_key_group_id").equals(groupid)) {
                    showTabByTagWithJob("interlocution", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (getOnlineFragment() == null) return;
                            // The locally cached group is tried first. jump2GroupChat returns
                            // false only for a "vehicle.map" group that has no cached entry, and
                            // only then is the server queried, and only while connected.
                            if(jump2GroupChat(groupid, grouptag))return;

                            if(Network.isNetworkConnected()) {
                                // The reply arrives asynchronously, so the online fragment is
                                // checked again at every stage before it is used.
                                GroupList.sInstance.queryGroupInfo(groupid, new Network.OnJsonResult() {
                                    @Override
                                    public void onJsonResult(long id, final String result, final int error) {
                                        if (getOnlineFragment() == null) return;
                                        getOnlineFragment().runOnResume(new BaseFragment.DoItOnResume() {
                                            @Override
                                            public void doIt() {
                                                if (getOnlineFragment() == null) return;
                                                if(error == 0){
                                                    TabsFragment tabs = getOnlineFragment().getHomeTabs();
                                                    TabItemFragment curTab = tabs.getCurrentFragment();
                                                    // Continues only if the interlocution tab is still
                                                    // current. It then retries the cached jump, because
                                                    // the query may have filled the cache, before
                                                    // building arguments from the response.
                                                    if(curTab instanceof InterlocutionTab){
                                                        InterlocutionTab tab = (InterlocutionTab) curTab;
                                                        tab.runOnResume(new BaseFragment.DoItOnResume() {
                                                            @Override
                                                            public void doIt() {
                                                                if (getOnlineFragment() == null) return;
                                                                if(jump2GroupChat(groupid, grouptag))return;
                                                                JSONObject groupobj = Network.parseJSONObject(result);
                                                                if(groupobj != null)
                                                                    jump2GroupChatWithExtra(groupid, grouptag, groupobj);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers BabyData's community id and falls back to the saved "selectedCommunityid" only when
     * that is 0. For example, BabyData 0 with a stored 31 gives 31.
     */
    private int getCurrentCommunityId(){
        int id = BabyData.getInstance().getCommunityId();
        if(id==0)
            id = SPUtility.getInt("selectedCommunityid");

        return id;
    }

    /**
     * URLs that fail verifyUrlDomain open in the external browser. Verified URLs go through
     * verifyUrlHttps and are routed by substring: kindergarten QR code, "event/add", or teacher
     * attendance add. Any other verified URL is ignored without feedback.
     */
    protected void handleNfc(Uri uri) {
        String nfcUrl = uri.toString();
        // A URL on a deprecated host is rewritten before any check, so later checks see the fixed
        // address.
        if(Network.isHostDeprecatedUrlCN(uri.getHost()))
            nfcUrl = Network.fixDeprecatedUri(uri);

        if (!TextUtils.isEmpty(nfcUrl)) {
            if(!Network.getInstance().verifyUrlDomain(nfcUrl)){
              WebAppUtility.startBrowser(this, nfcUrl);
              return;
            }

            String url = Network.getInstance().verifyUrlHttps(nfcUrl);

            // Read once here. The queued jobs below compare against this snapshot, not against the
            // community id at the time they run.
            int communityid = getCurrentCommunityId();
            if (url.contains("qrcode/kindergarten")) {
                int cId = HandleQRCode.getKindergartenId(url, "qrcode/kindergarten");
                // The kindergarten id in the URL must be nonzero and equal to the current
                // community; otherwise the URL opens in the browser.
                if (cId != 0 && cId == communityid){
                    // For identity 4, the saved "unitCommunityid" must also match. A missing
                    // preference reads as 0, which sends the URL to the browser.
                    if(Network.getInstance().getUserIdentity() == 4
                            && SPUtility.getInt("unitCommunityid",0) != communityid){
                        WebAppUtility.startBrowser(this, url);
                        return;
                    }
                    showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            if (getOnlineFragment() == null) return;
                            getOnlineFragment().pushZFragment(AddBarcodeEventFragment.newInstance(url, Network.getInstance().getUserId(), "nfc"));
                        }
                    });
                }
                else
                    WebAppUtility.startBrowser(MainActivity.this, url);
            } else if (url.contains("event/add")) {
                    showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            // Defaults of community 0, depart -1 and type -2 stand for a missing
                            // or non-numeric parameter. For example,
                            // "...event/add?community=31&depart=5&type=100004" gives community 31,
                            // depart 5 and event 100004, which is then remapped to PHOTO.
                            Uri uri = Uri.parse(url);
                            int community = 0;
                            try {
                                String communityStr = uri.getQueryParameter("community");
                                if (communityStr != null) {
                                    community = Integer.valueOf(communityStr);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            int depart = -1;
                            try {
                                String departStr = uri.getQueryParameter("depart");
                                if (departStr != null) {
                                    depart = Integer.valueOf(departStr);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            int event = -2;
                            try {
                                String eventStr = uri.getQueryParameter("type");
                                if (eventStr != null) {
                                    event = Integer.valueOf(eventStr);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Without a non-negative type and a positive community, the job ends
                            // with no alert.
                            if (event >= 0 && community > 0) {
                                if (event == 100004) {
                                    event = BabyEvent.PHOTO.getEvent();
                                }
                                // A tag for a different community does not open anything.
                                // showNFCErrorWithCommunity may offer a community change instead.
                                if (communityid != community) {
                                    showNFCErrorWithCommunity(community);
                                    return;
                                }

                                // The class check runs only for a positive depart, so a missing
                                // depart of -1 skips it and is passed on as is.
                                if (depart > 0) {
                                    if (BabyData.getInstance().getClassById(depart) == null) {
                                        ZDialogFragment.showAlert(getOnlineFragment(), R.string.nfc_function_no_exist, "no_nfc_tips");
                                        return;
                                    }
                                }

                                // The checks that follow run in a fixed order: entry list, _xxEnd,
                                // keeper permission, event permission, then authorization expiry.
                                // The first one that fails shows its alert and stops.
                                if (!Arrays.asList(EventEntry.getAllEntryEvents()).contains(BabyEvent.valueOf(event))) {
                                    ZDialogFragment.showAlert(getOnlineFragment(), R.string.nfc_function_no_exist, "no_nfc_tips");
                                    return;
                                }

                                if (BabyEvent.valueOf(event) == BabyEvent._xxEnd) {
                                    ZDialogFragment.showAlert(getOnlineFragment(), R.string.nfc_function_no_exist, "no_nfc_tips");
                                    return;
                                }

                                // With no permission record for the user, this check is skipped
                                // rather than failed.
                                KeeperPermission per = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                                if (per != null && !per.isEventEntryEnable(event)) {
                                    String title;
                                    // PHOTO uses the distribute title in place of an event-object
                                    // title, matching the remap above.
                                    if (event == BabyEvent.PHOTO.getEvent()) {
                                        title = getString(R.string.event_list_distribute);
                                    } else {
                                        Event.EventObject eventObj = Event.getEventObjectByTypeNonNull(BabyEvent.valueOf(event));
                                        title = getString(eventObj.getPrimaryTitle());
                                    }
                                    ZDialogFragment.showAlert(getOnlineFragment(), getString(R.string.nfc_function_event_no_open, title), "event_no_open_tips");
                                    return;
                                }

                                if (!EventOperation.checkEventPermission(event)) {
                                    ZDialogFragment.showAlert(getOnlineFragment(), R.string.event_nopermission, "no_permission_tips");
                                    return;
                                }
                                if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                                    CommunityAuthDialogUtils.showCommunityAuthDialog(MainActivity.this);
                                    return;
                                }
                                getOnlineFragment().pushZFragment(NfcSelectBabyFragment.newInstance(event, depart));
                            }
                        }
                    });
            } else if (url.contains("/teacher/attendance/add/")) {
                    showTabByTagWithJob("children", new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            // A URL that parseAttendanceType cannot read gives null and is
                            // ignored.
                            NFCParse.ToddlerAttendanceType attAdd = NFCParse.parseAttendanceType(url);
                            if (attAdd == null)
                                return;
                            // A tag from another community sends the user to the home page instead
                            // of showing an error dialog.
                            if(attAdd._community != communityid){
                                WebAppUtility.goHomePage(MainActivity.this);
                                return;
                            }

                            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                                CommunityAuthDialogUtils.showCommunityAuthDialog(MainActivity.this);
                                return;
                            }

                            if(Network.getInstance().getUserIdentity() == 4
                                    && SPUtility.getInt("unitCommunityid",0) != communityid){
                                WebAppUtility.goHomePage(MainActivity.this);
                                return;
                            }

                            // Only outing attendance opens a form. Every other type, available or
                            // not, ends with the function-not-exist alert.
                            if(attAdd instanceof NFCParse.ToddlerAttendanceOuting){

                                    // Stops early if the outing form is already open, so no second
                                    // date check is started.
                                    if ((findTopStackZFragment() instanceof AddOutingEventFragment))
                                        return;

                                    // The top fragment is checked again in onCompleted, because
                                    // the date check finishes later and the form may have been
                                    // opened meanwhile.
                                    WaitedResult ret = WaitedResult.waitForResult(new WaitedResult.WaitEmptyJsonCallback() {
                                        @Override
                                        public void onCompleted() {
                                            ZFragment top = findTopStackZFragment();
                                            if (top instanceof AddOutingEventFragment)
                                                return;

                                            top.runOnResume(new BaseFragment.DoItOnResume() {
                                                @Override
                                                public void doIt() {
                                                    if (getOnlineFragment() == null) return;
                                                    AddOutingEventFragment addOuting = AddOutingEventFragment.newInstance(url, Network.getInstance().getUserId(), "nfc");
                                                    top.pushZFragment(addOuting);
                                                }
                                            });
                                        }
                                    }, 2000);

                                // The cast requires WaitedResult to also be a
                                // Network.OnJsonResult. The date request for today is issued
                                // before ret.run().
                                ToddlerEvent.checkDateData(communityid, Network.getInstance().getUserId(), new GregorianCalendar(), (Network.OnJsonResult) ret);
                                ret.run();

                            }else {
                                if(attAdd.isTypeAvailable()){
                                    MainActivity.this.showNFCErrorWithFunctionNotExist();

                                }else{
                                    MainActivity.this.showNFCErrorWithFunctionNotExist();
                                }
                            }
                        }
                    });
                }
            }
    }
    /**
     * Only identity 4 users with cached community ids can get the change-community alert. Everyone
     * else, or a community they do not manage, gets the generic alert.
     */
    private void showNFCErrorWithCommunity(int community) {
        if (Network.getInstance().getUserIdentity() == 4 && UserInfoList.communityidsJson != null) {
            if (isShowNfcChangeComunityDialog(community, UserInfoList.communityidsJson))
                return;
        }
        showNFCErrorWithFunctionNotExist();
    }

    private void showNFCErrorWithFunctionNotExist() {
        ZDialogFragment.showAlert(getOnlineFragment(), R.string.nfc_function_no_exist, "no_nfc_tips");
    }

    /**
     * Requires getOnlineFragment() to be non-null. Every caller in this class is reached only
     * after such a check. If the target tab is already current, the job goes straight to it;
     * otherwise the tab switch itself is deferred through runOnResume, and then the job is handed
     * to the new current tab.
     */
    private void showTabByTagWithJob(final String tabTag, BaseFragment.DoItOnResume job){
        if(!(findTopStackZFragment() instanceof OnlineFragment)){ // 有可能在子Fragment
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once,
            // leaving the online fragment's tabs on top.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Log.d(TAG,"OnlineFragment.isResumed = "+ getOnlineFragment().isResumed());
        final TabsFragment tabsFragment = getOnlineFragment().getHomeTabs();
        if(tabTag.equals(tabsFragment.getCurrentTabTag())){
            tabsFragment.getCurrentFragment().runOnResume(job);
        }else{
            tabsFragment.runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    tabsFragment.setCurrentTabByTag(tabTag);
                    tabsFragment.getCurrentFragment().runOnResume(job);
                }
            });
        }
    }

    /**
     * "vehicle.map" groups need the cached group JSON to build the school-bus chat arguments, so
     * the method returns false when the cache lacks the group. Any other tag opens the
     * interlocution group chat from the id alone and always returns true. grouptag comes from
     * optString, which never gives null, so equals cannot throw.
     */
    private boolean jump2GroupChat(String groupid, String grouptag){
        boolean ret = false;
        if (grouptag.equals("vehicle.map")) {
            JSONObject gp = GroupList.sInstance.getIMGroupById(groupid);
            if (gp != null) {
                Bundle arg = com.velvivex.toddlercare.schoolbus.group.GroupChatFragment.createArgumentWithExtra(groupid, gp);
                com.velvivex.toddlercare.schoolbus.group.GroupChatFragment gpf = new com.velvivex.toddlercare.schoolbus.group.GroupChatFragment();
                gpf.setArguments(arg);
                pushZFragment(gpf);
                ret = true;
            }
        } else {
            pushZFragment(com.velvivex.toddlercare.interlocution.group.GroupChatFragment.newInstance(groupid));
            ret = true;
        }
        return ret;
    }

    /**
     * Reached only after jump2GroupChat failed, so the group object from the server replaces the
     * missing cache entry. Other tags do nothing here.
     */
    private void jump2GroupChatWithExtra(String groupid, String grouptag, JSONObject groupobj){
        if (grouptag.equals("vehicle.map")) {
            com.velvivex.toddlercare.schoolbus.group.GroupChatFragment gpf = new com.velvivex.toddlercare.schoolbus.group.GroupChatFragment();
            Bundle arg = com.velvivex.toddlercare.schoolbus.group.GroupChatFragment.createArgumentWithExtra(groupid, groupobj);
            gpf.setArguments(arg);
            pushZFragment(gpf);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG,"onResume "+this);
        // The stack is reset to login before super.onResume, so base-class resume work already
        // sees the login screen when the session is no longer valid.
        if(getOnlineFragment() != null){ //以主fragment是否被清空作标志
            if(!Network.getInstance().isLoginOK()) {
                popAllStackFragments();
                showLoginFragment(true);
                dismissDialogFragment();
            }
        }

        super.onResume();
        if (ItofooApplication.sharedApplication() != null)
            ItofooApplication.sharedApplication().checkRegisterPush(this);

        ZFragment top = findTopStackZFragment();
        // A login screen on top uses up the trial tip without showing it.
        if(top instanceof LoginFragment)
            isShowTrial = false;
        // The flag is cleared before the dialog is shown, so the tip appears at most once per
        // arming.
        if(Network.getInstance().getTrial() == 1 && isShowTrial){
            isShowTrial = false;
            CommunityTrailUtils.showTrialTipsDialog(this);
        }

        // A session status that onNotification deferred, because the top fragment was not resumed,
        // is shown here and reset to 0 so it appears once.
        if(sessionKickoutStatus > 0){
            showSessionStatusAlert(top, sessionKickoutStatus);
            sessionKickoutStatus = 0; // reset
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG,"onPause "+this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Applies to trial accounts only. When no main activity is active, the tip is re-armed
        // unless "notShowTrialTipsDialog" is set. In that case the preference is reset to false,
        // so it suppresses a single arming.
        if(Network.getInstance().getTrial() == 1) {
            if (BaseApplication.sharedApplication().getMainActivityActiveCount() == 0) {
                if(!SPUtility.getBoolean("notShowTrialTipsDialog"))
                    isShowTrial = true;
                else SPUtility.putBoolean("notShowTrialTipsDialog", false);
            } else {
                isShowTrial = false;
            }
        }
    }


    public OnlineFragment getOnlineFragment() {
        // The tag is the class name used in showOnlineFragment. A missing fragment, or a different
        // type under that tag, gives null, which the whole class treats as "not logged in".
        Fragment f = getSupportFragmentManager().findFragmentByTag(OnlineFragment.class.getName());
        return f instanceof OnlineFragment ? (OnlineFragment) f : null;
    }

    public LoginFragment getLoginFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        return f instanceof LoginFragment ? (LoginFragment) f : null;
    }

    @Override
    public void showSplashFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SplashFragment splash = SplashFragment.newInstance();
        // replace removes whatever fragment the container held before.
        ft.replace(R.id.framelayout_fragment, splash, SplashFragment.class.getName());
        ft.commit();
    }

    @Override
    public void showOnlineFragment(boolean animation) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animation) {
            // In setCustomAnimations(enter, exit), only the exit animation is set, so only the
            // outgoing fragment animates.
            ft.setCustomAnimations(0, R.anim.push_up_out);
        }
        OnlineFragment online = OnlineFragment.newInstance();
        ft.replace(R.id.framelayout_fragment, online, OnlineFragment.class.getName());
        ft.commit();
    }

    @Override
    protected void showLoginFragment(boolean animation) {
        LoginFragment login = new LoginFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animation) {
            // Only the enter animation is set, so only the incoming login fragment animates.
            ft.setCustomAnimations(R.anim.push_up_in, 0);
        }
        ft.replace(R.id.framelayout_fragment, login, LoginFragment.class.getName());
        // Unlike the other two screens, this one commits allowing state loss, so the commit does
        // not throw if the activity state has already been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onNotification(String notification, Object object) {
        if (notification.equals("ToddlerSessionStatus")){
            if(object instanceof Integer) {
                int status = (Integer)object;
                ZFragment top = findTopStackZFragment();
                if(top != null){
                    if(top.isResumed())
                        showSessionStatusAlert(top, status);
                    else sessionKickoutStatus = status;
                }
            }
        }else if(Network.getInstance().isLoginOK()){
           ZFragment top = findTopStackZFragment();
           if(top != null) {
               if (notification.equals("ToddlerTrialNotSupport")) {
                   if(Network.getInstance().getTrial() == 1 && top.isResumed()){
                       CommunityTrailUtils.showApplyTipsDialog(this);
                   }
               }else if(notification.equals("ToddlerCommunityAuthExpired")){
                   // The expired flag is recorded even when no dialog can be shown yet, so later
                   // entry points such as handleScan still block.
                   CommunityAuthHelper.getInstance().setAuthExpired(true);
                   if(top.isResumed()){
                       CommunityAuthDialogUtils.showCommunityAuthDialog(top.getActivity());
                   }
               } else {
                   OnlineFragment online = getOnlineFragment();
                   if (online != null) {
                       // Fragments stacked above the online fragment are popped so it is visible.
                       // If the top fragment is not resumed, the pop is queued on it.
                       if (top != online) {
                           BaseFragment.DoItOnResume clearZFragmentsJob = new BaseFragment.DoItOnResume() {
                               @Override
                               public void doIt() {
                                   popAllStackFragments();
                               }
                           };
                           if (!top.isResumed())
                               top.addDoItOnResumeJob(clearZFragmentsJob);
                           else
                               clearZFragmentsJob.doIt();
                       }

                       // Forwarded right away, even when the pop above is still waiting for a
                       // resume.
                       online.onNotification(notification, object);
                   }
               }
           }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void selectCommunity(JSONObject jo) {
        pushZFragment(ChangeCommunityFragment.newInstance(jo));
    }

    /**
     * Example: {"communityids":{"manager":12,"supermanager":[31,40]}} with community 40 matches in
     * the loop and returns true. Because the caller passes only positive communities, the manager
     * default of 0 never matches.
     */
    private boolean isShowNfcChangeComunityDialog(int community, final JSONObject communityids_jo) {
        JSONObject jo = Network.getInstance().parseJSONObjectValue(communityids_jo, "communityids");
        if (jo != null) {
            int managerId = Network.getInstance().parseIntValue(jo, "manager", 0);
            if (community == managerId) {
                queryCommunity(community);
                return true;
            }

            JSONArray superArray = Network.getInstance().parseJSONArrayValue(jo, "supermanager");
            if (superArray != null) {
                for (int i = 0; i < superArray.length(); i++) {
                    int supair = superArray.optInt(i);
                    if (supair == community) {
                        queryCommunity(community);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Posts {"query":"info","communityid":[id]} as the community query command. On error code 0,
     * it takes the "info.name" of the first returned community and shows the change alert once the
     * online fragment resumes. An error or an empty list shows nothing.
     */
    private void queryCommunity(final int communityId) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("query", "info");
            JSONArray array = new JSONArray();
            array.put(communityId);
            jo.put("communityid", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYCOMMUNITY.getCommand(), "kidsrun/service", jo,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long taskId, String command, JSONObject json, int errorCode) {
                        // The reply is asynchronous, so it is dropped if the online fragment is
                        // gone by then.
                        if (getOnlineFragment() == null) return;
                        if (errorCode == 0) {
                            JSONArray array = Network.getInstance().parseJSONArrayValue(json, "communities");
                            if(array != null && array.length() > 0){
                                JSONObject item = array.optJSONObject(0);
                                final String communityName = item.optJSONObject("info").optString("name");
                                getOnlineFragment().runOnResume(new BaseFragment.DoItOnResume() {
                                    @Override
                                    public void doIt() {
                                        if (getOnlineFragment() == null) return;
                                        ZDialogFragment.showAlert(getOnlineFragment(), getString(R.string.nfc_function_community_change, communityName),
                                                "nfc_community_change_tips");
                                    }
                                });
                            }

                        }
                    }
                });

    }

}
