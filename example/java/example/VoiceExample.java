/*
 * Makes GameActivity's voice calls in the order a running game makes them, against a local
 * VoiceServer that knows player 1, Ana. After RECORD_AUDIO is granted and the microphone is fed a
 * tone, it reports state, layout and session, then holds the first icon of the popup the activity
 * opened. It prints voiceSpeakers(), the second text line of the voice settings dialog and how
 * many frames the server took from player 1. Releasing the icon, finishing the activity and
 * closing the server end the run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import br.com.prinelin.mobile.Harness;
import br.com.prinelin.mobile.LauncherActivity.GameActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VoiceServer;

/**
 * Plays the engine's part in the voice chat and no more: starts GameActivity, reports the game
 * online, its layout and the voice session that the game server issued, against the voice
 * stand-in; feeds the microphone a tone, holds the mic icon and prints the voice status and
 * voiceSpeakers().
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
    /**
     * The same key is registered for player 1 on the server and passed in voiceAuth, so the
     * session the game reports matches the one the server holds.
     */
    static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Test
    public void voice() throws Exception {
        try (VoiceServer server = new VoiceServer()) {
            server.player(1, "Ana", KEY);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Harness.microphoneTone();
            System.out.println("voiceState(true) -> " + game.voiceState(true));
            game.voiceLayout(20, 400, 48, 320, 470);
            game.voiceAuth(KEY, 1, "127.0.0.1", server.port());
            idle(200);
            // The popup's child 0 is the mic icon. A raw ACTION_DOWN keeps it held until the
            // matching ACTION_UP near the end.
            ViewGroup icons = (ViewGroup) shadowOf(game.getApplication()).getLatestPopupWindow().getContentView();
            icons.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            game.voiceAuth(KEY, 1, "127.0.0.1", server.port());
            idle(2000);
            System.out.println("voiceSpeakers() -> " + game.voiceSpeakers().replace("\n", "\\n"));
            game.voiceSettings();
            idle(100);
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("voice status: " + Harness.screen(settings.getWindow().getDecorView()).split("\n")[1]);
            System.out.println("frames the server took from Ana: " + server.frames(1));
            settings.dismiss();
            icons.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            game.finish();
        }
    }

    /**
     * Alternates 10 ms of looper time with 10 ms of real sleep until millis of wall time pass.
     * This lets threads that work in real time, such as the tone source and the server, advance
     * alongside main-thread callbacks. idle(200) runs about 20 rounds.
     */
    static void idle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
