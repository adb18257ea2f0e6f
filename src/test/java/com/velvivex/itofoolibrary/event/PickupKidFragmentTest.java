/*
 * Robolectric tests of PickupKidFragment, the pickup-authorization editor shared by the staff app
 * and the guardians' app. setUp starts StandInServer with the baby-event endpoints, answers
 * ToddlerCareService with a dynamic proxy that serves only isUnitManager and isAuthExpired,
 * initializes Network and BabyData and logs in as a teacher. open launches the fragment through
 * BaseReflectActivity with the child's name in the arguments; fromMother builds the event as a
 * guardian's app sends it. The tests check which layers show, that a reply signature is uploaded
 * and kept, and that the guardians' app can send only with the declaration ticked and a signature.
 */
package com.velvivex.itofoolibrary.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.standin.BabyEventEndpoints;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.GregorianCalendar;

/** The pickup authorization editor against the stand-in, logged in as the teacher Amy (1001), for Mia (101). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class PickupKidFragmentTest {
    private static final int MIA = 101;
    private static final int PICKUP = ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent();

    /** The guardians' app, which shares this editor. */
    public static class GuardianHost extends TopicsTestApplication {
        @Override public boolean isApplicationGuardianCare() { return true; }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        BabyEventEndpoints.register(server.getEndpoints());
        // The app's side of the router, answered by the app's own role and licence state.
        AppRouter.get().setRouterMap(ToddlerCareService.class, (ToddlerCareService) Proxy.newProxyInstance(
                ToddlerCareService.class.getClassLoader(), new Class<?>[]{ToddlerCareService.class}, (proxy, method, args) -> {
                    // Any other router call throws with the method's name, so a test reaching an
                    // unanswered method fails visibly.
                    switch (method.getName()) {
                        case "isUnitManager": return EventOperation.isUnitManager();
                        case "isAuthExpired": return CommunityAuthHelper.getInstance().isAuthExpired();
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                }));
        Network.initialize(RuntimeEnvironment.getApplication());
        BabyData.getInstance();
        StandInLogin.logIn("teacher@standin.test", "teacher123");
    }

    @After
    public void tearDown() {
        BabyEvent.sInstance.onLogout();
        Network.getInstance().logout();
        server.stop();
    }

    private static PickupKidFragment open(EventInformation info) throws Exception {
        // The name passed here is the one the declaration texts use, as the asserts show.
        Bundle args = EventBaseFragment.createArguments(MIA, new JSONObject().put("name", "Mia Chen"), info);
        args.putInt(EventBaseFragment.ARG_KEY_EVENT_TYPE, PICKUP);
        BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
        data.clz = PickupKidFragment.class;
        data.tag = "pickup";
        data.args = args;
        BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(Activity.class).setup().get(), data);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
        // Idling runs the fragment transaction so the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PickupKidFragment) activity.getSupportFragmentManager().findFragmentByTag("pickup");
    }

    /** Mia's mother asked that her grandmother pick Mia up, as the guardian's app sends it. */
    private static EventInformation fromMother(JSONObject canceled) throws Exception {
        EventInformation info = new EventInformation();
        info._eventId = 500;
        info._type = PICKUP;
        info._userId = 201;
        info._time = new GregorianCalendar();
        info._event = new JSONObject().put("type", PICKUP).put("pickupguardian", "grandmother").put("guardianrelation", "mother")
                .put("content", "Grandma comes at four.").put("isdelegated", 1).put("signaturephoto", "sign/201.png")
                .put("pickuptime", BabyEvent.createJSONObject(info._time)).putOpt("canceled", canceled);
        return info;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void teacherSeesWhoPicksUpAndTheDeclaration() throws Exception {
        View view = open(fromMother(null)).requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_person_detail).getVisibility());
        // The stored lower-case guardian value is shown capitalized.
        assertEquals("Grandmother", text(view, R.id.txt_person));
        assertEquals("Grandma comes at four.", text(view, R.id.detail));
        // The declaration is built from the child's name and the capitalized guardianrelation
        // value.
        assertEquals("Mia Chen's Mother has authorized the person above to pick up Mia Chen.", text(view, R.id.txt_declare));
        // The declaration checkbox is only for the guardian; the teacher sees the text alone.
        assertEquals(View.GONE, view.findViewById(R.id.checkBox_declare).getVisibility());
        // not replied yet: the teacher is offered the reply, not the reply signature
        assertEquals(View.VISIBLE, view.findViewById(R.id.confirmerLayer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.replySignLayer).getVisibility());

        // a cancelled one shows the cancel mark in place of the person and the declaration
        View cancelled = open(fromMother(new JSONObject().put("id", 1002).put("name", "Carol Head"))).requireView();
        CheckBox mark = cancelled.findViewById(R.id.checkBox_canceled);
        assertTrue(mark.isChecked());
        assertEquals(View.VISIBLE, mark.getVisibility());
        // INVISIBLE rather than GONE, so these views keep their layout space.
        assertEquals(View.INVISIBLE, cancelled.findViewById(R.id.layout_person_detail).getVisibility());
        assertEquals(View.INVISIBLE, cancelled.findViewById(R.id.txt_declare).getVisibility());
    }

    @Test
    public void replySignatureKeepsTheReply() throws Exception {
        EventInformation info = fromMother(null);
        // The confirmer is user 1001, the logged-in teacher, so the event counts as already
        // replied.
        info._event.put("confirmer", new JSONObject().put("id", 1001).put("name", "Amy Teacher"));
        synchronized (server.getStore()) {
            // The same event is stored under id 500, copied through its JSON text so the server's
            // copy is independent of info._event.
            server.getStore().array("events").put(new JSONObject().put("eventid", 500).put("babyid", MIA).put("type", PICKUP)
                    .put("event", new JSONObject(info._event.toString())));
        }
        PickupKidFragment editor = open(info);
        File signature = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.png");
        // A small file is written to pass as the signature result.
        try (FileOutputStream out = new FileOutputStream(signature)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        Bundle result = new Bundle();
        result.putParcelable("signature", Uri.fromFile(signature));
        // The signature arrives as a screen result: the Uri under "signature" in a Bundle under
        // "args", with request code 4001 and RESULT_OK.
        editor.onActivityResult(4001, Activity.RESULT_OK, new Intent().putExtra("args", result));
        View view = editor.requireView();
        // Once the result arrives, the reply-sign button shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnReplySign).getVisibility());
        editor.getActionBarBaseActivity().getTextButton().performClick();
        // sent: the signature is final, so its button goes
        StandInLogin.idleUntil(() -> view.findViewById(R.id.btnReplySign).getVisibility() == View.GONE);
        // The server's event now has a non-empty guardiansignature and still names the confirmer.
        synchronized (server.getStore()) {
            JSONObject stored = server.getStore().array("events").getJSONObject(0).getJSONObject("event");
            assertFalse(stored.getString("guardiansignature").isEmpty());
            assertEquals("Amy Teacher", stored.getJSONObject("confirmer").getString("name"));
        }
        // still shown as replied, with the reply signature just sent
        assertEquals(View.VISIBLE, view.findViewById(R.id.confirmerReplyedLayer).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.replySignLayer).getVisibility());
    }

    @Test
    @Config(application = GuardianHost.class)
    public void sendNeedsTheDeclarationAndTheSignature() throws Exception {
        // A null event opens an empty form for a new authorization.
        PickupKidFragment editor = open(null);
        View view = editor.requireView();
        View send = editor.getActionBarBaseActivity().getTextButton();
        CheckBox declare = view.findViewById(R.id.checkBox_declare);
        assertEquals(View.VISIBLE, declare.getVisibility());
        assertEquals("I authorize the person above to pick up Mia Chen.", declare.getText().toString());
        assertFalse(send.isEnabled());

        // Ticking the declaration alone is not enough to enable sending.
        declare.performClick();
        assertFalse("no signature yet", send.isEnabled());

        File signature = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signature.png");
        try (FileOutputStream out = new FileOutputStream(signature)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        Bundle result = new Bundle();
        result.putParcelable("signature", Uri.fromFile(signature));
        editor.onActivityResult(4001, Activity.RESULT_OK, new Intent().putExtra("args", result));
        // Declaration ticked plus a signature enables sending.
        assertTrue(send.isEnabled());

        declare.performClick();
        assertFalse("declaration unchecked", send.isEnabled());

        // Ticked again so the send below goes out.
        declare.performClick();
        send.performClick();
        // Waits until the server holds exactly one event.
        StandInLogin.idleUntil(() -> server.getStore().array("events").length() == 1);
        JSONObject stored;
        synchronized (server.getStore()) {
            JSONArray events = server.getStore().array("events");
            stored = events.getJSONObject(0);
        }
        assertEquals(PICKUP, stored.getInt("type"));
        assertEquals(MIA, stored.getInt("babyid"));
        assertEquals(1, stored.getJSONObject("event").getInt("isdelegated"));
        // The test never picks a guardian, so "father" is what the new form sends.
        assertEquals("father", stored.getJSONObject("event").getString("pickupguardian"));
        // the signature went up with it: the event holds its server path, which serves the file
        String path = stored.getJSONObject("event").getString("signaturephoto");
        assertFalse(path.isEmpty());
        // BabyUtility.formatPhotoUrl turns the stored path into a URL; the download must return
        // exactly the bytes written, showing the file went up with the event.
        try (InputStream in = new URL(BabyUtility.formatPhotoUrl(path)).openStream()) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, in.readAllBytes());
        }
    }
}
