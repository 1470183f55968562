/*
 * Runs an app update check as a background job: onStartJob hands the check to a worker thread and
 * tells the system it is still running, and the worker calls jobFinished when done, asking for a
 * retry if the check threw. onStopJob cancels that task through the shared pending future, and
 * onDestroy stops the worker.
 */
package kr.mirivik.facephoto;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UpdateJob extends JobService {

    /** Single worker keeps at most one update check running. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written by onStartJob and read by onStopJob, holding only the latest submitted check.
     */
    private Future<?> pending;

    /**
     * Kick off an update check. Returning {@code true} tells the system the
     * job is still running and must be closed with {@link #jobFinished}.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AppUpdates.enabled(this)) {
            return false;                      // update checks are turned off
        }
        pending = worker.submit(() -> {
            boolean reschedule = false;
            try {
                AppUpdates.check(this);
            } catch (Exception e) {
                reschedule = true;             // ask the system to retry later
            }
            // After onStopJob cancelled the task, its return value already decides rescheduling,
            // so jobFinished is skipped.
            if (!Thread.currentThread().isInterrupted()) {
                jobFinished(params, reschedule);
            }
        });
        return true;
    }

    /** Called by the system if it has to stop the job before it finished. */
    @Override
    public boolean onStopJob(JobParameters params) {
        Future<?> pending = this.pending;
        if (pending != null) {
            pending.cancel(true);
        }
        return AppUpdates.enabled(this);       // true == reschedule automatically
    }

    @Override
    public void onDestroy() {
        // Interrupts a check still running.
        worker.shutdownNow();
        super.onDestroy();
    }
}
