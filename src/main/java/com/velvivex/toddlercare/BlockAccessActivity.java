/*
 * Puts a full-screen block page over the app while the server reports that the user is outside
 * allowed work time. Two static timers run only while the user is logged in and the app is in the
 * foreground. One asks the server every QUERY_PERIOD ms and stores the answer in sBlockWork. The
 * other checks every second whether that answer disagrees with sBlocked and opens or closes the
 * block activity to match. Login, logout and foreground/background calls start and stop both
 * timers through shared static flags.
 */
package com.velvivex.toddlercare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.data.event.EventOperation;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BlockAccessActivity extends ActionBarBaseActivity
{
    /**
     * Set by showBlockAccess and cleared when the block activity is destroyed. The one-second tick
     * compares it with sBlockWork.
     */
    private static boolean      sBlocked        = false;
    public static boolean isBlocked() {
        return sBlocked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_access);
    }

    @Override
    protected void onDestroy()
    {
        // Clearing here rather than in quitBlock means that however the page closes, the next tick
        // can show it again if the server still refuses.
        sBlocked = false;
        super.onDestroy();
    }

    @Override
    protected void createActionBar(){}

    @Override
    public void restoreTitleCustomView() {}

    /**
     * Back presses are swallowed and no action bar is built, so the page closes only when
     * quitBlock finishes it.
     */
    @Override
    public void onBackPressed() {}

    public static void showBlockAccess(Activity activity)
    {
        sBlocked = true;
        final Intent intent = new Intent();
        intent.setClass(activity, BlockAccessActivity.class);
        activity.startActivity(intent);
    }


    public static final long QUERY_PERIOD = 10000;

    private static Timer mTimer = null;
    private static Timer mTimer2 = null;

    private static void quitBlock()
    {
        // The block activity is found by class rather than as the top activity. If no instance is
        // live, nothing happens.
        BlockAccessActivity topActivity =  BaseApplication.sharedApplication().getActivityByClass(BlockAccessActivity.class);
        if (topActivity != null)
        {
            topActivity.finish();
        }
    }
    private static void popBlock()
    {
        Activity topActivity =  BaseApplication.sharedApplication().getTopActivity();
        if (topActivity != null)
        {
            BlockAccessActivity.showBlockAccess(topActivity);
        }
    }

    private static void startTimer()
    {
        mTimer = new Timer();
        // On each one-second tick, if the page is shown and the server now allows work, the page
        // closes. If the page is not shown and the server now refuses, the page opens. When the
        // two states match, nothing happens.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (BlockAccessActivity.isBlocked())
                {
                    if (checkBlockQuery() == false)
                    {
                        quitBlock();
                    }
                }
                else
                {
                    if (checkBlockQuery() == true)
                    {
                        popBlock();
                    }
                }
            }
        }, 0, 1000);
    }
    private static void stopTimer()
    {
        if(mTimer == null)
        {
            return;
        }
        mTimer.cancel();
        mTimer = null;
    }
    private static void startTimer2()
    {
        mTimer2 = new Timer();
        // Queries at once, then every 10000 ms. The one-second timer acts on the stored result
        // within about a second of each reply.
        mTimer2.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                queryBlocks();
            }
        }, 0, QUERY_PERIOD);
    }
    private static void stopTimer2()
    {
        if(mTimer2 == null)
        {
            return;
        }
        mTimer2.cancel();
        mTimer2 = null;
    }

    private static boolean sBlockWork       = false;
    public static boolean checkBlockQuery()
    {
        return sBlockWork;
    }
    public static void queryBlocks()
    {
        queryWorkTime();
    }
    private static void queryWorkTime()
    {
        // Unit managers are never blocked: the flag is cleared and no request is sent.
        if (EventOperation.isUnitManager())
        {
            sBlockWork = false;
            return;
        }
        final JSONObject postObj = new JSONObject();
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.CHECKWORKTIME.getCommand(), "auth/service", postObj, BabyList.getInstance().getCommunityId(), new Network.OnOpResult()
        {
            @Override
            public void onOpResult(long status, String message, JSONObject response, int option)
            {
                // Option 0 clears the block and 1017 sets it. Any other option keeps the previous
                // value.
                if (option == 0)
                {
                    sBlockWork = false;
                }
                else if (option == 1017)
                {
                    // outside of allowed work time
                    sBlockWork = true;
                }
            }
        });
    }

    private static boolean      sIsLogin        = false;
    private static boolean      sIsForeground   = false;
    private static boolean      sIsRunning      = false;

    public static void onLogin()
    {
        // The flag is set before the check so the timers can start. onLogout stops them before
        // clearing it.
        sIsLogin = true;
        checkStartForegroundTimer();
    }
    public static void onLogout()
    {
        checkStopForegroundTimer();
        sIsLogin = false;
        // Reset so that a later login starts unblocked until the first query answers.
        sBlockWork = false;
    }
    public static void onChangeToForeground()
    {
        sIsForeground = true;
        checkStartForegroundTimer();
    }
    public static void onChangeToBackground()
    {
        checkStopForegroundTimer();
        sIsForeground = false;
    }
    private static void checkStartForegroundTimer()
    {
        // Both timers start only when the user is logged in, the app is in the foreground and the
        // timers are not already running. sIsRunning stops login and foreground events from
        // creating a second pair.
        if (sIsLogin && sIsForeground && !sIsRunning)
        {
            sIsRunning = true;
            startTimer();
            startTimer2();
        }
    }
    private static void checkStopForegroundTimer()
    {
        // Calling stop when nothing is running does nothing, so logout and background can both
        // call it freely.
        if (!sIsRunning)
        {
            return;
        }
        sIsRunning = false;
        stopTimer();
        stopTimer2();
    }

}
