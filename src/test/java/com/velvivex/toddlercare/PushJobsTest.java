package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.standin.StandInServer;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A push opened from its notification, of each type, while the tab it needs was never shown. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private StandInServer mServer;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        MainActivityTest.startProviders();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtility.getLoginPermissions());
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainActivityTest.logIn(mController.get(), "teacher@standin.test", "teacher123");
        MainActivityTest.waitFor(() -> home() != null && home().getCurrentFragment() != null);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
    }

    private TabsFragment home() {
        OnlineFragment online = mController.get().getOnlineFragment();
        return online == null ? null : online.getHomeTabs();
    }

    /** Opens the push as its notification does and waits for the screen of that class on top. */
    private ZFragment openPush(String push, Class<?> screen) {
        mController.newIntent(new Intent(mController.get(), MainActivity.class).putExtra("push_msg", push));
        MainActivityTest.waitFor(() -> screen.isInstance(mController.get().findTopStackZFragment()));
        return mController.get().findTopStackZFragment();
    }

    @Test
    public void pickupReminderOpensThePickupCallsFromTheToolbox() {
        openPush("{\"type\":0,\"babyid\":101,\"evet\":39,\"evetid\":7}", MamiCallFragment.class);
        assertEquals("toolbox", home().getCurrentTabTag());
    }

    @Test
    public void topicPushOpensTheTopicFromMessages() {
        JSONObject topic = new JSONObject();
        Store.put(topic, "id", 4242);
        Store.put(topic, "babyid", 101);
        Store.put(topic, "userid", 201);
        Store.put(topic, "content", "Is Mia's coat at school?");
        Store.put(topic, "contenttype", 0);
        Store.put(topic, "readers", new org.json.JSONArray());
        synchronized (mServer.getStore()) {
            mServer.getStore().array("topics").put(topic);
        }
        ZFragment chat = openPush("{\"type\":1,\"babyid\":101,\"id\":4242,\"replyto\":0}", ChatFragment.class);
        assertEquals("interlocution", home().getCurrentTabTag());
        assertEquals(4242, chat.getArguments().getInt("interlocutionId"));
    }

    @Test
    public void noticePushOpensTheNoticesFromSettings() {
        openPush("{\"type\":2,\"id\":5,\"subject\":\"Closed on Friday\"}", SysNotificationListFragment.class);
        assertEquals("setting", home().getCurrentTabTag());
    }

    @Test
    public void groupPushOpensTheGroupChatFromMessages() {
        ZFragment chat = openPush("{\"type\":3,\"groupid\":\"g-77\",\"grouptag\":\"community.personal.group.chat\"}",
                GroupChatFragment.class);
        assertEquals("interlocution", home().getCurrentTabTag());
        assertEquals("g-77", chat.getArguments().getString("arg_key_group_id"));
    }
}
