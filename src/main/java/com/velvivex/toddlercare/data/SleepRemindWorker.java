/*
 * Worker that SleepRemind schedules for each alarm time. It fills in the sleep-specific parts that
 * TimeWorker's hooks ask for: an extra that marks the notification intent, the notification
 * wording and an in-app alert. Confirming the alert calls SleepRemind.jumpToTools, which cancels
 * notifications and opens the sleep-check app.
 */
package com.velvivex.toddlercare.data;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkerParameters;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.worker.TimeWorker;

public class SleepRemindWorker extends TimeWorker {

    public final static String EXTRA_KEY_SLEEP_REMIND = "sleep_remind";

    public SleepRemindWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected void onInitializeNotificationIntent(Intent intent) {
        // The constant is both the key and the value, so a receiver can test for the key's
        // presence or compare its value.
        intent.putExtra(EXTRA_KEY_SLEEP_REMIND, EXTRA_KEY_SLEEP_REMIND);
    }

    /**
     * 顯示文字
     *
     * @param context Context
     * @param time    推播格式化的時間
     * @return 推播文字
     */
    @Override
    protected String getNotificationText(Context context, String time) {
        // The formatted time is put into the localized push string with String.format.
        return String.format(context.getString(R.string.sleep_remind_push_text), time);
    }

    @Override
    protected void showTimeAlert(FragmentActivity fragmentActivity, String time) {
        // Alert titled with the app name; its message embeds the time the same way the
        // notification text does.
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                String.format(fragmentActivity.getString(R.string.sleep_remind_dialog_see_text), time), new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        SleepRemind.sInstance.jumpToTools(fragmentActivity);
                    }

                    // Cancel takes no action of its own.
                    @Override
                    public void doNegativeClick() {

                    }
                }).show(fragmentActivity.getSupportFragmentManager(), "show_time_alert");
    }
}
