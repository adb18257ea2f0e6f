/*
 * Robolectric tests that open the temperature editor through BaseReflectActivity, as the app
 * launches it, and check saving and read-only display. open starts a reflect activity from a
 * throwaway Activity, takes the intent Robolectric recorded and builds BaseReflectActivity from
 * it. It then returns the fragment on top of that activity's stack. setUp routes
 * ToddlerCareService to ToddlerCareServiceImpl, initializes Network and logs in a teacher;
 * tearDown logs BabyEvent and Network out and stops the server.
 */
package com.velvivex.itofoolibrary.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.NumberPicker;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.ToddlerCareServiceImpl;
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

import java.util.GregorianCalendar;

/** A child event editor: save through BabyEvent and open again; read-only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class EventEditorTest {
	private static final int BABY = 101;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		AppRouter.get().setRouterMap(ToddlerCareService.class, new ToddlerCareServiceImpl());
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("teacher@standin.test", "teacher123");
	}

	@After
	public void tearDown() {
		BabyEvent.sInstance.onLogout();
		Network.getInstance().logout();
		server.stop();
	}

	private static TemperatureFragment open(Bundle args) {
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = TemperatureFragment.class;
		data.tag = "editor";
		data.args = args;
		// Under Robolectric the start is only recorded as an intent, which the next lines use to
		// build the real activity.
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
		return (TemperatureFragment) activity.findTopStackZFragment();
	}

	private static Bundle newEvent() {
		// Null extras and no existing event make the editor start a new event, so the type is set
		// explicitly.
		Bundle args = EventBaseFragment.createArguments(BABY, null, null);
		args.putInt(EventBaseFragment.ARG_KEY_EVENT_TYPE, ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
		return args;
	}

	@Test
	public void savedTemperatureIsSentAndShownWhenOpenedAgain() throws Exception {
		TemperatureFragment editor = open(newEvent());
		((NumberPicker) editor.getView().findViewById(R.id.temperature_integral_events)).setValue(3);
		((NumberPicker) editor.getView().findViewById(R.id.temperature_fraction_events)).setValue(8);
		// The list is created before saving so the saved event lands in it and can be polled.
		EventList list = BabyEvent.sInstance.createEventList(BABY);
		editor.onClickSave();
		final EventInformation[] saved = {null};
		long end = System.currentTimeMillis() + 10000;
		while (saved[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (EventInformation e : list.getEventsByType(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent())) {
				// Only an event with a positive id, which the server assigns, ends the wait.
				if (e._eventId > 0) {
					saved[0] = e;
				}
			}
			Thread.sleep(5);
		}
		// Destroyed before the asserts so a failing assert does not leave the list behind.
		BabyEvent.sInstance.destroyEventList(BABY);
		assertNotNull("not saved", saved[0]);
		assertEquals(37.8d, saved[0]._event.getDouble("temp"), 1e-9);

		// Reopened on the saved event; the pickers must read back the same 3 and 8.
		TemperatureFragment again = open(EventBaseFragment.createArguments(BABY, null, saved[0]));
		assertEquals(3, ((NumberPicker) again.getView().findViewById(R.id.temperature_integral_events)).getValue());
		assertEquals(8, ((NumberPicker) again.getView().findViewById(R.id.temperature_fraction_events)).getValue());
	}

	@Test
	public void anotherTeachersOldEventOpensReadOnly() throws Exception {
		EventInformation info = new EventInformation();
		info._eventId = 77;
		info._type = ItofooProtocol.BabyEvent.TEMPERATURE.getEvent();
		// User 1005 is not the logged-in teacher, and the creation time lies years back.
		info._userId = 1005;
		info._time = new GregorianCalendar();
		info._createTime = new GregorianCalendar(2020, 0, 1);
		info._event = new JSONObject().put("temp", 36.5);
		TemperatureFragment editor = open(EventBaseFragment.createArguments(BABY, null, info));
		// Both the action bar's save button and the picker are disabled for this event.
		assertFalse(editor.getActionBarBaseActivity().getTextButton().isEnabled());
		assertFalse(((NumberPicker) editor.getView().findViewById(R.id.temperature_integral_events)).isEnabled());
	}
}
