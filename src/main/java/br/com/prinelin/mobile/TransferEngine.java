/*
 * Downloads, verifies and installs one content package described by a JSON plan, reporting
 * progress through static volatile fields, the "content-transfer" preferences and one ongoing
 * notification. begin validates and stores the plan and marks it queued, then schedules a
 * user-initiated job from API 34 or starts the foreground service below it. execute is the worker
 * body: it claims the running flag, reads the stored plan back, fetches, hashes and installs on
 * its own thread, then stores the final state and posts a callback to the main thread. pause and
 * systemStopped both cancel through the current stop token. restore reloads stored state after a
 * restart while no worker runs.
 */
package br.com.prinelin.mobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class TransferEngine {
    /**
     * Because JOB is a fixed id, scheduling again replaces a pending job with the same id instead
     * of adding a second one.
     */
    static final int JOB = 1301, NOTICE = 1302;
    static final String CHANNEL = "armageddon-download";
    /**
     * Set by the compareAndSet in execute and cleared only at the end of that worker's finally
     * block, so it is the guard that allows one worker at a time.
     */
    static final AtomicBoolean running = new AtomicBoolean();
    /**
     * Written by the worker and pause, and read by the notification builder. Each field is visible
     * across threads on its own, but a group of them is not read as one consistent snapshot.
     */
    static volatile String stage = "idle", message = "";
    static volatile long done, total, transferred; static volatile double speed;
    /**
     * Stop flag of the current worker, or null between runs; pause cancels through it.
     */
    static volatile AtomicBoolean token;
    /**
     * Keyed by the stop token object itself, so the finally block in execute shows the system-stop
     * text instead of the message of the exception that the cancel caused.
     */
    static final ConcurrentHashMap<AtomicBoolean, String> stopMessages = new ConcurrentHashMap<>();

    /**
     * Runs only when no worker is active, since a live worker's in-memory values are newer than
     * the stored ones. Missing keys fall back to idle, an empty message and zero counts.
     */
    static void restore(Context context) {
        if (!running.get()) {
            stage = prefs(context).getString("stage", "idle");
            message = prefs(context).getString("message", "");
            done = prefs(context).getLong("done", 0);
            total = prefs(context).getLong("total", 0);
        }
    }

    /**
     * Returns whether the job should be rescheduled; a null token returns false and records
     * nothing. Example: retries 0 with reason 7 gives retry true, the text "1 de 2" and a stored
     * counter of 1; once the counter reaches 2 no retry is granted and it stays at 2.
     */
    static boolean systemStopped(Context context, AtomicBoolean stop, int reason) {
        if (stop == null) return false;
        event(context, "android-stop:" + reason);
        int retries = prefs(context).getInt("system-retries", 0);
        boolean retry = TransferPolicy.reschedule(reason, retries);
        final String text;
        // The text is chosen by reason code alone; every code not listed gets the generic text
        // with the code included.
        if (reason == 11) text = "O Android restringiu o app em segundo plano. Nas configurações de bateria do Armageddon, escolha Sem restrições.";
        else if (reason == 7) text = "O Android interrompeu o download após uma mudança de conexão.";
        else if (reason == 1 || reason == 13)
            text = "Download pausado. Seu progresso foi salvo.";
        else text = "O Android interrompeu a tarefa (código " + reason + "). Seu progresso foi salvo.";
        final String notice = retry
                ? text + " Retomada automática " + (retries + 1) + " de 2; você também pode tocar em Retomar."
                : text + " Toque em Retomar quando puder continuar.";
        // Must be in the map before the cancel below, so the message is there when the worker's
        // finally block looks it up.
        stopMessages.put(stop, notice + " [Android " + reason + "]");
        // commit writes synchronously, so the paused stage and the retry counter are stored before
        // this method returns.
        prefs(context).edit().putInt("system-retries", retry ? retries + 1 : retries)
                .putString("stage", "paused").putString("message", notice + " [Android " + reason + "]").commit();
        ContentTransfer.cancel(stop);
        return retry;
    }

    /**
     * One private file holds every piece of shared state: plan, stage, message, done, total,
     * system-retries, the event log and post-install-patch.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("content-transfer", Activity.MODE_PRIVATE);
    }

    /**
     * Throws on any plan outside the accepted shape: a missing key (org.json getters throw), a
     * malformed URL, or a value outside the checked ranges. Port -1 means the URL names no port,
     * so an explicit ":443" is rejected as well.
     */
    static void validate(JSONObject plan) throws Exception {
        URL source = new URL(plan.getString("url"));
        if (plan.getInt("schema") != 1 || !plan.optBoolean("data_only")
                || plan.getLong("bytes") < 1_000 || plan.getLong("bytes") > 6_000_000_000L
                || plan.getLong("unpacked_bytes") < 1 || plan.getLong("unpacked_bytes") > 10_000_000_000L
                || !plan.getString("sha256").matches("[a-f0-9]{64}") || !source.getProtocol().equals("https")
                || !source.getHost().equals("content-host.example") || source.getPort() != -1
                || !source.getPath().startsWith("/mobile/content/releases/"))
            throw new IOException("Pacote de atualização inválido");
        // A patch plan also needs a 64-character lowercase hex base hash; a missing key fails the
        // pattern.
        if (plan.optBoolean("patch_only") && !plan.optString("base_sha256").matches("[a-f0-9]{64}"))
            throw new IOException("Correção de arquivos inválida");
    }

    static boolean active(Context context) { return running.get(); }

    /**
     * The plan is validated before anything is stored, so an invalid plan throws and leaves state
     * unchanged. If a worker is already running, it returns without touching the stored plan.
     */
    static void begin(Activity activity, JSONObject plan) throws Exception {
        validate(plan);
        if (active(activity)) return;
        // The retry counter is reset so each run started here gets fresh automatic retries. commit
        // makes the plan readable by the worker before it starts.
        prefs(activity).edit().putString("plan", plan.toString()).putString("stage", "queued")
                .putString("message", "").putInt("system-retries", 0).commit();
        stage = "queued"; message = ""; done = 0; total = plan.getLong("bytes");
        // The channel has to exist before the service or job posts its notification.
        channel(activity);
        // From API 34 the transfer runs as a user-initiated job; each begin is a new request, so a
        // resume is not taken for a repeated delivery of the last one.
        if (Build.VERSION.SDK_INT >= 34) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("request", UUID.randomUUID().toString());
            ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(
                    new JobInfo.Builder(JOB, new ComponentName(activity, ContentJob.class))
                            .setUserInitiated(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setExtras(extras).build());
        } else activity.startForegroundService(new Intent(activity, ContentService.class));
    }

    /**
     * Synchronized because it reads, appends and writes back the log, so concurrent callers could
     * drop lines. Example: with 1,100 characters, the cut starts at the first newline at or after
     * index 76. Because the text always ends in a newline, one entry longer than 1024 characters
     * leaves the log empty.
     */
    static synchronized void event(Context context, String value) {
        long now = System.currentTimeMillis();
        String history = prefs(context).getString("events", "") + now + ' ' + value + '\n';
        // Keep only the most recent whole lines within 1024 characters.
        if (history.length() > 1024) history = history.substring(history.indexOf('\n', history.length() - 1024) + 1);
        prefs(context).edit().putString("events", history).putString("last-event", value).putLong("event-time", now).apply();
    }

    static void pause(Context context) { pause(context, "screen"); }
    /**
     * Stopping the service only affects the path below API 34. The worker's finally block later
     * stores its own stage and message, so the text set here can be replaced.
     */
    static void pause(Context context, String source) {
        event(context, "pause:" + source);
        ContentTransfer.cancel(token);
        context.stopService(new Intent(context, ContentService.class));
        stage = "paused";
        message = "Seu progresso foi salvo. Toque em Retomar.";
        prefs(context).edit().putString("stage", stage).putString("message", message).apply();
    }

    /**
     * Creating a channel that already exists only updates it, so this is called on every begin.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Download do Armageddon", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Progresso e preparação dos arquivos do jogo");
        channel.setShowBadge(false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Any stage not listed, such as queued, download or idle, gets the downloading title.
     */
    static String title() {
        return stage.startsWith("retry:") ? "Reconectando o download"
                : stage.equals("assemble") ? "Reunindo o download"
                : stage.equals("verify") ? "Verificando arquivos"
                : stage.equals("install") ? "Preparando o jogo"
                : stage.equals("ready") ? "Armageddon está pronto"
                : stage.equals("paused") ? "Download pausado" : "Baixando Armageddon";
    }

    /**
     * Marked ongoing while the worker runs or the transfer is queued. The bar is scaled to
     * 0..1000: done 300,000,000 of total 1,200,000,000 gives 250. Math.min caps it at 1000 if done
     * passes total, and a total of zero or less shows an indeterminate bar.
     */
    static Notification notification(Context context) {
        Intent open = new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title()).setContentIntent(openIntent)
                .setOnlyAlertOnce(true).setOngoing(running.get() || stage.equals("queued"))
                .setCategory(Notification.CATEGORY_PROGRESS).setColor(0xFFCBA66B);
        if (stage.equals("ready")) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("Toque para abrir o jogo").setAutoCancel(true);
        } else if (stage.equals("paused")) {
            builder.setContentText(message).setAutoCancel(true);
        } else {
            builder.setContentText(UpdateManager.size(done) + " / " + UpdateManager.size(total))
                    .setProgress(1_000, total > 0 ? (int) Math.min(1_000, done * 1_000 / total) : 0,
                            total <= 0);
            // The Pause action appears only in in-progress states and is delivered to
            // TransferPause.
            PendingIntent pause = PendingIntent.getBroadcast(context, 1, new Intent(context, TransferPause.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, "Pausar", pause).build());
        }
        return builder.build();
    }

    static void notifyState(Context context) {
        // A SecurityException is swallowed because update calls this, and an exception there would
        // abort the download.
        try { ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTICE, notification(context)); } catch (SecurityException ignored) {}
    }

    /**
     * If a worker is already running, then runs at once on the caller's thread and nothing new
     * starts. Only the application context is captured by the thread.
     */
    static void execute(Context context, AtomicBoolean stop, Runnable then) {
        Context application = context.getApplicationContext();
        if (!running.compareAndSet(false, true)) { then.run(); return; }
        // token is set before the thread starts, so a pause that arrives right away can still
        // cancel this run.
        token = stop; transferred = 0;
        event(application, "worker-start");
        new Thread(() -> {
            try {
                SharedPreferences preferences = prefs(application);
                // The stored plan is validated again; a missing plan parses as "{}" and fails,
                // which ends the run as paused with that error.
                JSONObject plan = new JSONObject(preferences.getString("plan", "{}"));
                validate(plan);
                File data = application.getExternalFilesDir(null);
                // Holds the time and byte count of the last speed sample.
                long[] rate = {SystemClock.elapsedRealtime(), 0};
                if (data == null) throw new IOException("Armazenamento indisponível");
                ContentFiles.recover(data);
                ContentFiles.clearStaging(data);
                long size = plan.getLong("bytes"), unpacked = plan.getLong("unpacked_bytes");
                String hash = plan.getString("sha256");
                // The file name carries the hash, so a different package never reuses this partial
                // file.
                File source = new File(data, "content-" + hash + ".part");
                // Remaining download, the unpacked content and a 100 MB margin.
                long needed = Math.max(0, size - ContentParallel.cached(source, size)) + unpacked + 100_000_000L;
                if (data.getUsableSpace() < needed) throw new IOException("Libere " +
                        UpdateManager.size(needed) + " no aparelho para continuar.");
                final long updateStep = 750;
                // One-element arrays so the anonymous Progress can update them.
                final long[] painted = {0}; final String[] shown = {""};
                ContentTransfer.Progress progress = new ContentTransfer.Progress() {
                    public synchronized void received(long count) {
                        transferred += count;
                    }
                    public synchronized void update(String phase, long n, long t) throws IOException {
                        ContentTransfer.check(stop);
                        stage = phase; done = n; total = t;
                        long now = SystemClock.elapsedRealtime();
                        if (phase.equals("download")) {
                            // The first download report only seeds the sample, and seeding repeats
                            // while the count is 0. Example: 10,000,000 to 14,000,000 bytes over
                            // 2,000 ms gives 2,000,000 bytes per second.
                            if (rate[1] == 0) { rate[0] = now; rate[1] = n; }
                            else if (now - rate[0] >= 1_000) {
                                speed = (n - rate[1]) * 1_000.0 / (now - rate[0]);
                                rate[0] = now; rate[1] = n;
                            }
                        }
                        // Stored state and the notification refresh at most every 750 ms, but at
                        // once on a phase change so stage switches are not delayed.
                        if (now - painted[0] >= updateStep || !phase.equals(shown[0])) {
                            painted[0] = now; shown[0] = phase;
                            prefs(application).edit().putString("stage", phase).putLong("done", n).putLong("total", t).apply();
                            notifyState(application);
                        }
                    }
                };
                ContentTransfer.fetch(new URL(plan.getString("url")), source, size, stop, progress);
                if (!ContentTransfer.hash(source, stop, progress).equals(hash)) {
                    // The bad file is deleted so the next attempt downloads again; if the delete
                    // fails, a different error is reported instead.
                    if (!source.delete()) throw new IOException("Não foi possível limpar o arquivo inválido");
                    throw new IOException("O arquivo não passou na verificação. Tente baixar novamente.");
                }
                if (plan.optBoolean("patch_only")) {
                    ContentFiles.installPatch(source, data, unpacked, plan.getString("base_sha256"),
                            plan.toString(), progress);
                } else {
                    ContentFiles.install(source, data, unpacked, plan.toString(), progress);
                    // A stored catalog patch is applied only after a full install. It must be a
                    // valid patch plan whose base hash equals the package just installed.
                    String catalogText = prefs(application).getString("post-install-patch", "");
                    if (!catalogText.isEmpty()) {
                        JSONObject catalog = new JSONObject(catalogText);
                        validate(catalog);
                        if (!catalog.optBoolean("patch_only")
                                || !hash.equals(catalog.getString("base_sha256")))
                            throw new IOException("Correção do catálogo não corresponde a esta versão");
                        try (InputStream bundledCatalog = application.getAssets()
                                .open("content-patch/item_table.txt")) {
                            ContentFiles.installLocalPatch(data, catalog.getLong("unpacked_bytes"),
                                    hash, catalog.toString(), bundledCatalog, progress);
                        }
                        // Removed only after it installs, so a failed run keeps it for the next
                        // attempt.
                        prefs(application).edit().remove("post-install-patch").commit();
                    }
                }
                source.delete();
                stage = "ready"; message = "Arquivos conferidos. Sua aventura está pronta.";
                done = total; speed = 0;
            } catch (Exception error) {
                // Every failure, including cancellation, ends as paused. A null exception message
                // is replaced by a generic connection hint.
                stage = "paused";
                message = error.getMessage() == null ? "Confira sua conexão e toque em Retomar."
                        : error.getMessage();
            } finally {
                String reason = stopMessages.remove(stop);
                // A system-stop text takes priority over the error message.
                if (reason != null) { stage = "paused"; message = reason; }
                token = null;
                // State is stored before running is cleared, so a restore that sees no worker
                // reads the final values. Notifying after the flag is cleared makes the final
                // notification dismissible.
                prefs(application).edit().putString("stage", stage).putString("message", message)
                        .putLong("done", done).putLong("total", total).commit();
                running.set(false); notifyState(application);
                new Handler(Looper.getMainLooper()).post(then);
            }
        }, "Armageddon-background-download").start();
    }
}
