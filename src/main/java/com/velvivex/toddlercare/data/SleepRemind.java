/*
 * Keeps sleep-reminder work scheduled to match a community's sleep-alarm settings. After
 * register() adds the delegate, each permission change reads that community's settings and decides
 * whether the current user gets reminders today. It then replaces the tagged work with one entry
 * per alarm time and copies the flag and times into the fields. cancelAllWork, also reached
 * through onLogout, clears the fields and cancels the tagged work without re-adding any.
 * jumpToTools is where a reminder leads when the user chooses to open the sleep-check tool.
 */
package com.velvivex.toddlercare.data;

import android.app.NotificationManager;
import android.content.Context;

import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.worker.TimeManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepRemind {

    public static final String WORKER_TAG = "SLEEP_REMIND";

    public static final SleepRemind sInstance = new SleepRemind();

    private boolean isRemind = false;
    private ArrayList<GregorianCalendar> timeList = new ArrayList<>();

    private CommunityPermission.ICommunityPermitDelegate _delegate = new CommunityPermission.ICommunityPermitDelegate() {
        @Override
        public void onPermitChanged(int communityId) {
            CommunityPermission.SleepAlarm sleepRemind = CommunityPermission.getInstance().getCommunitySleepAlarmSettings(communityId);
            int userId = Network.getInstance().getUserId();
            // Reminders need all three conditions: settings exist for the community, this user's
            // alarm is on, and today is enabled. If any one fails, the list passed on is null, so
            // addWorkList only cancels.
            final boolean isRemind = sleepRemind != null && sleepRemind.isUserAlarmEnabled(userId) && sleepRemind.isTodayRemindEnabled();
            ArrayList<GregorianCalendar> timeList = isRemind ? sleepRemind.getAlarmTimeList() : null;
            // This runs with the local list before the fields are updated, so a null list still
            // cancels any earlier reminder work.
            addWorkList(timeList);
            SleepRemind.this.isRemind = isRemind;
            // Clearing and then calling addAll copies the times into this object's own list
            // instead of keeping the returned list object.
            SleepRemind.this.timeList.clear();
            if(timeList != null) {
                SleepRemind.this.timeList.addAll(timeList);
            }

        }
    };


    public void register() {
        CommunityPermission.getInstance().addDelegate(_delegate);
    }

    public void unregister() {
        CommunityPermission.getInstance().delDelegate(_delegate);
    }

    // 取消所有通知並開啟睡眠檢查工具
    public void jumpToTools(Context context) {
        // A null context does nothing at all, not even cancelling notifications.
        if(context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            JSONArray validApps = BabyList.getInstance().getValidApplications();
            JSONObject jsonObject = Applications.getAppJSONObject(validApps, "webappsleepcheck");
            // If the sleep-check app is not among the valid applications, notifications are still
            // cancelled but nothing is launched.
            if(jsonObject != null) {
                WebAppUtility.startHybridAppByAppJSON(context, jsonObject, null);
                // The calling activity is finished only after the hybrid app has been started.
                if(context instanceof CordovaWebActivity) {
                    ((CordovaWebActivity) context).finish();
                }
            }
        }
    }

    // 更新 WorkManagerList
    public void addWorkList(ArrayList<GregorianCalendar> timeList) {
        // Adding the new work sits inside the Runnable passed to cancelByTag. A null or empty list
        // therefore leaves no work under this tag.
        TimeManager.sInstance.cancelByTag(WORKER_TAG, new Runnable() {
            @Override
            public void run() {
                if(timeList != null) {
                    for (GregorianCalendar calendar : timeList) {
                        TimeManager.sInstance.addTimeWork(calendar, WORKER_TAG, SleepRemindWorker.class);
                    }
                }
            }
        });
    }

    // 取消所有 WorkManager
    public void cancelAllWork() {
        // Passing null as the callback cancels the tagged work without scheduling anything again.
        isRemind = false;
        timeList.clear();
        TimeManager.sInstance.cancelByTag(WORKER_TAG, null);
    }

    public void onLogout() {
        cancelAllWork();
    }
}
