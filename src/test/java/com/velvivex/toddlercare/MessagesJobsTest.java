package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.interlocution.DepartmentFragment;
import com.velvivex.toddlercare.interlocution.ListFragment;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages tab: topics (unread, all, a class's, a child's), new topics and replies, personal groups, review. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest extends ProgramJobs {
    private static final int MIA = 101;
    private static final int AVA = 103;

    @Test
    public void unreadAndAllTopicsListAGuardiansTopicAndReadingItMarksItRead() {
        int topic = guardianTopic(MIA, "Mia has a cough today");
        ListView tab = openTab("teacher@standin.test", "teacher123");
        MainActivityTest.waitFor(() -> textOf(shownRow(tab, string(R.string.interlocution_unread))).contains("1"));

        tapRow(tab, string(R.string.interlocution_unread));
        ListView unread = topics(waitTop(ListFragment.class));
        tapRow(unread, "Mia has a cough today");
        waitTop(ChatFragment.class);
        MainActivityTest.waitFor(() -> readBy(topic, 1001));

        backToTabs();
        tabPull().setRefreshing();  // the user pulls the list down
        MainActivityTest.waitFor(() -> textOf(shownRow(tabPull().getRefreshableView(), string(R.string.interlocution_unread))).contains("0"));
        tapRow(tabPull().getRefreshableView(), string(R.string.interlocution_all));
        ListView all = topics(waitTop(ListFragment.class));
        MainActivityTest.waitFor(() -> rowsText(all).contains("Mia has a cough today"));
    }

    @Test
    public void aClassAndAChildListOnlyTheirOwnTopics() {
        guardianTopic(MIA, "Mia's jacket is in her bag");
        guardianTopic(AVA, "Ava will be picked up early");
        ListView tab = openTab("head@standin.test", "head123");

        tapRow(tab, "Panda Class");
        ListView children = ((PullToRefreshListView) waitTop(DepartmentFragment.class).requireView()
                .findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        tapRow(children, "Ava Lin");
        ListView ava = topics(waitTop(ListFragment.class));
        MainActivityTest.waitFor(() -> rowsText(ava).contains("Ava will be picked up early"));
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

        activity().getTextButton().performClick();
        assertTrue(kept("topics").isEmpty());
        ((EditText) create.findViewById(R.id.topic_create_editor)).setText("Please bring spare socks");
        activity().getTextButton().performClick();
        View chat = waitTop(ChatFragment.class).requireView();
        assertEquals("Please bring spare socks", kept("topics").get(0).optString("content"));

        ((EditText) chat.findViewById(R.id.chat_input_editor)).setText("Thank you!");
        chat.findViewById(R.id.chat_input_send).performClick();
        MainActivityTest.waitFor(() -> kept("topicreplies").size() == 1);
        assertEquals(kept("topics").get(0).optInt("id"), kept("topicreplies").get(0).optInt("replyto"));
        assertEquals("Thank you!", kept("topicreplies").get(0).optString("content"));
    }

    /** Logs in, shows the messages tab and answers its list. */
    private ListView openTab(String account, String password) {
        logIn(account, password);
        showTab("interlocution");
        return tabPull().getRefreshableView();
    }

    private PullToRefreshListView tabPull() {
        return tabs().getCurrentFragment().requireView().findViewById(R.id.pullToRefreshListView);
    }

    private static ListView topics(ListFragment list) {
        return list.requireView().findViewById(R.id.topic_list);
    }

    private String string(int id) {
        return activity().getString(id);
    }

    /** A topic a guardian of the child started, kept by the stand-in as its own are; answers its id. */
    private int guardianTopic(int babyId, String content) {
        Calendar now = Calendar.getInstance();
        JSONObject time = new JSONObject();
        Store.put(time, "year", now.get(Calendar.YEAR));
        Store.put(time, "month", now.get(Calendar.MONTH) + 1);
        Store.put(time, "day", now.get(Calendar.DAY_OF_MONTH));
        Store.put(time, "hour", now.get(Calendar.HOUR_OF_DAY));
        Store.put(time, "minute", now.get(Calendar.MINUTE));
        Store.put(time, "second", now.get(Calendar.SECOND));
        synchronized (mServer.getStore()) {
            JSONObject guardian = mServer.getStore().findBy("guardians", "babyid", String.valueOf(babyId));
            JSONObject topic = new JSONObject();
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
            Store.put(topic, "readers", new JSONArray().put(guardian.optInt("guardianid")));
            mServer.getStore().array("topics").put(topic);
            return topic.optInt("id");
        }
    }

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
