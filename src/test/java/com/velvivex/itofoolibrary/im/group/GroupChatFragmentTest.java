/*
 * Sends a chat message from GroupChatFragment to a local StandInServer and checks both the stored
 * message and the list row. Before each test the server starts, Network is initialised and a
 * teacher account logs in; afterwards GroupList is cleared, the session is logged out and the
 * server is stopped, in that order. The test seeds a group into the server's store and opens the
 * fragment inside BaseReflectActivity through its reflect intent. It then types and sends, and
 * waits first for the store and then for the row to leave its sending state.
 */
package com.velvivex.itofoolibrary.im.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.StandInLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A group chat against the stand-in's IM gateway, as the teacher Amy (1001). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class GroupChatFragmentTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("teacher@standin.test", "teacher123");
	}

	@After
	public void tearDown() {
		GroupList.sInstance.onLogout();
		Network.getInstance().logout();
		server.stop();
	}

	@Test
	public void sentMessageReachesTheGatewayAndShowsInTheList() throws Exception {
		// The server store is a shared JSON object that the server's own threads also use, so
		// reads and writes lock on it.
		synchronized (server.getStore()) {
			server.getStore().array("imgroups").put(new JSONObject().put("groupid", "g1")
					.put("tag", "community.personal.group.chat").put("communityid", 1).put("verified", 0));
		}
		// BaseReflectActivity builds the fragment named by clz, with args and tag, from an intent,
		// so the intent is captured from the application shadow and the activity is built from it.
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = GroupChatFragment.class;
		data.tag = "chat";
		data.args = BaseChatFragment.createArgument("g1");
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
		View view = activity.findTopStackZFragment().requireView();

		((EditText) view.findViewById(R.id.chat_input_editor)).setText("Mia napped at noon");
		view.findViewById(R.id.chat_input_send).performClick();
		JSONArray stored = server.getStore().array("immessages");
		// Sending is asynchronous, so idleUntil keeps running the looper until the message lands
		// in the store.
		StandInLogin.idleUntil(() -> stored.length() == 1);
		JSONObject sent;
		synchronized (server.getStore()) {
			sent = stored.getJSONObject(0);
		}
		assertEquals("g1", sent.getString("groupid"));
		assertEquals("Mia napped at noon", sent.getJSONObject("body").getString("content"));

		ListView list = view.findViewById(R.id.group_chat_list_chat);
		String sending = activity.getString(R.string.chat_sending_chat);
		// The row's detail text ends with the sending string while the message is pending, so this
		// waits until the row no longer shows it as sending.
		StandInLogin.idleUntil(() -> !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_chat_item_detail_chat))
				.getText().toString().endsWith(sending));
		// Still one row: the confirmed message does not add a second entry next to the pending
		// one.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mia napped at noon", ((TextView) row.findViewById(R.id.group_chat_item_content_chat)).getText().toString());
	}
}
