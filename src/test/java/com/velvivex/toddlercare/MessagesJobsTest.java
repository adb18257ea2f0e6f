/*
 * Exercises the messages tab against the server's store. Tests seed topics, groups and messages
 * straight into the store, drive the screens by tapping rows, and then read back through kept()
 * what the server stored from the app. Every direct store access is synchronized on the store,
 * because the server answers on its own threads. openTab and openStaffRoom log in and wait for the
 * data the tab needs before navigating. guardianTopic builds a topic in the same fields the server
 * keeps for its own topics.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.interlocution.verified.VerifiedChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.interlocution.CommunityFragment;
import com.velvivex.toddlercare.interlocution.DepartmentFragment;
import com.velvivex.toddlercare.interlocution.ListFragment;
import com.velvivex.toddlercare.interlocution.UnreadCommunityPersonalGroupFragment;
import com.velvivex.toddlercare.interlocution.VerifiedListFragment;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatFragment;
import com.velvivex.toddlercare.interlocution.verifiedlist.VerifiedVerifiedListFragment;

import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The messages tab: topics (unread, all, a class's, a child's), new topics and replies, personal groups, review. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest extends ProgramJobs {
    /**
     * Baby ids used both to seed the store and to wait until the app has loaded that child.
     */
    private static final int MIA = 101;
    private static final int AVA = 103;

    @Test
    public void unreadAndAllTopicsListAGuardiansTopicAndReadingItMarksItRead() {
        int topic = guardianTopic(MIA, "Mia has a cough today");
        ListView tab = openTab("teacher@standin.test", "teacher123");
        // The unread row's text must show the seeded topic's count before the row is tapped.
        MainActivityTest.waitFor(() -> textOf(shownRow(tab, string(R.string.interlocution_unread))).contains("1"));

        tapRow(tab, string(R.string.interlocution_unread));
        ListView unread = topics(waitTop(ListFragment.class));
        tapRow(unread, "Mia has a cough today");
        waitTop(ChatFragment.class);
        // Opening the chat must add user 1001 to the topic's readers array in the store, which
        // readBy checks.
        MainActivityTest.waitFor(() -> readBy(topic, 1001));

        backToTabs();
        // setRefreshing starts the list's refresh as a pull would, so the unread count is fetched
        // anew and must drop to 0.
        tabPull().setRefreshing();  // the user pulls the list down
        MainActivityTest.waitFor(() -> textOf(shownRow(tabPull().getRefreshableView(), string(R.string.interlocution_unread))).contains("0"));
        tapRow(tabPull().getRefreshableView(), string(R.string.interlocution_all));
        ListView all = topics(waitTop(ListFragment.class));
        // Reading a topic takes it out of unread but leaves it in all.
        MainActivityTest.waitFor(() -> rowsText(all).contains("Mia has a cough today"));
    }

    @Test
    public void aClassAndAChildListOnlyTheirOwnTopics() {
        guardianTopic(MIA, "Mia's jacket is in her bag");
        guardianTopic(AVA, "Ava will be picked up early");
        ListView tab = openTab("head@standin.test", "head123");

        // As head the tab lists classes. A class page lists only that class's children, so the
        // other class's child must be absent.
        tapRow(tab, "Panda Class");
        ListView children = ((PullToRefreshListView) waitTop(DepartmentFragment.class).requireView()
                .findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        assertFalse(rowsText(children).contains("Mia Chen"));
        tapRow(children, "Ava Lin");
        ListView ava = topics(waitTop(ListFragment.class));
        MainActivityTest.waitFor(() -> rowsText(ava).contains("Ava will be picked up early"));
        // Checked after the wait: once the Ava topic shows, the Mia topic must not be among the
        // same rows.
        assertFalse(rowsText(ava).contains("Mia's jacket"));
    }

    @Test
    public void anEmptyTopicIsNotSentANewOneIsAndItsReplyIsKept() {
        ListView tab = openTab("teacher@standin.test", "teacher123");
        tapRow(tab, "Mia Chen");
        ListFragment mia = waitTop(ListFragment.class);
        // "+" stands behind the licence check; its allowed branch opens the new topic for the list's child.
        mia.pushZFragment(CreateTopic.newInstance(MIA, true));
        View create = waitTop(CreateTopic.class).requireView();

        // Sending with an empty editor must reach nothing, so the store's topics stay empty.
        activity().getTextButton().performClick();
        assertTrue(kept("topics").isEmpty());
        ((EditText) create.findViewById(R.id.topic_create_editor)).setText("Please bring spare socks");
        activity().getTextButton().performClick();
        View chat = waitTop(ChatFragment.class).requireView();
        // Checked without a wait: once the chat screen is on top, the topic has already been kept.
        assertEquals("Please bring spare socks", kept("topics").get(0).optString("content"));
        MainActivityTest.waitFor(() -> "Please bring spare socks".equals(((TextView) chat.findViewById(R.id.topic_chat_content)).getText().toString()));

        ((EditText) chat.findViewById(R.id.chat_input_editor)).setText("Thank you!");
        chat.findViewById(R.id.chat_input_send).performClick();
        MainActivityTest.waitFor(() -> kept("topicreplies").size() == 1);
        // The reply points at the new topic through replyto, which must equal the kept topic's id.
        assertEquals(kept("topics").get(0).optInt("id"), kept("topicreplies").get(0).optInt("replyto"));
        assertEquals("Thank you!", kept("topicreplies").get(0).optString("content"));
    }

    @Test
    public void aChildsPersonalGroupIsMadeAndKeepsAMessage() {
        ListView tab = openTab("teacher@standin.test", "teacher123");
        tapRow(tab, "Mia Chen");
        // The row title is built from the same format string the screen uses, filled with the
        // child's name.
        tapRow(topics(waitTop(ListFragment.class)), activity().getString(R.string.interlocution_chat_talk_toddler, "Mia Chen"));
        View chat = waitTop(GroupChatFragment.class).requireView();
        List<JSONObject> groups = kept("imgroups");
        // The newest kept group is taken as the one just made; its extra.basicinfo.id must be the
        // child's id.
        JSONObject group = groups.get(groups.size() - 1);
        assertEquals(MIA, group.optJSONObject("extra").optJSONObject("basicinfo").optInt("id"));

        ((EditText) chat.findViewById(R.id.chat_input_editor)).setText("Mia ate all her lunch");
        chat.findViewById(R.id.chat_input_send).performClick();
        MainActivityTest.waitFor(() -> kept("immessages").size() == 1);
        // The message is kept against the made group's groupid, with its text under body.content.
        assertEquals(group.optString("groupid"), kept("immessages").get(0).optString("groupid"));
        assertEquals("Mia ate all her lunch", kept("immessages").get(0).optJSONObject("body").optString("content"));
    }

    @Test
    public void aUnitHeadApprovesAPendingTopic() {
        int topic = guardianTopic(AVA, "Can Ava skip her nap?");
        // Setting verified to 1 on the seeded topic makes it wait for review. Index 0 relies on it
        // being the store's only topic.
        synchronized (mServer.getStore()) {
            Store.put(mServer.getStore().array("topics").optJSONObject(0), "verified", 1);
        }
        openTab("head@standin.test", "head123");
        activity().findViewById(R.id.pendingcheck).performClick();
        // The pending-check button in the bar opens the review list; its audit subject row then
        // lists topics awaiting approval.
        tapRow(waitTop(VerifiedListFragment.class).requireView().findViewById(R.id.list), string(R.string.interlocution_audit_subject_item));
        tapRow(topics(waitTop(VerifiedVerifiedListFragment.class)), "Can Ava skip her nap?");
        View chat = waitTop(VerifiedChatFragment.class).requireView();
        MainActivityTest.waitFor(() -> "Can Ava skip her nap?".equals(((TextView) chat.findViewById(R.id.topic_chat_content)).getText().toString()));

        View header = chat.findViewById(R.id.topic_chat_content);
        // Climbs from the content text to the first ancestor with a click listener, the header
        // that offers approval. The loop has no bound, so such an ancestor must exist.
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        press("topic_approve", AlertDialog.BUTTON_POSITIVE);
        // Approval shows in the store as verified 0 on the same topic, whose id is checked next.
        MainActivityTest.waitFor(() -> kept("topics").get(0).optInt("verified") == 0);
        assertEquals(topic, kept("topics").get(0).optInt("id"));
    }

    @Test
    public void aReviewedGroupsMessagesWaitAndTheUnitHeadApprovesOneEdited() throws Exception {
        synchronized (mServer.getStore()) {
            // Gives user 1001 the interlocutionreplyaudit permission, so the messages sent below
            // are kept in imverify rather than immessages.
            Store.put(mServer.getStore().findUser(1001), "permission", new JSONObject().put("interlocutionreplyaudit", 1));
        }
        openStaffRoom("teacher@standin.test", "teacher123");
        // Entering the reviewed group first shows the dlg_chat_audit_alert dialog; its positive
        // button leads on to the reviewed chat.
        press("dlg_chat_audit_alert", AlertDialog.BUTTON_POSITIVE);
        View chat = waitTop(VerifiedGChatFragment.class).requireView();
        for (String text : new String[] {"Trip on Friday", "Bring hats"}) {
            ((EditText) chat.findViewById(R.id.chat_input_editor)).setText(text);
            chat.findViewById(R.id.chat_input_send).performClick();
            shownRow(messages(chat), text);
        }
        // Deleting one of the two waiting messages leaves the other in imverify. Its id is saved
        // to check that the message later approved keeps it.
        review(chat, "Trip on Friday", R.id.tv_review_delete);
        MainActivityTest.waitFor(() -> kept("imverify").size() == 1);
        String id = kept("imverify").get(0).optString("id");

        backToTabs();
        showTab("setting");
        // Logging out through the settings list brings back the login screen, so the head can log
        // in within the same activity.
        tapRow(activity().findViewById(R.id.list), string(R.string.setting_logout));
        MainActivityTest.waitFor(() -> activity().getLoginFragment() != null);
        openStaffRoom("head@standin.test", "head123");
        // The head reaches the same group through the bar's audit_check button.
        activity().findViewById(R.id.audit_check).performClick();
        chat = waitTop(VerifiedGChatFragment.class).requireView();
        // Choosing edit puts the waiting message's text into the chat editor, which must be shown.
        review(chat, "Bring hats", R.id.tv_review_edit);
        EditText editor = chat.findViewById(R.id.chat_input_editor);
        assertTrue(editor.isShown());
        assertEquals("Bring hats", editor.getText().toString());
        editor.setText("Bring sun hats");
        chat.findViewById(R.id.chat_input_send).performClick();
        // Sending the edit approves it: the entry leaves imverify, and one message with the edited
        // text and the same id lands in immessages.
        MainActivityTest.waitFor(() -> kept("imverify").isEmpty() && kept("immessages").size() == 1);
        assertEquals(id, kept("immessages").get(0).optString("id"));
        assertEquals("Bring sun hats", kept("immessages").get(0).optJSONObject("body").optString("content"));
    }

    @Test
    public void unreadPersonalChatsAreListed() throws Exception {
        synchronized (mServer.getStore()) {
            // A personal group for AVA with one undeleted message from user 203, whose msgtime is
            // the current time in seconds, with a fractional part.
            mServer.getStore().array("imgroups").put(new JSONObject().put("groupid", "g1").put("name", "Ava Lin")
                    .put("tag", "community.personal.group.chat").put("communityid", 1).put("verified", 0)
                    .put("extra", new JSONObject().put("basicinfo", new JSONObject().put("id", AVA).put("isopen", 1).put("name", "Ava Lin"))));
            mServer.getStore().array("immessages").put(new JSONObject().put("groupid", "g1").put("id", "m1").put("from", 203)
                    .put("msgtime", System.currentTimeMillis() / 1000.0).put("deleted", 0)
                    .put("body", new JSONObject().put("content", "Ava has a new allergy note")));
        }
        ListView tab = openTab("head@standin.test", "head123");
        tapRow(tab, string(R.string.interlocution_personal_group_unread));
        ListView unread = waitTop(UnreadCommunityPersonalGroupFragment.class).requireView().findViewById(R.id.list);
        MainActivityTest.waitFor(() -> rowsText(unread).contains("Ava Lin"));
    }

    /** Logs in, shows the messages tab and answers its list. */
    private ListView openTab(String account, String password) {
        logIn(account, password);
        // As a user comes once the children tab lists the children: the tab lists the classes as its counts come in.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getBabyById(MIA) != null);
        showTab("interlocution");
        // Returns the inner ListView of the tab's pull-to-refresh list, which the tests tap rows
        // of.
        return tabPull().getRefreshableView();
    }

    /** Logs in and opens the reviewed group from the messages tab's group chats. */
    private void openStaffRoom(String account, String password) {
        ListView tab = openTab(account, password);
        // The group tells a keeper whose replies are reviewed so once the staff list with the keeper's rights is in.
        MainActivityTest.waitFor(() -> KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId()) != null);
        // Opens the group chats row, then the named staff group in the community list, and waits
        // for its group chat to be on top.
        tapRow(tab, string(R.string.interlocution_chat));
        tapRow(((PullToRefreshListView) waitTop(CommunityFragment.class).requireView().findViewById(R.id.pullToRefreshListView))
                .getRefreshableView(), "Sunflower staff room");
        waitTop(GroupChatFragment.class);
    }

    private static ListView messages(View chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.message_box)).getRefreshableView();
    }

    /** Picks an action (approve, edit, delete) of the review menu of the waiting message with this text. */
    private static void review(View chat, String text, int action) {
        // The row's tagLayer opens the review menu as a popup window. The action is found in the
        // content view of the latest popup.
        shownRow(messages(chat), text).findViewById(R.id.tagLayer).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        // Idles so the chosen action's work runs before the caller checks the store.
        ShadowLooper.idleMainLooper();
    }

    private PullToRefreshListView tabPull() {
        // Read afresh from the current tab's view on every call rather than held.
        return tabs().getCurrentFragment().requireView().findViewById(R.id.pullToRefreshListView);
    }

    private static ListView topics(TopicListFragment list) {
        return list.requireView().findViewById(R.id.topic_list);
    }

    private String string(int id) {
        return activity().getString(id);
    }

    /** A topic a guardian of the child started, kept by the stand-in as its own are; answers its id. */
    private int guardianTopic(int babyId, String content) {
        // One timestamp object in BabyEvent's form serves as both createtime and modifytime.
        JSONObject time = BabyEvent.createJSONObject(new GregorianCalendar());
        synchronized (mServer.getStore()) {
            // The child must have a guardian in the store, found by babyid given as a string; that
            // guardian's id and name fill the topic.
            JSONObject guardian = mServer.getStore().findBy("guardians", "babyid", String.valueOf(babyId));
            JSONObject topic = new JSONObject();
            // nextId gives the topic an id from the store's own sequence; that id is what the
            // method returns.
            Store.put(topic, "id", mServer.getStore().nextId());
            Store.put(topic, "babyid", babyId);
            Store.put(topic, "userid", guardian.optInt("guardianid"));
            Store.put(topic, "identity", 1);
            Store.put(topic, "nickname", guardian.optString("name"));
            Store.put(topic, "content", content);
            Store.put(topic, "contenttype", 0);
            Store.put(topic, "createtime", time);
            Store.put(topic, "modifytime", time);
            Store.put(topic, "verified", 0);
            // readers holds only the guardian's id, so the topic is unread for any staff user
            // until they open it.
            Store.put(topic, "readers", new JSONArray().put(guardian.optInt("guardianid")));
            mServer.getStore().array("topics").put(topic);
            return topic.optInt("id");
        }
    }

    /**
     * Tells whether the kept topic with this id lists the user among its readers. The id check
     * sits in the inner loop's condition, so other topics' readers, even a missing array, are
     * never read.
     */
    private boolean readBy(int topicId, int userId) {
        for (JSONObject topic : kept("topics")) {
            JSONArray readers = topic.optJSONArray("readers");
            for (int i = 0; topic.optInt("id") == topicId && i < readers.length(); i++) {
                if (readers.optInt(i) == userId) {
                    return true;
                }
            }
        }
        return false;
    }
}
