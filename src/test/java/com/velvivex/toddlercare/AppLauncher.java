/*
 * Runs the app's launch activity under Robolectric with native graphics and saves pictures of its
 * window. The StandInServer runs for the whole launch and is stopped even when the launch throws.
 * launchActivity works in a fixed order: it sets the screen qualifiers, resolves the activity
 * class, starts the providers, then builds the activity. It saves the first screen, advances two
 * seconds of main-looper time and saves again. If an account property is set, it logs in on the
 * same activity and saves the home screen last.
 */
package com.velvivex.toddlercare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.standin.StandInServer;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Starts the app" for a person to look at: launches the manifest's LAUNCHER activity (or -Dlauncher.activity=...)
 * under Robolectric, with the backend stand-in running, and writes a PNG of its window (-Dlauncher.out, default target/screens/launcher.png).
 * With -Dlauncher.account=... -Dlauncher.password=... it logs in there as MainActivityTest does and writes the home screen (<out>-home.png).
 * Not matched by surefire's default includes, so it only runs when selected: mvn -q test -Dtest=AppLauncher
 * Also a main(): java -cp <test classpath> com.velvivex.toddlercare.AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            launchActivity();
        } finally {
            server.stop();
        }
    }

    private void launchActivity() throws Exception {
        // Qualifiers must be set before the activity is built, because screen size and density
        // decide its layout and the picture's size.
        RuntimeEnvironment.setQualifiers(System.getProperty("launcher.qualifiers", "w360dp-h640dp-xhdpi"));
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launcher.activity");
        Intent intent;
        // With no name given, the manifest's launch intent supplies both the intent and the class
        // name to load.
        if (name == null || name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new IllegalStateException("no LAUNCHER activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            // A relative name gets the application's package name in front, so ".Foo" becomes that
            // package name followed by ".Foo".
            if (name.startsWith(".")) name = app.getPackageName() + name;
            intent = new Intent().setClassName(app, name);
        }
        // The providers are started before the activity is built, so its first queries can reach
        // them.
        MainActivityTest.startProviders();
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        File png = new File(System.getProperty("launcher.out", "target/screens/launcher.png"));
        // The first screen (the splash) as <out>-first.png, then what follows it once the
        // screen's timers have run (2 s): the login screen.
        File first = Screens.save(activity, new File(png.getPath().replaceFirst("\\.png$", "") + "-first.png"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.save(activity, png);
        System.out.println("LAUNCHED " + name + " -> " + first.getAbsolutePath() + ", " + png.getAbsolutePath());
        String account = System.getProperty("launcher.account", "");
        if (!account.isEmpty()) {
            // The login path requires the launched activity to be MainActivity; any other class
            // fails this cast.
            MainActivity main = (MainActivity) activity;
            // The permissions the login asks for are granted up front on the shadow application.
            Shadows.shadowOf(main.getApplication()).grantPermissions(PermissionUtility.getLoginPermissions());
            MainActivityTest.logIn(main, account, System.getProperty("launcher.password", ""));
            MainActivityTest.waitFor(() -> main.getOnlineFragment() != null && main.getOnlineFragment().getHomeTabs() != null
                    && main.getOnlineFragment().getHomeTabs().getCurrentFragment() != null);
            // The home screen's first queries are answered on the stand-in's threads: two seconds for them.
            for (int i = 0; i < 20; i++) {
                // Each pass advances the main looper by 100 ms and sleeps 30 ms of real time.
                // Twenty passes give 2 s of looper time and about 0.6 s of wall time for the
                // server's threads to answer.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(30);
            }
            File home = Screens.save(activity, new File(png.getPath().replaceFirst("\\.png$", "") + "-home.png"));
            System.out.println("LOGGED IN " + account + " -> " + home.getAbsolutePath());
        }
    }

    public static void main(String[] args) {
        // Runs the test class outside Maven, so the same launch works from a plain classpath.
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Every failure's trace is printed first. The exit code is 0 only when the run succeeded.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
