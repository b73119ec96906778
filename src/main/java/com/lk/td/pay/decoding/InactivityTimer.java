/*
 * Keeps one pending task that runs a FinishListener for the activity after 5 minutes. Each
 * onActivity call cancels it and schedules it again, and shutdown cancels it and stops the
 * scheduler for good.
 */
package com.lk.td.pay.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 扫描界面一段时间没有扫到结果时关闭该界面，以免相机一直开着
 */
public final class InactivityTimer {

    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    /**
     * Single daemon thread, so a pending timer never keeps the process alive.
     */
    private final ScheduledExecutorService inactivityTimer = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final Activity activity;
    private ScheduledFuture<?> inactivityFuture = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /**
     * 重新开始计时
     */
    public void onActivity() {
        // Cancelling first keeps at most one pending task, so the 5 minutes always count from the
        // latest call.
        cancel();
        // Scheduling on a shut-down executor throws RejectedExecutionException, so after shutdown,
        // calls do nothing.
        if (!inactivityTimer.isShutdown()) {
            inactivityFuture = inactivityTimer.schedule(new FinishListener(activity),
                    INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void cancel() {
        if (inactivityFuture != null) {
            // true interrupts the task if it is already running.
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }

    public void shutdown() {
        cancel();
        inactivityTimer.shutdown();
    }
}
