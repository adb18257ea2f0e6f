/*
 * Timed worker for medicine reminders that fills in the reminder specific parts of TimeWorker: a
 * marker extra on the notification intent, the notification text, and an in-app dialog. The
 * dialog's positive button opens the drug list through the shared MedicineRemind instance, and the
 * negative one only tells its delegates.
 */
package com.velvivex.toddlercare.data;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkerParameters;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.worker.TimeWorker;

/***
 * 用药提醒Worker
 */
public class MedicineRemindWorker extends TimeWorker {
    public static final String EXTRA_KEY_MEDICINE_REMIND = "medicine_remind";
    public MedicineRemindWorker(Context context, WorkerParameters params){
        super(context,params);
    }

    @Override
    protected void onInitializeNotificationIntent(Intent intent) {
        // The value is the key itself; code that reads the intent only needs to see that the extra
        // is present.
        intent.putExtra(EXTRA_KEY_MEDICINE_REMIND,EXTRA_KEY_MEDICINE_REMIND);
    }

    @Override
    protected String getNotificationText(Context context, String time) {
        // The reminder time string fills the format placeholder of the push text resource.
        return String.format(context.getString(R.string.medicine_remind_push_text),time);
    }

    @Override
    protected void showTimeAlert(final FragmentActivity fragmentActivity, String time) {
        // The dialog is shown under the tag "show_time_alert" on the activity's support fragment
        // manager, with the app name as its title.
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                String.format(fragmentActivity.getString(R.string.medicine_remind_dialog_see_text),time),
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        //跳转到用药列表
                        MedicineRemind.sInstance.jump2DrugList(fragmentActivity);
                    }

                    @Override
                    public void doNegativeClick() {
                        MedicineRemind.sInstance.notifyMedicineTimeChange();
                    }
                }).show(fragmentActivity.getSupportFragmentManager(), "show_time_alert");

    }
}
