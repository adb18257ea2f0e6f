/*
 * Exercises Network's login session, command calls and REST calls against a local StandInServer.
 * Callbacks arrive only while the main looper is idled, so each helper stores what its callback
 * delivered in a Got, and await pumps the looper until done is set. The tests then check session
 * state and result codes. A code of 0 means success, server refusals come back as 401 or 404, and
 * a failed connection gives a code below -10. Network is one shared instance, which is why
 * tearDown logs out.
 */
package com.velvivex.itofoolibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvivex.standin.SessionEndpoints;
import com.velvivex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Network against the stand-in server: the session, a command call and a REST call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkTest {
    private StandInServer server;
    /**
     * getInstance returns the same object for every test, so state left by one test reaches the
     * next unless tearDown logs out.
     */
    private final Network net = Network.getInstance();

    /** What a callback delivered; done once it has run. */
    private static class Got {
        boolean done;
        int code;
        Object value;
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        Network.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        net.logout();
        // The failure test stops the server itself and sets this field to null, so tearDown skips
        // it then.
        if (server != null) {
            server.stop();
        }
    }

    private static void await(Got got) throws InterruptedException {
        // Allows 10 seconds; each round idles the main looper so queued callbacks run, then sleeps
        // 5 ms so background work can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!got.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer", got.done);
    }

    private int login(String account, String password) throws InterruptedException {
        final Got got = new Got();
        net.login(account, password, new Network.OnLoginResult() {
            // A status of 0 from onLoginGet only means the request was accepted for sending; the
            // outcome comes through onLoginResult's error.
            @Override public void onLoginGet(long taskNo, int status) { assertEquals(0, status); }
            @Override public void onLoginTask(long taskNo, long cmdNo) { }
            @Override public void onLoginResult(long cmdNo, JSONObject json, int error) {
                got.code = error;
                got.done = true;
            }
        });
        await(got);
        return got.code;
    }

    private Got command(String command) throws InterruptedException {
        final Got got = new Got();
        // Commands go to the auth/service path with an empty JSON body, and rc carries the result
        // code of the server or of the transport.
        net.postDataTask(command, "auth/service", new JSONObject(), (id, name, result, rc) -> {
            got.code = rc;
            got.value = result;
            got.done = true;
        });
        await(got);
        return got;
    }

    private Got rest(String path) throws InterruptedException {
        final Got got = new Got();
        // The full URL is the SSL domain service address with the path appended.
        net.jsonCommunityAppGet(1, net.getDomainSSLService() + path, null, (id, json, error) -> {
            got.code = error;
            got.value = json;
            got.done = true;
        });
        await(got);
        return got;
    }

    @Test
    public void loginWithTheRightPasswordOpensTheSessionAndLogoutEndsIt() throws Exception {
        final List<JSONObject> seen = new ArrayList<>();
        Network.OnVariableChangeObserver observer = (key, value) -> seen.add(value);
        // The observer hears every change of the loginOK key: first the login JSON, then null on
        // logout, which the asserts read as seen.get(0) and seen.get(1).
        net.addObserverForKey("loginOK", observer);

        assertEquals(0, login("head@standin.test", "head123"));
        assertTrue(net.isLoginOK());
        assertEquals(1002, net.getUserId());
        assertEquals(3, net.getUserIdentity());
        assertEquals("Carol Head", net.getNickName());
        assertEquals(1, seen.get(0).getJSONObject("communityids").getInt("manager"));

        net.logout();
        assertFalse(net.isLoginOK());
        assertNull(seen.get(1));
        // Observers stay registered on the shared instance until they are removed.
        net.removeObserverForKey("loginOK", observer);
    }

    @Test
    public void loginIsRefusedForAWrongPasswordOrAnEmptyAccount() throws Exception {
        assertEquals(SessionEndpoints.RC_WRONG_PASSWORD, login("teacher@standin.test", "wrong"));
        // An empty account is refused with RC_NO_ACCOUNT rather than treated as a wrong password.
        assertEquals(SessionEndpoints.RC_NO_ACCOUNT, login("", "teacher123"));
        assertFalse(net.isLoginOK());
    }

    @Test
    public void commandCallsReachTheServerAndReportItsErrors() throws Exception {
        // A trial is a command that needs no session and opens one.
        final Got trial = new Got();
        net.trial((id, json, code) -> { trial.code = code; trial.done = true; });
        await(trial);
        assertEquals(0, trial.code);
        // getTrial reads 1 after a successful trial.
        assertEquals(1, net.getTrial());

        // An unknown command comes back as rc 404, not as an exception.
        assertEquals(404, command("NO_SUCH_COMMAND").code);

        // The server forgets the session (LOGOUT); the next call ends it here and says why.
        final List<Object> notified = new ArrayList<>();
        Network.OnNotificationObserver observer = (name, data) -> notified.add(name + "=" + data);
        net.addNotificationObserver(observer);
        assertEquals(0, command("LOGOUT").code);
        // The first LOGOUT succeeds and drops the session on the server. The second is refused
        // with 401, and Network then clears its own login state and posts ToddlerSessionStatus
        // with data 1 to notification observers.
        assertEquals(401, command("LOGOUT").code);
        assertFalse(net.isLoginOK());
        assertEquals("ToddlerSessionStatus=1", notified.get(0));
        net.removeNotificationObserver(observer);

        // Nothing listens at the address any more: a network failure.
        String address = server.getAddress();
        server.stop();
        server = null;
        // Points the toddlercare.server property at the stopped server's address, so the call
        // cannot connect and reports a code below -10.
        System.setProperty("toddlercare.server", address);
        assertTrue(command("LOGOUT").code < -10);
    }

    @Test
    public void restCallsReachTheServerAndReportHttpErrors() throws Exception {
        // Before any login the REST call is refused with 401.
        assertEquals(401, rest("/v1/kindergarten/1/communityauth/").code);
        assertEquals(0, login("teacher@standin.test", "teacher123"));

        // The community licence is always refused: not authorised.
        final Got auth = new Got();
        // With a session the HTTP call itself succeeds with code 0; the refusal shows only in the
        // body, as a has_expired value of 3.
        net.httpMethodGet(net.getDomainSSLService() + "/v1/kindergarten/1/communityauth/", null, (id, json, code) -> {
            auth.code = code;
            auth.value = json;
            auth.done = true;
        });
        await(auth);
        assertEquals(0, auth.code);
        assertEquals(3, ((JSONObject) auth.value).getInt("has_expired"));

        Got missing = rest("/v1/no/such/path/");
        assertEquals(404, missing.code);
        // On an HTTP error the callback still delivers the response body as a String, which
        // parseJSONObject can read.
        assertNotNull(Network.parseJSONObject((String) missing.value));
    }
}
