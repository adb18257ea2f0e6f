/*
 * Robolectric tests that open the app's event editors, which are subclasses of the library's
 * EventBaseFragment, inside BaseReflectActivity, save through a local server and check the event
 * list or the stored JSON. setUp starts the server, registers the app's ToddlerCareService
 * implementation with AppRouter, initializes Network and logs in. tearDown clears BabyEvent, logs
 * out and stops the server, so no state carries over between tests. Saves finish asynchronously,
 * so most tests poll the main looper with a 10-second deadline and a 5 ms sleep between passes.
 */
package com.velvivex.toddlercare.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.MedicineEditV2ToddlerFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.ToddlerCareServiceImpl;
import com.velvivex.toddlercare.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;


/**
 * App editors through their library bases: a remark saved, shown again and edited; the checked
 * list of a clothes change; an unsent milk entry switched to precision; a tooth brushing with its
 * first tool; a medicine dose given in an editor that was recreated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class EventBasesTest {
	/**
	 * The child id used for every editor's arguments and every event list.
	 */
	private static final int BABY = 101;
	/**
	 * The protocol's event-type code for a remark.
	 */
	private static final int REMARK = ItofooProtocol.BabyEvent.REMARK.getEvent();
	private StandInServer server;
	/**
	 * The controller for the activity that holds the last opened editor, kept so a test can
	 * recreate that activity.
	 */
	private ActivityController<BaseReflectActivity> editorActivity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// Registers the app's implementation for ToddlerCareService lookups through AppRouter.
		AppRouter.get().setRouterMap(ToddlerCareService.class, new ToddlerCareServiceImpl());
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("teacher@standin.test", "teacher123");
	}

	@After
	public void tearDown() {
		// Clears the event cache, logs out and then stops the server, in that order.
		BabyEvent.sInstance.onLogout();
		Network.getInstance().logout();
		server.stop();
	}

	/**
	 * Builds ReflectData that names the editor class, tag "editor" and the args. Starting from a
	 * throwaway activity only records the Intent under Robolectric, so the test takes that Intent
	 * and builds and sets up BaseReflectActivity with it itself. The editor is then the top
	 * fragment on the stack and is cast to the class that was asked for.
	 */
	private <T extends EventBaseFragment> T open(Class<T> editorClass, Bundle args) {
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = editorClass;
		data.tag = "editor";
		data.args = args;
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		editorActivity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup();
		return editorClass.cast(editorActivity.get().findTopStackZFragment());
	}

	/** The child's remark with that text once the server has it, or null. */
	private static EventInformation awaitRemark(EventList list, String content) throws InterruptedException {
		// Each pass idles the main looper so that pending callbacks run. A match needs a positive
		// _eventId, meaning the server has assigned an id, and the same "content" text. After 10 s
		// with no match the method returns null.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (EventInformation e : list.getEventsByType(REMARK)) {
				if (e._eventId > 0 && e._event != null && content.equals(e._event.optString("content"))) {
					return e;
				}
			}
			Thread.sleep(5);
		}
		return null;
	}

	@Test
	public void remarkIsSavedShownAgainAndEdited() throws Exception {
		Bundle args = EventBaseFragment.createArguments(BABY, null, null);
		// createArguments has no event here, so the type must be set explicitly; AccidentFragment
		// then edits a remark.
		args.putInt(EventBaseFragment.ARG_KEY_EVENT_TYPE, REMARK);
		AccidentFragment editor = open(AccidentFragment.class, args);
		EditText text = editor.getView().findViewById(R.id.editText);
		// Save stays disabled until the text is non-empty.
		assertFalse(editor.getActionBarBaseActivity().getTextButton().isEnabled());
		text.setText("Slept well after lunch");
		assertTrue(editor.getActionBarBaseActivity().getTextButton().isEnabled());

		// The list is created before saving so that it receives the saved event.
		EventList list = BabyEvent.sInstance.createEventList(BABY);
		editor.onClickSave();
		EventInformation saved = awaitRemark(list, "Slept well after lunch");
		assertNotNull(saved);

		// Reopening with the saved event must show its text. Saving an edit must keep the same
		// _eventId, which shows the remark was updated and not added a second time.
		AccidentFragment again = open(AccidentFragment.class, EventBaseFragment.createArguments(BABY, null, saved));
		EditText shown = again.getView().findViewById(R.id.editText);
		assertEquals("Slept well after lunch", shown.getText().toString());
		shown.setText("Slept well after lunch, woke at 14:00");
		again.onClickSave();
		EventInformation edited = awaitRemark(list, "Slept well after lunch, woke at 14:00");
		// The list is destroyed before the asserts, so a failed assert does not leave it
		// registered.
		BabyEvent.sInstance.destroyEventList(BABY);
		assertNotNull(edited);
		assertEquals(saved._eventId, edited._eventId);
	}

	@Test
	public void savedReasonsThatAreNoOptionStayCheckedAndATapUnchecksOne() throws Exception {
		EventInformation info = new EventInformation();
		info._type = ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent();
		info._time = new GregorianCalendar();
		// "Wet" and "Muddy" are saved reasons, and "Paint" is the free-text "else" value.
		info._event = new JSONObject().put("type", info._type)
				.put("reason", new JSONArray().put("Wet").put("Muddy")).put("else", "Paint");
		ChangeDressesFragment editor = open(ChangeDressesFragment.class, EventBaseFragment.createArguments(BABY, null, info));

		ListView list = editor.getView().findViewById(R.id.listView);
		// The test expects three rows, with row 0 being "Wet" shown checked.
		assertEquals(3, list.getAdapter().getCount());
		CheckedTextView wet = (CheckedTextView) list.getAdapter().getView(0, null, list);
		assertEquals("Wet", wet.getText().toString());
		assertTrue(wet.isChecked());
		// Tapping row 0 removes "Wet", so the reasons become ["Muddy"] while "else" stays "Paint".
		list.performItemClick(wet, 0, 0);
		JSONObject saved = editor.getEventInformation()._event;
		assertEquals(new JSONArray().put("Muddy").toString(), saved.getJSONArray("reason").toString());
		assertEquals("Paint", saved.getString("else"));
	}

	@Test
	public void unsentMilkSwitchedToPrecisionIsSavedWithTheShownVolume() throws Exception {
		EventInformation info = new EventInformation();
		info._type = ItofooProtocol.BabyEvent.DRINKMILK.getEvent();
		info._time = new GregorianCalendar();
		// An event with no _eventId holding index 0 and vol 120. After precision is switched on,
		// the test expects vol 100, not 120, to be saved.
		info._event = new JSONObject().put("type", info._type).put("index", 0).put("vol", 120);
		MilkFragment editor = open(MilkFragment.class, EventBaseFragment.createArguments(BABY, null, info));
		((CheckBox) editor.getView().findViewById(R.id.cb_precision)).setChecked(true);

		EventList list = BabyEvent.sInstance.createEventList(BABY);
		editor.onClickSave();
		// A single idle is enough here; the loop keeps the last event of the type.
		shadowOf(Looper.getMainLooper()).idle();
		EventInformation saved = null;
		for (EventInformation e : list.getEventsByType(info._type)) {
			saved = e;
		}
		BabyEvent.sInstance.destroyEventList(BABY);
		assertNotNull(saved);
		assertEquals(100, saved._event.getInt("vol"));
	}

	@Test
	public void doseCheckedAfterTheEditorIsRecreatedIsSaved() throws Exception {
		int type = ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent();
		EventInformation info = new EventInformation();
		info._type = type;
		// The event gets a server id, and a matching record is put into the store's "events", so
		// the editor edits an event the server has. The assertion later reads "event" back from
		// this same JSONObject.
		info._eventId = server.getStore().nextId();
		info._time = new GregorianCalendar();
		info._event = new JSONObject().put("type", type).put("explain", new JSONArray().put(new JSONObject().put("name", "Syrup")
				.put("instruction", new JSONArray().put(new JSONObject().put("time", BabyEvent.createJSONObject(info._time))))));
		JSONObject stored = new JSONObject().put("eventid", info._eventId).put("babyid", BABY).put("type", type);
		server.getStore().array("events").put(stored);
		MedicineAuthorizationV2Fragment authorization = open(MedicineAuthorizationV2Fragment.class,
				EventBaseFragment.createArguments(BABY, null, info));
		ListView times = authorization.getView().findViewById(R.id.medicineList);
		// Clicking the first row after any headers pushes the dose editor
		// (MedicineEditV2ToddlerFragment) on top.
		times.performItemClick(null, times.getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idle();

		// Recreate destroys and rebuilds the activity, so the dose editor is fetched again from
		// the rebuilt stack.
		editorActivity.recreate();
		MedicineEditV2ToddlerFragment doses = (MedicineEditV2ToddlerFragment) editorActivity.get().findTopStackZFragment();
		((CheckBox) ((ViewGroup) ((ViewGroup) doses.getView()).getChildAt(1)).getChildAt(1)).setChecked(true);
		editorActivity.get().getTextButton().performClick();
		long end = System.currentTimeMillis() + 10000;
		// Waits until the dose editor is no longer on top, or until 10 s have passed.
		while (editorActivity.get().findTopStackZFragment() == doses && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The given dose at explain[0].instruction[0] must now carry a "signer".
		JSONObject dose = stored.getJSONObject("event").getJSONArray("explain").getJSONObject(0).getJSONArray("instruction").getJSONObject(0);
		assertTrue(dose.has("signer"));
	}

	@Test
	public void brushingWithTheFirstToolIsSaved() throws Exception {
		int type = ItofooProtocol.BabyEvent.BRUSHTEETH.getEvent();
		Bundle args = EventBaseFragment.createArguments(BABY, null, null);
		args.putInt(EventBaseFragment.ARG_KEY_EVENT_TYPE, type);
		CleanFragment editor = open(CleanFragment.class, args);
		((CheckBox) editor.getView().findViewById(R.id.cb_mouse_tool)).setChecked(true);

		EventList list = BabyEvent.sInstance.createEventList(BABY);
		editor.onClickSave();
		EventInformation saved = null;
		long end = System.currentTimeMillis() + 10000;
		while (saved == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (EventInformation e : list.getEventsByType(type)) {
				// Only an event with a server-assigned id counts as saved.
				if (e._eventId > 0) saved = e;
			}
			Thread.sleep(5);
		}
		BabyEvent.sInstance.destroyEventList(BABY);
		assertNotNull(saved);
		assertEquals(1, saved._event.getInt("cleaningtool"));
		assertEquals(new JSONArray().put(0).toString(), saved._event.getJSONArray("cleaningtoolidx").toString());
		assertEquals(new JSONArray().put("Toothbrush").toString(), saved._event.getJSONArray("cleaningtoolresult").toString());
	}
}
