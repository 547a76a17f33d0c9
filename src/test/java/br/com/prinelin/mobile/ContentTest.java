/*
 * Covers the content download from the offer to the game start. A test publishes a release or a
 * patch and presses the launcher's offer, then acts as JobScheduler: it reads the pending
 * TransferEngine.JOB, builds a ContentJob and calls onStartJob or onStopJob with those parameters.
 * Results are read from TransferEngine's static stage, running and message, the "events" log in
 * its preferences, the screen and ContentFiles.installedSha. A .zip.fail file beside a release zip
 * lists faults, one per line, for the content server to apply to that zip's downloads.
 */
package br.com.prinelin.mobile;

import static br.com.prinelin.mobile.Harness.await;
import static br.com.prinelin.mobile.Harness.click;
import static br.com.prinelin.mobile.Harness.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ContentServer;
import stubs.Publish;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    Application app;
    File files;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        app = RuntimeEnvironment.getApplication();
        // Downloads, .part files, installed content and its recorded hash all live under the app's
        // external files dir, so the assertions read them from here.
        files = app.getExternalFilesDir(null);
    }

    /** Publishes plan, starts the launcher and presses "Baixar e preparar" on its offer. */
    LauncherActivity download(JSONObject plan) throws Exception {
        Publish.latest(plan);
        return press(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    /** Presses "Baixar e preparar" once the launcher offers it, and refuses notifications. */
    LauncherActivity press(LauncherActivity launcher) throws Exception {
        // The offer appears only after the launcher's asynchronous check, so the looper is pumped
        // until it shows.
        await(() -> screen(launcher).contains("Baixar e preparar"));
        click(launcher, "Baixar e preparar");
        // Delivers a denied POST_NOTIFICATIONS answer with request code 1301, as a user refusing
        // the prompt would. The tests then expect the download to go on without notifications.
        launcher.onRequestPermissionsResult(1301, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_DENIED});
        return launcher;
    }

    /** Plays Android's part: the parameters of the job that is scheduled now. */
    JobParameters scheduled() {
        // Idling first lets any scheduling step posted to the main thread happen before the
        // pending job is read. The job's extras, including its request value, become the
        // parameters the engine sees.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JobInfo info = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(TransferEngine.JOB);
        return parameters(info.getExtras());
    }

    /**
     * Builds JobParameters directly with the engine's job id and the given extras, leaving the
     * other arguments empty, because nothing in the test runs scheduled jobs by itself.
     */
    static JobParameters parameters(PersistableBundle extras) {
        return new JobParameters(null, null, TransferEngine.JOB, extras, new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    static JobParameters stopped(JobParameters parameters, int reason) {
        // onStopJob reads this reason. The tests pass STOP_REASON_CONSTRAINT_CONNECTIVITY to act
        // as a lost connection.
        parameters.setStopReason(reason, 0, "test");
        return parameters;
    }

    ContentJob job(JobParameters parameters) {
        ContentJob job = Robolectric.buildService(ContentJob.class).create().get();
        // A true return means the work goes on in the background and ends later through
        // jobFinished, which the shadow records for getIsJobFinished.
        assertTrue(job.onStartJob(parameters));
        return job;
    }

    void faults(String name, String faults) throws Exception {
        // The fault list is written as the file's whole content, so each call replaces any earlier
        // list for that release.
        Files.write(new File(ContentServer.ROOT, Publish.RELEASES + name + ".zip.fail").toPath(), faults.getBytes());
    }

    String gameStarted(LauncherActivity launcher) throws Exception {
        // The launcher finishes after it starts the game, so isFinishing marks the moment the
        // started intent can be read.
        await(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aLargeReleaseIsDownloadedInPartsInstalledAndTheGameStarts() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // With power save on, pressing the offer first shows the energy-saving warning. Its
        // negative button is what lets the download go ahead here.
        shadowOf(power).setIsPowerSaveMode(true);
        // 17 << 20 is 17,825,792 bytes of random font data, large enough for the engine to take
        // the download in parts.
        JSONObject plan = Harness.release("large", 17 << 20);
        LauncherActivity launcher = download(plan);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("Economia de energia ativa"));
        shadowOf(power).setIsPowerSaveMode(false);
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The job built from the scheduled parameters must finish without asking for a reschedule
        // once the game starts.
        ContentJob job = job(scheduled());
        assertEquals(LauncherActivity.GameActivity.class.getName(), gameStarted(launcher));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // The unpacked font under data/ keeps exactly its 17,825,792 bytes.
        assertEquals(17 << 20, new File(files, "data/fonts/tahoma.ttf").length());
        assertEquals(plan.getString("sha256"), ContentFiles.installedSha(files));
        // The partial file is named content-<sha256>.part, so a finished install leaves none
        // behind for that hash.
        assertFalse(new File(files, "content-" + plan.getString("sha256") + ".part").exists());
    }

    @Test
    public void aLauncherRecreatedUnderTheDownloadWarningStillDownloads() throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Publish.latest(Harness.release("rotated", 3000));
        // The ActivityController is kept so the launcher can be recreated while the warning dialog
        // is up, as a rotation would.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        press(controller.get());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The recreated launcher offers again, and pressing it must still schedule the job
        // although the first press left its warning showing.
        press(controller.recreate().get());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(TransferEngine.JOB));
    }

    @Test
    public void aSingleStreamResumesFromThePartialFileAndRetriesServerErrors() throws Exception {
        JSONObject plan = Harness.release("stream", 400_000);
        // The published zip is read back so its first 100,000 bytes can be planted as a partial
        // download under the name the engine resumes from.
        byte[] zip = Files.readAllBytes(new File(ContentServer.ROOT, Publish.RELEASES + "stream.zip").toPath());
        try (FileOutputStream part = new FileOutputStream(new File(files, "content-" + plan.getString("sha256") + ".part"))) {
            part.write(zip, 0, 100_000);
        }
        // The first two downloads meet the faults 503 and short. The engine must get past both and
        // still finish from the 100,000 bytes already on disk.
        faults("stream", "503\nshort\n");
        // Storing the plan and starting ContentService directly reaches the engine without the
        // launcher or a job. commit makes the write visible before the service reads it.
        TransferEngine.prefs(app).edit().putString("plan", plan.toString()).commit();
        Robolectric.buildService(ContentService.class).create().startCommand(0, 1);
        await(() -> !TransferEngine.running.get() && TransferEngine.stage.equals("ready"));
        assertEquals(plan.getString("sha256"), ContentFiles.installedSha(files));
        assertTrue(TransferEngine.prefs(app).getString("events", "").contains("worker-start"));
    }

    @Test
    public void aDownloadThatFailsItsHashIsDeletedAndPauses() throws Exception {
        // Replacing the published sha256 makes the downloaded bytes fail the hash check.
        JSONObject plan = Harness.release("corrupt", 3000).put("sha256", "0".repeat(64));
        TransferEngine.prefs(app).edit().putString("plan", plan.toString()).commit();
        Robolectric.buildService(ContentService.class).create().startCommand(0, 1);
        await(() -> !TransferEngine.running.get() && TransferEngine.stage.equals("paused"));
        assertEquals("O arquivo não passou na verificação. Tente baixar novamente.", TransferEngine.message);
        // The failed file is deleted rather than kept for resuming, and no install is recorded.
        assertFalse(new File(files, "content-" + "0".repeat(64) + ".part").exists());
        assertEquals("", ContentFiles.installedSha(files));
    }

    @Test
    public void anUnsafeZipEntryIsRefused() throws Exception {
        File zip = new File(files, "unsafe.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose path climbs out with ../ must make install throw IOException before
            // anything is written outside the target folder.
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write("x".getBytes());
        }
        try {
            ContentFiles.install(zip, files, 1, "{}");
            fail();
        } catch (java.io.IOException refused) {
            assertEquals("Arquivo de conteúdo inválido", refused.getMessage());
        }
        assertFalse(new File(files, "escape.txt").exists());
    }

    @Test
    public void pausingOnScreenKeepsTheBytesAndRetomarFinishes() throws Exception {
        JSONObject plan = Harness.release("pausing", 400_000);
        // One short fault puts the download into reconnecting, which gives the test time to press
        // Pausar while the first job still runs.
        faults("pausing", "short\n");
        LauncherActivity launcher = download(plan);
        ContentJob first = job(scheduled());
        await(() -> screen(launcher).contains("Reconectando o download"));
        click(launcher, "Pausar");
        // Pausing from the screen must both end the running job and show the paused state.
        await(() -> shadowOf(first).getIsJobFinished() && screen(launcher).contains("Download pausado"));
        long saved = new File(files, "content-" + plan.getString("sha256") + ".part").length();
        // Some but not all bytes stay in the .part file. The failure message shows saved against
        // total.
        assertTrue(saved + " of " + plan.getLong("bytes"), saved > 0 && saved < plan.getLong("bytes"));
        // The diagnostic line copies a report to the clipboard that names the stage and the source
        // of the pause.
        click(launcher, "Toque aqui para copiar o diagnóstico");
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.contains("Etapa: paused") && report.contains("pause:screen"));
        // The job scheduled while paused and the one scheduled by Retomar must carry different
        // request values, which is how a newer job is told apart from a superseded one.
        JobParameters paused = scheduled();
        click(launcher, "Retomar");
        JobParameters resumed = scheduled();
        assertFalse(paused.getExtras().getString("request").equals(resumed.getExtras().getString("request")));
        job(resumed);
        assertEquals(LauncherActivity.GameActivity.class.getName(), gameStarted(launcher));
    }

    @Test
    public void theNotificationsPausarPauses() throws Exception {
        JSONObject plan = Harness.release("notified", 400_000);
        // Two 503 faults hold the engine in a retry: stage long enough for the notification to
        // carry its actions.
        faults("notified", "503\n503\n");
        download(plan);
        job(scheduled());
        await(() -> TransferEngine.stage.startsWith("retry:"));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // Action 0 of the notification with id TransferEngine.NOTICE is Pausar. Sending its
        // PendingIntent must pause the download just as the screen button does, logged as
        // pause:notification.
        android.app.Notification.Action pause = shadowOf(notices).getNotification(TransferEngine.NOTICE).actions[0];
        assertEquals("Pausar", pause.title);
        pause.actionIntent.send();
        await(() -> !TransferEngine.running.get() && TransferEngine.stage.equals("paused"));
        assertTrue(TransferEngine.prefs(app).getString("events", "").contains("pause:notification"));
    }

    @Test
    public void aPatchOverItsBaseIsDownloadedAloneAndOverlaid() throws Exception {
        JSONObject base = Harness.release("base", 3000);
        // Installs the base directly, as if an earlier download had finished, so the patch finds
        // its base in place.
        ContentFiles.install(new File(ContentServer.ROOT, Publish.RELEASES + "base.zip"), files,
                base.getLong("unpacked_bytes"), base.toString());
        // The patch folder holds only item_table.txt, so the font checked below must still be the
        // base's 3000 bytes.
        File patchFolder = Harness.folder("text/item_table.txt", "27007\tPoção de Vida XXL\n" + "x".repeat(3000));
        JSONObject patch = Publish.patch(patchFolder, "patch", base);
        LauncherActivity launcher = download(patch);
        job(scheduled());
        assertEquals(LauncherActivity.GameActivity.class.getName(), gameStarted(launcher));
        assertTrue(new String(Files.readAllBytes(new File(files, "data/text/item_table.txt").toPath()), "UTF-8").startsWith("27007\t"));
        assertEquals(3000, new File(files, "data/fonts/tahoma.ttf").length());
        assertEquals(patch.getString("sha256"), ContentFiles.installedSha(files));
    }

    @Test
    public void aPatchOverAnotherBaseInstallsTheBaseThenTheBundledCatalog() throws Exception {
        JSONObject base = Harness.release("catalog-base", 3000);
        File catalog = Harness.folder();
        new File(catalog, "text").mkdirs();
        // The patch carries the app's bundled content-patch catalog. Its base is only published,
        // never installed, so the download must bring the base first and then overlay this patch.
        Files.copy(new File("src/main/assets/content-patch/item_table.txt").toPath(), new File(catalog, "text/item_table.txt").toPath());
        JSONObject patch = Publish.patch(catalog, "catalog-patch", base);
        LauncherActivity launcher = download(patch);
        job(scheduled());
        assertEquals(LauncherActivity.GameActivity.class.getName(), gameStarted(launcher));
        assertEquals(patch.getString("sha256"), ContentFiles.installedSha(files));
        // No post-install-patch key may remain in the engine's preferences once the install
        // completes.
        assertFalse(TransferEngine.prefs(app).contains("post-install-patch"));
        // Deleting the start marker left by the first launch lets a new launcher find the content
        // current and start the game again without another download.
        new File(app.getFilesDir(), LauncherActivity.PENDING).delete();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(LauncherActivity.GameActivity.class.getName(), gameStarted(again));
    }

    @Test
    public void aConnectivityStopRetriesTwiceThenWaitsForRetomar() throws Exception {
        JSONObject plan = Harness.release("stops", 400_000);
        // Five 503 faults keep every attempt failing, so the job is still running each time the
        // test stops it.
        faults("stops", "503\n503\n503\n503\n503\n");
        download(plan);
        JobParameters parameters = scheduled();
        ContentJob job = job(parameters);
        for (String expected : new String[]{"Retomada automática 1 de 2", "Retomada automática 2 de 2", "Toque em Retomar"}) {
            await(() -> TransferEngine.running.get());
            // Each stop acts as a lost connection. The boolean returned is onStopJob's request to
            // be rescheduled.
            boolean again = job.onStopJob(stopped(parameters, JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY));
            await(() -> !TransferEngine.running.get());
            assertTrue(TransferEngine.message, TransferEngine.message.contains(expected));
            // The first two stops ask for a reschedule, with messages counting 1 of 2 and 2 of 2.
            // The third returns false and tells the user to tap Retomar.
            assertEquals(!expected.startsWith("Toque"), again);
            // When a reschedule was asked for, the same parameters are started again, as the
            // scheduler would do.
            if (again) assertTrue(job.onStartJob(parameters));
        }
    }

    @Test
    public void aStopForASupersededJobLeavesTheNewOneRunning() throws Exception {
        JSONObject plan = Harness.release("superseded", 400_000);
        faults("superseded", "503\n");
        download(plan);
        JobParameters old = scheduled();
        ContentJob job = job(old);
        await(() -> TransferEngine.stage.startsWith("retry:"));
        PersistableBundle newer = new PersistableBundle();
        newer.putString("request", "newer");
        // A start with the request value newer supersedes the running job. The old job is finished
        // at once and the work keeps going.
        assertTrue(job.onStartJob(parameters(newer)));
        assertTrue("the superseded job is finished", shadowOf(job).getIsJobFinished());
        // Clears the shadow's finished flag so the wait below sees only a finish that comes after
        // the stale stop.
        ReflectionHelpers.setField(shadowOf(job), "isJobFinished", false);
        // A stop that carries the old parameters returns false and must not end the newer work,
        // which reaches ready and logs superseded-job.
        assertFalse(job.onStopJob(stopped(old, JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY)));
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals("ready", TransferEngine.stage);
        assertTrue(TransferEngine.prefs(app).getString("events", "").contains("superseded-job"));
    }
}
