/*
 * Opens each kind of push the way its notification does: MainActivity is handed a new intent with
 * a push_msg JSON extra, right after login, while only the children tab has been shown. Each test
 * waits for the screen that push type leads to. It then checks that the home tabs moved to the tab
 * that screen belongs under.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A push opened from its notification, of each type, while the tab it needs was never shown. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends ProgramJobs {
    @Before
    public void setUp() {
        logIn("teacher@standin.test", "teacher123");
        // A push about a child opens once the app knows the child, as when the children tab lists it.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getBabyById(101) != null);
    }

    private TabsFragment home() {
        return tabs();
    }

    /** Opens the push as its notification does and waits for the screen of that class on top. */
    private ZFragment openPush(String push, Class<?> screen) {
        // The controller delivers the intent to the running activity through onNewIntent, so the
        // push is handled without starting a new activity.
        mController.newIntent(new Intent(activity(), MainActivity.class).putExtra("push_msg", push));
        // Waits for the fragment's class only, not its view; the callers read arguments, which
        // exist without a view.
        MainActivityTest.waitFor(() -> screen.isInstance(activity().findTopStackZFragment()));
        return activity().findTopStackZFragment();
    }

    @Test
    public void pickupReminderOpensThePickupCallsFromTheToolbox() {
        // Type 0 names child 101, whom setUp has waited for, so the push can be handled as soon as
        // it arrives.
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
        // The chat's argument carries the push's id, so the screen was opened for this very topic.
        assertEquals(4242, chat.getArguments().getInt("interlocutionId"));
    }

    @Test
    public void noticePushOpensTheNoticesFromSettings() {
        // Unlike types 0 and 1, this push carries no babyid.
        openPush("{\"type\":2,\"id\":5,\"subject\":\"Closed on Friday\"}", SysNotificationListFragment.class);
        assertEquals("setting", home().getCurrentTabTag());
    }

    @Test
    public void groupPushOpensTheGroupChatFromMessages() {
        // Group pushes carry a string group id and a group tag; the id is passed on into the
        // chat's arguments.
        ZFragment chat = openPush("{\"type\":3,\"groupid\":\"g-77\",\"grouptag\":\"community.personal.group.chat\"}",
                GroupChatFragment.class);
        assertEquals("interlocution", home().getCurrentTabTag());
        assertEquals("g-77", chat.getArguments().getString("arg_key_group_id"));
    }
}
