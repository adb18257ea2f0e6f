/*
 * Stand-in for the JPush push service's client API (cn.jpush.android.api.JPushInterface): the
 * JPush service can't be had here. It keeps the device's registration and whether push is stopped,
 * and tells the app's receiver its registration id the way the service does, by a broadcast.
 * Messages come in through PushDelivery (beside this file). Only the members the project calls.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class JPushInterface
{
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    private static String sRegistrationId;
    private static boolean sInitialized;
    private static boolean sStopped;

    /** Connects to the push service; the first time, the device gets its registration id. */
    public static synchronized void init(Context context)
    {
        if (sRegistrationId == null)
        {
            // The id is made on the device and kept only in this static field, so a new process
            // gets a new one, unlike JPush, whose id comes from its server and stays the same for
            // the install.
            sRegistrationId = UUID.randomUUID().toString().replace("-", "");
        }
        sInitialized = true;
        sendToApp(context, new Intent(ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, sRegistrationId));
    }

    public static synchronized void stopPush(Context context)
    {
        sStopped = true;
    }

    public static synchronized void resumePush(Context context)
    {
        sStopped = false;
    }

    /** The process ends: the connection to the service goes with it. */
    public static synchronized void onKillProcess(Context context)
    {
        sInitialized = false;
    }

    /** The service's usage statistics; there is no service here to count for. */
    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }

    static synchronized boolean isReceiving()
    {
        return sInitialized && !sStopped;
    }

    /** Broadcasts to the app's own receivers, as the service does (category = the app's package). */
    static void sendToApp(Context context, Intent intent)
    {
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
