/*
 * Runs blocking connects one at a time on a single worker thread and hands each resulting session
 * to ready, or each error to failed, on the ui executor. Each start takes a new generation number,
 * and cancel, a newer start or close moves it on. A session from an outdated attempt is closed
 * instead of delivered, and its error is dropped. close also shuts down the worker thread.
 */
package br.com.prinelin.mobile;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class VoiceConnector<T extends AutoCloseable> implements AutoCloseable {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(work ->
            new Thread(work, "Armageddon voice connect"));
    private final Executor ui; private final AtomicLong generation = new AtomicLong(); private volatile boolean closed;
    VoiceConnector(Executor ui) { this.ui = ui; }
    void start(Callable<T> connect, Consumer<T> ready, Consumer<Exception> failed) {
        if (closed) return; long target = generation.incrementAndGet();
        worker.execute(() -> {
            try {
                T session = connect.call();
                // Results of a closed or superseded attempt are closed instead of delivered.
                if (closed || generation.get() != target) { dispose(session); return; }
                ui.execute(() -> {
                    // Checked again on the ui thread because cancel or close can run between the
                    // two checks.
                    if (closed || generation.get() != target) dispose(session);
                    else ready.accept(session);
                });
            } catch (Exception error) {
                if (closed || generation.get() != target) return;
                ui.execute(() -> { if (!closed && generation.get() == target) failed.accept(error); });
            }
        });
    }
    void cancel() { generation.incrementAndGet(); }
    @Override public void close() { closed = true; cancel(); worker.shutdownNow(); }
    private static void dispose(AutoCloseable session) {
        try { session.close(); } catch (Exception ignored) {}
    }
}
