/*
 * Runs AppUpdater.perform on a worker thread when the job starts, using AppUpdater.BUSY as a
 * shared flag so only one update runs at a time, and reports through jobFinished whether a retry
 * is needed.
 */
package com.zenmedor.updates;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs a background update as a scheduled job unless the app is in the foreground or an update
is already running; a failed attempt asks for the job to be rescheduled. */
public final class UpdateJobService extends JobService {
    private Thread worker;
    @Override public boolean onStartJob(final JobParameters parameters) {
        // Returning false tells the scheduler no work is in progress, so BUSY stays untouched.
        if (AppUpdater.foreground() || !AppUpdater.BUSY.compareAndSet(false, true)) return false;
        worker = new Thread(() -> {
            boolean retry = false;
            try { AppUpdater.perform(UpdateJobService.this, true, false, false); }
            catch (Exception e) { retry = true; }
            finally {
                AppUpdater.BUSY.set(false);
                // After onStopJob interrupts the worker, jobFinished is skipped because the stop
                // already answered the scheduler.
                if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, retry);
            }
        }, "Ardent-background-update");
        worker.start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        if (worker != null) worker.interrupt();
        // Returning true asks the scheduler to run the job again later.
        return true;
    }
}
