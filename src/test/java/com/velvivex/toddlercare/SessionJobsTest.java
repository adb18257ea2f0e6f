/*
 * Covers login and unit choice, server result codes that raise notices, save tapped before the
 * unit list arrives, the new-topic path into chat, and a web page calling the app through its
 * JavaScript bridge. Most tests take the activity from mController and wait on the top fragment of
 * its stack or on a fragment tag. Some replace a command's handler on mServer to return a chosen
 * result code or to hold back the answer. One test swaps mServer for a freshly started server, so
 * the app's session is unknown there.
 */
package com.velvivex.toddlercare;

import static com.velvivex.toddlercare.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.standin.Reply;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectBabyFragment;
import com.velvivex.toddlercare.interlocution.InterlocutionTab;
import com.velvivex.toddlercare.setting.ChangeCommunityFragment;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Session jobs: logging in, picking the unit, the notices the server sends, screens a web page asks for. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends ProgramJobs {
    @Test
    public void secondLoginAfterMalformedAccountIsHeard() {
        // "teacher" has no domain, so it is refused with the input-error toast after a 1-second
        // idle.
        MainActivity activity = mController.get();
        logIn(activity, "teacher", "teacher123");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.input_account_error), ShadowToast.getTextOfLatestToast());

        // The second attempt has a well-formed name and a wrong password, so it must reach the
        // server and bring up the login_fail dialog, even though the first attempt was refused.
        logIn(activity, "teacher@standin.test", "wrong");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login_fail") != null);
    }

    @Test
    public void managerPicksTheUnitAndLaterChangesItInSettings() {
        MainActivity activity = mController.get();
        logIn(activity, "manager@standin.test", "manager123");
        // The manager supervises units: login asks which one, the list filled from the stand-in.
        waitFor(() -> activity.findTopStackZFragment() instanceof ChangeCommunityFragment
                && ((ListView) activity.findViewById(R.id.list)).getCount() > 0);
        ListView units = activity.findViewById(R.id.list);
        // Taps the first unit and saves; the chosen id is then stored as selectedCommunityid,
        // which reads 0 when nothing was stored.
        units.performItemClick(units.getChildAt(0), 0, units.getItemIdAtPosition(0));
        activity.getTextButton().performClick();
        waitFor(() -> homeTabs(activity) != null);
        assertEquals(1, SPUtility.getInt("selectedCommunityid", 0));

        homeTabs(activity).setCurrentTabByTag("setting");
        // The units to change to are those of the settings tab's answer about the user, so once it is in.
        waitFor(() -> settingRow(activity, R.string.setting_change_community) >= 0 && UserInfoList.communityidsJson != null);
        ListView settings = homeTabs(activity).getCurrentFragment().requireView().findViewById(R.id.list);
        int row = settingRow(activity, R.string.setting_change_community);
        // Taps the change-unit row by passing a freshly built view for that row index.
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, row);
        waitFor(() -> activity.findTopStackZFragment() instanceof ChangeCommunityFragment
                && ((ListView) activity.findTopStackZFragment().requireView().findViewById(R.id.list)).getCount() > 0);
        // The picker opened from settings carries the change-unit title in the title bar.
        assertEquals(activity.getString(R.string.setting_change_community), activity.getTitleBarTitle().getText().toString());
    }

    @Test
    public void savingBeforeTheUnitsAreListedKeepsThePicker() {
        // The stand-in holds its answer about the manager's units until save has been tapped.
        CountDownLatch tapped = new CountDownLatch(1);
        // The handler blocks the server's answer for up to 15 seconds until the latch is released,
        // then returns an empty list.
        mServer.getEndpoints().command("QUERYCOMMUNITY", req -> {
            tapped.await(15, TimeUnit.SECONDS);
            return Reply.ok(new JSONObject().put("communities", new JSONArray()));
        });
        MainActivity activity = mController.get();
        logIn(activity, "manager@standin.test", "manager123");
        waitFor(() -> activity.findTopStackZFragment() instanceof ChangeCommunityFragment);
        // Save is tapped while the list is still empty, and only then is the answer released.
        activity.getTextButton().performClick();
        tapped.countDown();

        // The picker must still be on top, since no unit was chosen.
        assertTrue(activity.findTopStackZFragment() instanceof ChangeCommunityFragment);
    }

    @Test
    public void unitWithExpiredLicenceGetsTheAuthNotice() {
        // The server refuses the unit's work because its licence expired (the settings tab's query).
        mServer.getEndpoints().command("QUERYNOTIFICATIONSETTING", req -> Reply.rc(Network.RC_COMMUNITY_AUTH_EXPIRED, null));
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        waitFor(() -> homeTabs(activity) != null);
        homeTabs(activity).setCurrentTabByTag("setting");
        // Opening settings makes the refused query; the app then shows the dialog tagged
        // showCommunityAuthDialog and the helper reports the licence as expired.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showCommunityAuthDialog") != null);
        assertTrue(CommunityAuthHelper.getInstance().isAuthExpired());
    }

    @Test
    public void trialAccountGetsTheTrialNotice() {
        // The server does not do the settings tab's query for a trial account.
        mServer.getEndpoints().command("QUERYNOTIFICATIONSETTING", req -> Reply.rc(Network.RC_TRIAL_NOT_SUPPORT, null));
        MainActivity activity = mController.get();
        // Starts a trial from the login screen; after a 1-second idle the welcome dialog's
        // btn_score button confirms it.
        activity.getLoginFragment().requireView().findViewById(R.id.trial).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_trial_alert");
        welcome.getDialog().findViewById(R.id.btn_score).performClick();
        waitFor(() -> homeTabs(activity) != null);
        homeTabs(activity).setCurrentTabByTag("setting");
        // The settings query refused for trial accounts brings up the trial_apply_tips dialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("trial_apply_tips") != null);
    }

    @Test
    public void licenceErrorAnswerIsNotTakenAsTheLicence() throws Exception {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        // With the server's default data, the licence the app loads counts as expired.
        waitFor(() -> CommunityAuthHelper.getInstance().getAuthJSONObject() != null);
        assertTrue(CommunityAuthHelper.getInstance().isAuthExpired());
        // A new stand-in knows no session: the toolbox's licence request is answered 401 {"status":1}.
        mServer.stop();
        mServer = StandInServer.start();
        homeTabs(activity).setCurrentTabByTag("toolbox");
        // After the refusal the session is marked as not logged in, and the 1-second idle lets any
        // remaining handling run.
        waitFor(() -> !Network.getInstance().isLoginOK());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The 401 body must not be stored as the licence: the helper holds none afterwards.
        assertNull(CommunityAuthHelper.getInstance().getAuthJSONObject());
    }

    @Test
    public void newTopicOpensItsChatWithTheChatsOwnBar() {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        // The children are listed once the class's children have come.
        waitFor(() -> BabyData.getInstance().getAllBabies() != null && !BabyData.getInstance().getAllBabies().isEmpty());
        // A picker whose tap opens a new topic, as the one the messages tab's add button opens behind its licence
        // check (InterlocutionTab.onAddInterlocution) does.
        activity.getOnlineFragment().pushZFragment(SelectBabyFragment.newInstance(
                baby -> activity.findTopStackZFragment().pushZFragment(CreateTopic.newInstance(baby._babyid, true))));
        // Waits until the picker is on top and its rows have been drawn, since getChildAt only
        // reaches laid-out rows.
        waitFor(() -> activity.findTopStackZFragment() instanceof SelectBabyFragment
                && ((ListView) activity.findTopStackZFragment().requireView().findViewById(R.id.list)).getChildCount() > 0);
        ListView babies = activity.findTopStackZFragment().requireView().findViewById(R.id.list);
        // Taps each drawn row whose title equals that child's name.
        for (int i = 0; i < babies.getChildCount(); i++) {
            if ("Leo Wang".contentEquals(((TextView) babies.getChildAt(i).findViewById(R.id.zlist_title)).getText())) {
                babies.performItemClick(babies.getChildAt(i), i, i);
            }
        }
        waitFor(() -> activity.findTopStackZFragment() instanceof CreateTopic);
        ((EditText) activity.findViewById(R.id.topic_create_editor)).setText("Leo slept well");
        activity.getTextButton().performClick();
        // Sending the topic opens its chat; the title bar's right container must then be empty,
        // and the typed text must be the first stored topic's content.
        waitFor(() -> activity.findTopStackZFragment() instanceof ChatFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, activity.getBarRightContainer().getChildCount());
        assertEquals("Leo slept well", mServer.getStore().array("topics").optJSONObject(0).optString("content"));
    }

    @Test
    public void childTappedInTheMessagesTabsPickerAfterARecreationOpensTheNewTopic() {
        logIn("teacher@standin.test", "teacher123");
        waitFor(() -> BabyData.getInstance().getAllBabies() != null && !BabyData.getInstance().getAllBabies().isEmpty());
        InterlocutionTab tab = showTab("interlocution");
        // What the messages tab's add button opens behind its licence check (InterlocutionTab.onAddInterlocution).
        tab.pushZFragment(SelectBabyFragment.newInstance(tab.getOnlineFragment()));
        waitTop(SelectBabyFragment.class);
        // Destroys and rebuilds the activity with the picker restored; tapping a child in the
        // restored picker must still open CreateTopic.
        mController.recreate();
        tapRow(waitTop(SelectBabyFragment.class).requireView().findViewById(R.id.list), "Leo Wang");
        waitTop(CreateTopic.class);
    }

    @Test
    public void webPageOpensAChildsEventEditorAHybridAppAndANativeTool() throws Exception {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        waitFor(() -> homeTabs(activity) != null);
        Bundle args = new Bundle();
        args.putString("title", "Web app");
        args.putString("url", mServer.getAddress() + "/app/page.html");
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("args", args);
        // Builds WebViewActivity with a title and a page URL on the server; the WebView is the
        // frame's first child, and jsbridge is the interface exposed to the page.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.framelayout_fragment)).getChildAt(0);
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) Shadows.shadowOf(view).getJavascriptInterface("jsbridge");

        // Event JSON for LEO's baby id, sent through the bridge, must start BaseReflectActivity.
        bridge.openEventActivity("{\"eventid\":5,\"type\":13,\"baby\":{\"babyid\":102}}", true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent editor = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(BaseReflectActivity.class.getName(), editor.getComponent().getClassName());

        // A hybrid app's relative uri is resolved under the server's "/app/", so
        // webapp/webappsleepcheck/index.html becomes
        // <address>/app/webapp/webappsleepcheck/index.html; fetching it checks that the page
        // exists.
        bridge.openWebViewApp("{\"appid\":\"webappsleepcheck\",\"name\":\"Sleep check\",\"type\":\"hybrid\","
                + "\"uri\":\"webapp/webappsleepcheck/index.html\"}", null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String app = Shadows.shadowOf(web).getNextStartedActivity().getBundleExtra("args").getString("url");
        assertEquals(mServer.getAddress() + "/app/webapp/webappsleepcheck/index.html", app);
        try (InputStream page = new URL(app).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Sleep check</title>"));
        }

        // A native app id opens MamiCallFragment on the web activity's own stack.
        bridge.openNativeApp("{\"appid\":\"pickupremind\"}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(web.findTopStackZFragment() instanceof MamiCallFragment);
    }
}
