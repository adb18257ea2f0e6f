/*
 * Schedules and cancels one-shot WorkManager jobs through one shared instance. addTimeWork turns
 * an absolute time into a delay in seconds and enqueues a tagged request whose input carries that
 * exact time for a TimeWorker subclass to read back. cancelByTag removes jobs by the same tag and
 * reports back on the main executor. onLogout cancels every job, and onLogin does nothing.
 */
package com.velvivex.toddlercare.worker;

import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.velvivex.itofoolibrary.BaseApplication;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class TimeManager {
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    public static final TimeManager sInstance = new TimeManager();

    private TimeManager()
    {
    }

    public void onLogin() {
    }

    public void onLogout() {
        // This cancels every job the app has enqueued with WorkManager, not only those added
        // through addTimeWork.
        WorkManager.getInstance(BaseApplication.sharedApplication()).cancelAllWork();
    }

    public void cancelByTag(String tag, final Runnable callback) {
        final ListenableFuture<Operation.State.SUCCESS> result =
                WorkManager.getInstance(BaseApplication.sharedApplication().getApplicationContext())
                        .cancelAllWorkByTag(tag)
                        .getResult();
        // The listener fires once the cancel operation has finished, so get() below returns
        // without waiting; a failed operation makes get() throw, and that is caught.
        result.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    Operation.State.SUCCESS success = result.get();
                    // The callback runs only when the cancel operation reports success, on the
                    // main thread, where its callers' lists live. Failures are only printed.
                    if(success != null && callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(BaseApplication.sharedApplication()));
    }

    public void addTimeWork(GregorianCalendar time, String tag, Class<? extends ListenableWorker> workerClass) {
        GregorianCalendar now = new GregorianCalendar();
        final long currentMills = now.getTimeInMillis();
        final long timeMills = time.getTimeInMillis();
        // Integer division truncates: a time 1500 ms ahead gives a 1 second delay, while one 800
        // ms ahead gives 0 and is dropped by the check below.
        final long periodSec = (timeMills - currentMills) / 1000;
        // Past times, and times less than a second away, are skipped rather than run immediately.
        if (periodSec <= 0) {
            return;
        }

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(workerClass)
                        .setInputData(TimeWorker.createTimeData(timeMills))
                        .setInitialDelay(periodSec, TimeUnit.SECONDS)
                        .addTag(tag)
                        .build();

        WorkManager.getInstance(BaseApplication.sharedApplication()).enqueue(workRequest);
    }
}
