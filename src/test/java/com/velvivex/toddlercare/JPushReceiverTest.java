/*
 * Checks the push path under Robolectric. The push module is created and then registered for the
 * application. A delivered notification's content intent, once sent, must start MainActivity
 * carrying the raw push JSON under "push_msg". After unregistering, delivery must give 0.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.PushDelivery;

import com.velvivex.itofoojpush.JPushPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A push, opened from its notification, reaches MainActivity as its "push_msg" extra. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JPushReceiverTest {
    private static final String PUSH = "{\"type\":1,\"babyid\":3,\"id\":41,\"replyto\":0}";

    @Test
    public void openedPushStartsMainActivityWithPushMsg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on login: push created, then registered.
        JPushPush.sInstance.onCreate(app);
        JPushPush.sInstance.registerPush(app);

        // The returned id is used below to fetch the posted notification from the shadow
        // NotificationManager.
        int id = PushDelivery.deliverNotification(app, "New reply", PUSH);
        // Runs the work that delivery posted to the main looper before the notification is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(id);
        // Delivery alone must start nothing; only sending the content intent, as a tap does, may
        // start an activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.velvivex.toddlercare.MainActivity", started.getComponent().getClassName());
        assertEquals(PUSH, started.getStringExtra("push_msg"));

        // After logout no push reaches the app.
        JPushPush.sInstance.unRegisterPush(app);
        // The same call that gave a usable id before must give 0 once the push is unregistered.
        assertEquals(0, PushDelivery.deliverNotification(app, "New reply", PUSH));
    }
}
