/*
 * Runs one blocking login for tests. logIn starts Network's login with a callback that records the
 * result code, then idleUntil pumps the Robolectric main looper until that code arrives or the
 * time limit passes. Network must be initialized and the backend server started before logIn is
 * called.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvivex.itofoolibrary.network.Network;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Logs in to the running backend stand-in through the app's Network, as the login screen does. */
public final class StandInLogin {
    private StandInLogin() {}

    /** Waits on the main looper for the answer; the login must succeed. */
    public static void logIn(String account, String password) throws InterruptedException {
        // Integer.MIN_VALUE marks that no answer has come yet. The one-element array lets the
        // anonymous callback write the code, because captured locals must be effectively final.
        final int[] error = {Integer.MIN_VALUE};
        Network.getInstance().login(account, password, new Network.OnLoginResult() {
            @Override public void onLoginGet(long taskNo, int status) { }
            @Override public void onLoginTask(long taskNo, long cmdNo) { }
            @Override public void onLoginResult(long cmdNo, JSONObject json, int rc) { error[0] = rc; }
        });
        idleUntil(() -> error[0] != Integer.MIN_VALUE);
        assertEquals("login", 0, error[0]);
    }

    /** The stand-in answers on its own threads; the app hears it on the main looper (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each idle runs the callbacks the server's threads have posted, and the short sleep
            // gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer", done.getAsBoolean());
    }
}
