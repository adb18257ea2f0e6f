/*
 * Checks two gates with a full MainActivity against a fresh StandInServer in each test: a
 * work-time block that opens BlockAccessActivity outside the community's working hours and
 * finishes it within them, and a community licence that replaces the barcode scanner with an auth
 * dialog. setUp starts the server, sets hours around now and grants permissions. It then builds
 * the activity and clears leftover block state and started intents. tearDown closes any block
 * activity before the main one, then stops the server. setWorkingHours edits the community permit
 * in the store, and waitFor polls in real time.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;
import com.velvivex.standin.StandInServer;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The checks that stay in force, seen from the logged-in app: work-time blocking and the community licence. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private StandInServer mServer;
    private ActivityController<MainActivity> mController;
    private ActivityController<BlockAccessActivity> mBlock;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        // The unit is open now unless a test moves its hours.
        LocalTime now = LocalTime.now();
        // One hour either side of now, e.g. 13:20 gives 12:20 to 14:20.
        setWorkingHours(now.minusHours(1), now.plusHours(1));
        MainActivityTest.startProviders();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is set up, so the app finds them already
        // held.
        shadowOf(app).grantPermissions(PermissionUtility.getLoginPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets work posted during startup run on the main looper.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The block state is the JVM's: a block screen that an earlier test's login popped (outside the data's
        // hours) is closed the way it closes, and what that test started is dropped.
        if (BlockAccessActivity.isBlocked()) {
            Robolectric.buildActivity(BlockAccessActivity.class).create().destroy();
        }
        // Empties the queue of started intents so that nextStarted later sees only this test's.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
    }

    @After
    public void tearDown() {
        // Only the work-time test sets mBlock.
        if (mBlock != null) {
            mBlock.pause().stop().destroy();
        }
        mController.pause().stop().destroy();
        mServer.stop();
    }

    @Test
    public void workTimeBlockFollowsTheUnitsHours() {
        LocalTime now = LocalTime.now();
        // Hours that begin an hour from now, so the present time falls outside them.
        setWorkingHours(now.plusHours(1), now.plusHours(2));
        MainActivityTest.logIn(mController.get(), "teacher@standin.test", "teacher123");

        // Outside the hours the app puts its block screen over everything.
        Intent[] started = new Intent[1];
        // The array carries the found intent out of the lambda. Once it is set, the condition
        // stays true on later polls even though nextStarted has consumed the intent.
        waitFor(() -> started[0] != null || (started[0] = nextStarted(BlockAccessActivity.class)) != null, 15);
        assertTrue(BlockAccessActivity.isBlocked());
        mBlock = Robolectric.buildActivity(BlockAccessActivity.class, started[0]).setup();
        // A back press must not close the block screen.
        mBlock.get().onBackPressed();
        assertFalse(mBlock.get().isFinishing());

        // Within them the next check lifts it.
        setWorkingHours(now.minusHours(1), now.plusHours(1));
        // Waits in real time for the app's next periodic check to finish the block screen.
        waitFor(() -> mBlock.get().isFinishing(), 25);
    }

    @Test
    public void unauthorisedUnitGetsTheAuthDialogInsteadOfTheScanner() {
        MainActivity activity = mController.get();
        MainActivityTest.logIn(activity, "teacher@standin.test", "teacher123");
        // The children tab asks the stand-in's licence endpoint, which refuses.
        waitFor(() -> CommunityAuthHelper.getInstance().getAuthJSONObject() != null, 10);
        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertFalse("login adds the scan shortcut", shortcuts.isEmpty());

        // Delivers the first dynamic shortcut's intent to the running activity, as launching from
        // the shortcut would.
        mController.newIntent(shortcuts.get(0).getIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The dialog is found by the tag it is shown with, and no scanner activity was started.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("showCommunityAuthDialog"));
        assertNull(nextStarted(BarcodeScanActivity.class));
    }

    private void setWorkingHours(LocalTime start, LocalTime end) {
        // Times are written as HH:mm. Hours that wrap past midnight, e.g. 23:30 to 01:30, are
        // passed on unchanged.
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        JSONObject work = new JSONObject();
        Store.put(work, "start", start.format(hhmm));
        Store.put(work, "end", end.format(hhmm));
        synchronized (mServer.getStore()) {
            // The store's data must contain community and permit, or this throws
            // NullPointerException.
            JSONObject permit = mServer.getStore().data().optJSONObject("community").optJSONObject("permit");
            Store.put(permit, "worktime", work);
        }
    }

    /** The next activity the app started that is of this class, or null. */
    private static Intent nextStarted(Class<?> clz) {
        Intent intent;
        // Consumes started intents in order, discarding those of other classes, so they cannot be
        // found by a later call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && clz.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The app's work-time timers (java.util.Timer) run on real time, so the wait is counted in real time. */
    private static void waitFor(BooleanSupplier done, int seconds) {
        Instant deadline = Instant.now().plusSeconds(seconds);
        // Each pass runs 100 ms of main-looper work, then sleeps 50 ms of real time, until done or
        // the deadline.
        while (!done.getAsBoolean() && Instant.now().isBefore(deadline)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Evaluates the condition once more after the loop, so a condition met just at the
        // deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
