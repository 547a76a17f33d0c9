package br.com.prinelin.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** Owns exactly one scheduled transfer at a time. */
public final class ContentJob extends JobService {
    /**
     * Volatile so refresh() sees the latest instance.
     */
    private static volatile ContentJob owner;

    private final Handler main = new Handler(Looper.getMainLooper());
    // Starts the transfer once the engine is idle, then reports progress every second.
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            Slot slot = active;
            if (slot == null || !owns(slot)) {
                return;
            }
            // A new slot waits while the engine is still running, such as a superseded transfer
            // winding down, and retries on each one-second tick.
            if (!slot.started && !TransferEngine.running.get()) {
                slot.started = true;
                TransferEngine.execute(ContentJob.this, slot.stop, () -> {
                    // The transfer can complete after this slot was stopped or superseded; without
                    // this check it would clear a newer slot and finish the wrong job. A slot that
                    // is still active but paused still finishes its job.
                    if (active != slot) {
                        return;
                    }
                    report(slot);
                    active = null;
                    owner = null;
                    main.removeCallbacks(this);
                    jobFinished(slot.params, false);
                });
            }
            if (slot.started) {
                report(slot);
            }
            // The loop ends once the slot is stopped or replaced.
            if (owns(slot)) {
                main.postDelayed(this, 1_000);
            }
        }
    };
    private Slot active;

    private static final class Slot {
        final JobParameters params;
        final AtomicBoolean stop = new AtomicBoolean();
        boolean started;
        long reported;

        Slot(JobParameters params) {
            this.params = params;
        }
    }

    private boolean owns(Slot slot) {
        return active == slot && !slot.stop.get();
    }

    /**
     * A missing "request" extra compares as an empty string.
     */
    private boolean matches(Slot slot, JobParameters params) {
        return slot != null
            && slot.params.getJobId() == params.getJobId()
            && slot.params.getExtras().getString("request", "")
                .equals(params.getExtras().getString("request", ""));
    }

    private void report(Slot slot) {
        if (!owns(slot)) {
            return;
        }
        // Reported bytes never go down, even if the engine's counter drops.
        slot.reported = Math.max(slot.reported, TransferEngine.transferred);
        updateTransferredNetworkBytes(slot.params, slot.reported, 0);
        setNotification(slot.params, TransferEngine.NOTICE,
            TransferEngine.notification(this), 0);
    }

    static boolean refresh() {
        ContentJob service = owner;
        if (service == null) {
            return false;
        }
        // May be called from any thread; reporting runs on the main thread. True only means a
        // service exists, not that a report was made.
        service.main.post(() -> {
            Slot slot = service.active;
            if (slot != null && slot.started && service.owns(slot)) {
                service.report(slot);
            }
        });
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (matches(active, params)) {
            return true; // Repeated delivery must not create a second transfer.
        }
        if (active != null) {
            TransferEngine.event(this, "superseded-job");
            ContentTransfer.cancel(active.stop);
            // Its completion callback returns early once its slot is replaced, so it is finished here.
            jobFinished(active.params, false);
        }
        main.removeCallbacks(heartbeat);
        active = new Slot(params);
        owner = this;
        TransferEngine.channel(this);
        setNotification(params, TransferEngine.NOTICE, TransferEngine.notification(this), 0);
        updateTransferredNetworkBytes(params, 0, 0);
        main.post(heartbeat);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Slot slot = active;
        if (!matches(slot, params)) {
            TransferEngine.event(this, "stale-stop:" + params.getStopReason());
            return false; // A retired job instance must not cancel the current one.
        }
        // Cleared before the engine is told to stop, so the heartbeat and completion callback
        // already treat the slot as not owned.
        active = null;
        if (owner == this) {
            owner = null;
        }
        main.removeCallbacks(heartbeat);
        return TransferEngine.systemStopped(this, slot.stop, params.getStopReason());
    }

    @Override
    public void onDestroy() {
        Slot slot = active;
        active = null;
        if (owner == this) {
            owner = null;
        }
        main.removeCallbacks(heartbeat);
        if (slot != null) {
            TransferEngine.event(this, "job-service-destroyed");
            ContentTransfer.cancel(slot.stop);
        }
        super.onDestroy();
    }
}
