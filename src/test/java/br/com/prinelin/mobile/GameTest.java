/*
 * Covers the launcher's path into the game and back. It checks the power-save hint, the PENDING
 * marker and REPORT text written around a start, and what the launcher shows when a marker is left
 * over. It also checks recovery when GameActivity fails to start and the GameSessionService that
 * keeps a minimized game alive. Files are read from the app's internal files dir, the "startup"
 * preferences carry the stored build, and GameActivity.existing holds the live game instance.
 */
package br.com.prinelin.mobile;

import static br.com.prinelin.mobile.Harness.await;
import static br.com.prinelin.mobile.Harness.click;
import static br.com.prinelin.mobile.Harness.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import br.com.prinelin.mobile.LauncherActivity.GameActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    /**
     * Takes the next intent the activity started, so each call consumes one.
     */
    String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void thePowerHintShowsOnceThenTheGameIsLaunchedWithItsReport() throws Exception {
        // Installed, current content lets the launcher skip the download and go straight to the
        // game.
        Harness.installed("launch");
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The hint dialog appears asynchronously, so the looper is pumped until it exists.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(hint).getMessage().toString().startsWith("A economia de energia do celular está ativa."));
        hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(launcher::isFinishing);
        assertEquals(GameActivity.class.getName(), started(launcher));
        // When the launcher hands over, the report already holds the game title and the loading
        // step, and the marker stays until something deletes it.
        assertEquals("Armageddon\nCarregando biblioteca nativa...\n", read(LauncherActivity.REPORT));
        assertTrue(file(LauncherActivity.PENDING).exists());
        file(LauncherActivity.PENDING).delete();
        // With the marker deleted and the dialogs cleared, the second launch is judged alone.
        // Power save is still on, yet no hint appears, because it shows only once.
        ShadowAlertDialog.reset();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(again::isFinishing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLauncherRecreatedUnderThePowerHintStillLaunches() throws Exception {
        Harness.installed("rotated");
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Recreating the launcher while the hint is up must still lead to the game.
        LauncherActivity rotated = controller.recreate().get();
        await(rotated::isFinishing);
        assertEquals(GameActivity.class.getName(), started(rotated));
    }

    @Test
    public void aLiveGameIsBroughtToTheFront() {
        // Setting up a GameActivity records it in existing. A launcher created after that brings
        // it forward with FLAG_ACTIVITY_REORDER_TO_FRONT and is already finishing after onCreate,
        // without any content check.
        Robolectric.buildActivity(GameActivity.class).setup();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        Intent front = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLeftoverMarkerShowsTheReportsLastBytes() throws Exception {
        // Stored build 1 with the marker present leads to the report screen, unlike build 0 in the
        // next test.
        app.getSharedPreferences("startup", Context.MODE_PRIVATE).edit().putInt("build", 1).commit();
        // The report is 20,000 bytes: 8000 a's then 12000 b's. The screen shows only the 12000 b's
        // right after a line break, so only the report's tail is shown, and Copiar diagnóstico
        // copies that same tail.
        Files.write(file(LauncherActivity.REPORT).toPath(), ("a".repeat(8000) + "b".repeat(12000)).getBytes());
        file(LauncherActivity.PENDING).createNewFile();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(screen(launcher).contains("\n" + "b".repeat(12000) + "\nCopiar diagnóstico\nTentar novamente\n"));
        click(launcher, "Copiar diagnóstico");
        assertEquals("b".repeat(12000), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Tentar novamente starts the game again and a new marker is in place.
        click(launcher, "Tentar novamente");
        assertEquals(GameActivity.class.getName(), started(launcher));
        assertTrue(file(LauncherActivity.PENDING).exists());
    }

    @Test
    public void aNewBuildKeepsTheOldReportAndChecksAgain() throws Exception {
        // With stored build 0, the launcher moves the old report to startup-previous.txt, drops
        // the marker and goes on to the normal preparing screen.
        app.getSharedPreferences("startup", Context.MODE_PRIVATE).edit().putInt("build", 0).commit();
        Files.write(file(LauncherActivity.REPORT).toPath(), "old build".getBytes());
        file(LauncherActivity.PENDING).createNewFile();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("old build", read("startup-previous.txt"));
        assertFalse(file(LauncherActivity.PENDING).exists());
        assertTrue(screen(launcher).contains("PREPARANDO SUA AVENTURA"));
    }

    @Test
    public void aGameThatFailsToStartWritesItsFailureAndReturnsToTheLauncher() throws Exception {
        Files.write(file(LauncherActivity.REPORT).toPath(), "Armageddon\n".getBytes());
        // A String stored under volume in the voice preferences makes GameActivity's start throw
        // ClassCastException. The activity appends it to the report as Falha Android after a blank
        // line, returns to the launcher and clears existing.
        app.getSharedPreferences("voice", Context.MODE_PRIVATE).edit().putString("volume", "alto").commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(read(LauncherActivity.REPORT).startsWith("Armageddon\n\nFalha Android: java.lang.ClassCastException"));
        assertEquals(LauncherActivity.class.getName(), started(game));
        assertTrue(game.isFinishing());
        assertNull(GameActivity.existing.get());
    }

    @Test
    public void aMinimizedGameKeepsItsSessionUntilItReturns() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        game.pause();
        // Pausing the game starts GameSessionService. The test must create the service itself from
        // that intent, because the start is only recorded.
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(GameSessionService.class.getName(), keep.getComponent().getClassName());
        ServiceController<GameSessionService> session = Robolectric.buildService(GameSessionService.class, keep).create().startCommand(0, 1);
        assertEquals("Armageddon em segundo plano", shadowOf(session.get()).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        // The session service holds a wake lock while the game is in the background. Destroying
        // the service releases it.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        game.resume();
        assertEquals(GameSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        session.destroy();
        assertFalse(wake.isHeld());
        // A pause quickly followed by a resume sends no stop, since a service started for the
        // foreground must still reach startForeground. When it arrives late, it enters the
        // foreground and then stops itself.
        game.pause();
        Intent quick = shadowOf(app).getNextStartedService();
        game.resume();
        assertNull("a pending foreground start is not stopped before it can enter the foreground", shadowOf(app).getNextStoppedService());
        GameSessionService late = Robolectric.buildService(GameSessionService.class, quick).create().startCommand(0, 2).get();
        assertEquals(GameSessionService.ID, shadowOf(late).getLastForegroundNotificationId());
        assertTrue(shadowOf(late).isStoppedBySelf());
        game.pause();
        GameSessionService removed = Robolectric.buildService(GameSessionService.class).create().startCommand(0, 3).get();
        // Removing the task stops the session service as well.
        removed.onTaskRemoved(new Intent());
        assertTrue(shadowOf(removed).isStoppedBySelf());
    }
}
