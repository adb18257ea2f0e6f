/*
 * Drives ChatFragment against a StandInServer as user 1001 about baby 101. setUp logs in and
 * creates a topic through the ADDINTERLOCUTION request. One test sends a reply and reads it back
 * in a freshly opened screen. The other sets the reply permission to 0, reloads the permission
 * cache, and checks that the input is hidden and that nothing reaches the store. tearDown clears
 * the session caches so that no state carries into the next test.
 */
package com.velvivex.itofoolibrary.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.StandInServer;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.StandInLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The topic screen against the stand-in, as the teacher Amy (1001) about Mia (101). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class ChatFragmentTest
{
	private static final int MIA = 101;

	private StandInServer server;
	private int topicId;

	@Before
	public void setUp() throws Exception
	{
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("teacher@standin.test", "teacher123");
		final JSONObject[] topic = {null};
		JSONObject params = new JSONObject().put("babyid", MIA).put("content", "Did Mia nap today?");
		// The callback takes the new topic from the result's "message". setUp waits until it has
		// arrived before reading its id.
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDINTERLOCUTION.getCommand(), "interlocution/service", params,
				(requestId, command, result, rc) -> topic[0] = result.optJSONObject("message"));
		StandInLogin.idleUntil(() -> topic[0] != null);
		topicId = topic[0].optInt("id");
	}

	@After
	public void tearDown()
	{
		// the app's logout resets the session's caches the same way
		KeeperList.getInstance().onLogout();
		// Interlocution keeps topics cached per session, so it is reset as well as KeeperList.
		Interlocution.getInstance().onLogout();
		Network.getInstance().logout();
		server.stop();
	}

	/**
	 * startReflectActivity only records the intent under Robolectric. The intent is taken back
	 * from the application and a BaseReflectActivity is built from it, which creates the
	 * ChatFragment under the tag "topic".
	 */
	private ChatFragment openTopic()
	{
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = ChatFragment.class;
		data.tag = "topic";
		data.args = ChatFragment.newInstance(MIA, topicId, false).getArguments();
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
		return (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("topic");
	}

	private static String textOf(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the replies the server's store holds, read under its lock.
	 */
	private int storedReplies()
	{
		synchronized (server.getStore())
		{
			return server.getStore().array("topicreplies").length();
		}
	}

	@Test
	public void replyIsKeptAndReadBackInTheTopic() throws Exception
	{
		ChatFragment screen = openTopic();
		View view = screen.requireView();
		// Waits until the topic text has loaded before typing, because the screen fills in after a
		// network round trip.
		StandInLogin.idleUntil(() -> textOf(view, R.id.topic_chat_content).equals("Did Mia nap today?"));

		((EditText) view.findViewById(R.id.chat_input_editor)).setText("She slept an hour after lunch.");
		view.findViewById(R.id.chat_input_send).performClick();
		StandInLogin.idleUntil(() -> storedReplies() == 1);
		// A successful send clears the editor.
		assertEquals("", ((EditText) view.findViewById(R.id.chat_input_editor)).getText().toString());

		// A second, freshly opened screen proves the reply came from the server, not from the
		// first screen's memory. Row 0 is the topic and row 1 is the reply.
		ListView replies = openTopic().requireView().findViewById(R.id.topic_chat_list);
		StandInLogin.idleUntil(() -> replies.getAdapter().getCount() == 2);
		View row = replies.getAdapter().getView(1, null, replies);
		assertEquals("She slept an hour after lunch.", textOf(row, R.id.topic_reply_content));
		// The author shown is the name the store holds for user 1001.
		assertEquals("Amy Teacher", textOf(row, R.id.topic_reply_author));
	}

	@Test
	public void staffWithoutReplyPermissionCannotReply() throws Exception
	{
		// The reply permission is set to 0 and then loaded into KeeperList. The screen reads the
		// cache, so it must be loaded before the screen opens.
		Store.put(server.getStore().findUser(1001), "permission", new JSONObject().put("interlocutionreply", 0));
		final boolean[] loaded = {false};
		KeeperList.getInstance().queryPermission(1001, (requestId, command, result, rc) -> loaded[0] = true);
		StandInLogin.idleUntil(() -> loaded[0]);

		ChatFragment screen = openTopic();
		View view = screen.requireView();
		StandInLogin.idleUntil(() -> textOf(view, R.id.topic_chat_content).equals("Did Mia nap today?"));
		assertEquals(View.GONE, view.findViewById(R.id.chat_input_box).getVisibility());

		// sendMessage refuses and returns false.
		assertFalse(screen.sendMessage("I will ask her teacher."));
		// Idling, pausing and idling again gives any request that was started time to reach the
		// server before the store is counted.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, storedReplies());
	}
}
