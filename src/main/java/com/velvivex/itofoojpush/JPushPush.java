/*
 * Wraps the JPush SDK calls behind a single instance. Each method passes the application straight
 * to JPushInterface and keeps no state, so the order of init, resume, stop and kill comes only
 * from the callers.
 */
package com.velvivex.itofoojpush;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

/**
 * Push through JPush for the application: created once on login, registered while a user is
 * logged in, unregistered on logout, destroyed with the process.
 */
public class JPushPush
{
    public static final JPushPush sInstance = new JPushPush();

    private JPushPush()
    {
    }

    public void onCreate(Application application)
    {
        JPushInterface.init(application);
    }

    public void onDestroy(Application application)
    {
        JPushInterface.onKillProcess(application);
    }

    /** Pushes reach this device again (they stop on logout). */
    public void registerPush(Application application)
    {
        JPushInterface.resumePush(application);
    }

    /** No pushes for a logged-out device. */
    public void unRegisterPush(Application application)
    {
        JPushInterface.stopPush(application);
    }
}
