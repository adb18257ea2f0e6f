/*
 * Application variant that connects JPush to the push hooks. onCreatePush starts the SDK once,
 * guarded by the static sPushInitialized flag. The other push hooks and the resume/pause
 * forwarding act only after that has happened.
 */
package com.velvivex.toddlercare;

import android.app.Activity;

import cn.jpush.android.api.JPushInterface;

import com.velvivex.itofoojpush.JPushPush;

public class JPushApplication extends ItofooApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        super.onActivityResumed(activity);
        // Before push starts, resume and pause are not forwarded to JPush.
        if (sPushInitialized) {
            JPushInterface.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        super.onActivityPaused(activity);
        if (sPushInitialized) {
            JPushInterface.onPause(activity);
        }
    }

    @Override
    public void onCreatePush()
    {
        // A second login notification finds the flag set and returns, so JPush is not started
        // again.
        if (sPushInitialized)
        {
            return;
        }
        // The flag is set before JPush onCreate runs.
        sPushInitialized = true;
        JPushPush.sInstance.onCreate(this);
    }
    @Override
    public void onDestroyPush()
    {
        if (!sPushInitialized)
        {
            return;
        }
        // The flag stays set after destroy, so a later onCreatePush call still returns early.
        JPushPush.sInstance.onDestroy(this);
    }
    @Override
    public void registerPush()
    {
        if (!sPushInitialized)
        {
            return;
        }
        JPushPush.sInstance.registerPush(this);
    }
    @Override
    public void unRegisterPush()
    {
        if (!sPushInitialized)
        {
            return;
        }
        JPushPush.sInstance.unRegisterPush(this);
    }
}
