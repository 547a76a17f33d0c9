/*
 * Gives the tests and examples their common steps. reset brings up the content server and returns
 * the app's statics to a fresh process. release, installed and folder write release folders and
 * publish or install them. await pumps the main looper while polling a condition, and screen,
 * click and find walk the view tree for shown TextViews. Tests call reset first, since the other
 * steps expect a running content server and no leftover plan.
 */
package br.com.prinelin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.ContentServer;
import stubs.Publish;

/** Shared steps of the tests and examples: the content stand-in, waiting, and reading the screen. */
public final class Harness {
    /** Starts the content server stand-in and clears the state that a process keeps in statics. */
    public static void reset() throws Exception {
        ContentServer.ensure();
        // Robolectric runs many tests in one JVM, so a plan, a stage, a battery wait or a live
        // game left by one test would otherwise steer the next.
        UpdateManager.plan = UpdateManager.finalPlan = null;
        UpdateManager.pendingPermission = null;
        TransferEngine.stage = "idle";
        BatteryHelp.waiting = false;
        BatteryHelp.afterSettings = null;
        LauncherActivity.GameActivity.existing.clear();
    }

    /** Feeds the microphone a steady tone, at the pace of a real one (16 samples a millisecond). */
    public static void microphoneTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample count carries across reads so the sine continues without a jump between
            // buffers.
            long sample;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Amplitude 3000 at 0.17 radians per sample: at 16 samples a millisecond that is
                // 0.17 × 16000 / 2π, about 433 Hz.
                for (int i = 0; i < size; i++, sample++) data[offset + i] = (short) (3000 * Math.sin(sample * 0.17));
                // Sleeping size/16 ms paces reads like a 16 kHz source, so a 320-sample read
                // sleeps 20 ms. An interrupt ends the read with 0 samples.
                try { Thread.sleep(size / 16); } catch (InterruptedException stop) { return 0; }
                return size;
            }
        });
    }

    /** Runs the main looper until done holds, for 30 s at most. */
    public static void await(BooleanSupplier done) throws Exception {
        // Each round advances looper time by 20 ms but sleeps only 10 ms of real time, so posted
        // delays run ahead while background threads still get real time. The timeout message names
        // TransferEngine's stage and message to show where a download stuck.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out at " + TransferEngine.stage + ": " + TransferEngine.message);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Every text that the activity's window shows, one a line. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** Every text shown below view, one a line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        // Only shown, non-empty TextViews add a line. Children are visited depth first in child
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the shown view whose text is text. */
    public static void click(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no \"" + text + "\" in\n" + screen(activity));
        found.performClick();
    }

    static View find(View view, String text) {
        // Matches the whole text exactly and returns the first shown match in depth-first order,
        // so a label that merely contains the text is not found.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Publishes a full release whose font holds size random bytes, so that the zip keeps its size. */
    public static JSONObject release(String name, int size) throws Exception {
        File folder = folder("text/item_table.txt", "27001\tPoção\n");
        byte[] font = new byte[size];
        // Seeding with name.hashCode() gives the same bytes for the same name, and random bytes
        // barely compress, so release("large", 17 << 20) yields a zip of about 17 MiB.
        new Random(name.hashCode()).nextBytes(font);
        new File(folder, "fonts").mkdirs();
        Files.write(new File(folder, "fonts/tahoma.ttf").toPath(), font);
        return Publish.full(folder, name);
    }

    /** Publishes a release and installs it, so that the launcher finds its content current. */
    public static JSONObject installed(String name) throws Exception {
        JSONObject plan = Publish.latest(release(name, 3000));
        // Installs from the zip that publishing left under the server root into the app's external
        // files dir, with the plan's unpacked size and its JSON.
        ContentFiles.install(new File(ContentServer.ROOT, Publish.RELEASES + name + ".zip"),
                RuntimeEnvironment.getApplication().getExternalFilesDir(null), plan.getLong("unpacked_bytes"), plan.toString());
        return plan;
    }

    /** Writes a release folder from pairs of path and content. */
    public static File folder(String... files) throws Exception {
        File folder = Files.createTempDirectory("release").toFile();
        // Arguments alternate path then content. With no arguments, an empty temporary folder
        // comes back.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return folder;
    }
}
