/*
 * Handles JPush broadcasts: a new registration id is only logged, and an opened notification
 * launches the app's launcher activity with the push extras. Other actions are ignored.
 */
package com.velvivex.itofoojpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives the JPush broadcasts. An opened notification starts the app's main (launcher) activity
 * with the push's extras, a JSON string such as {"type":0,"babyid":3,"evet":1,"evetid":12}, in the
 * "push_msg" extra; the main activity routes it by its type.
 */
public class MyReceiver extends BroadcastReceiver
{
    private static final String TAG = "MyReceiver";
    private static final String EXTRA_PUSH_MSG = "push_msg";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action))
        {
            Log.d(TAG, "registration id " + intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        }
        else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action))
        {
            openMainActivity(context, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
        }
    }

    private void openMainActivity(Context context, String pushMsg)
    {
        // The launch intent only supplies the class of the launcher activity; when there is no
        // launch intent, or it has no component, the tap does nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
        {
            return;
        }
        // A running main activity gets the push in onNewIntent; a new one reads it from its intent.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, launch.getComponent().getClassName()));
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP finishes
        // the activities above an existing main activity, so that activity comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An empty or missing extra is not attached, so the main activity then sees no push_msg at
        // all.
        if (!TextUtils.isEmpty(pushMsg))
        {
            intent.putExtra(EXTRA_PUSH_MSG, pushMsg);
        }
        context.startActivity(intent);
    }
}
