package com.velvivex.itofoolibrary.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import java.util.function.BooleanSupplier;

/** A group chat against the stand-in's IM gateway, as the teacher Amy (1001). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class GroupChatFragmentTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		final boolean[] done = {false};
		Network.getInstance().login("teacher@standin.test", "teacher123", new Network.OnLoginResult() {
			@Override public void onLoginGet(long taskNo, int status) { }
			@Override public void onLoginTask(long taskNo, long cmdNo) { }
			@Override public void onLoginResult(long cmdNo, JSONObject json, int error) { done[0] = true; }
		});
		await(() -> done[0]);
	}

	@After
	public void tearDown() {
		GroupList.sInstance.onLogout();
		Network.getInstance().logout();
		server.stop();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("no answer", condition.getAsBoolean());
	}

	@Test
	public void sentMessageReachesTheGatewayAndShowsInTheList() throws Exception {
		synchronized (server.getStore()) {
			server.getStore().array("imgroups").put(new JSONObject().put("groupid", "g1")
					.put("tag", "community.personal.group.chat").put("communityid", 1).put("verified", 0));
		}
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
		await(() -> stored.length() == 1);
		JSONObject sent;
		synchronized (server.getStore()) {
			sent = stored.getJSONObject(0);
		}
		assertEquals("g1", sent.getString("groupid"));
		assertEquals("Mia napped at noon", sent.getJSONObject("body").getString("content"));

		ListView list = view.findViewById(R.id.group_chat_list_chat);
		String sending = activity.getString(R.string.chat_sending_chat);
		await(() -> !((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_chat_item_detail_chat))
				.getText().toString().endsWith(sending));
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mia napped at noon", ((TextView) row.findViewById(R.id.group_chat_item_content_chat)).getText().toString());
	}
}
