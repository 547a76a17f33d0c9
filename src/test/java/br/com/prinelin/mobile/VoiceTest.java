package br.com.prinelin.mobile;

import static br.com.prinelin.mobile.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import br.com.prinelin.mobile.LauncherActivity.GameActivity;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowSpeaker;
import stubs.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The first 16 hex digits of each key are the session id VoiceServer checks in every datagram,
     * and the whole key is its HMAC-SHA256 key.
     */
    static final String ANA = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    static final String BRUNO = "ffeeddccbbaa99887766554433221100ffeeddccbbaa99887766554433221100";
    VoiceServer server;
    ActivityController<GameActivity> controller;
    GameActivity game;

    @Before
    public void setUp() throws Exception {
        // The server and both players exist before the activity is built, and the microphone tone
        // is set before setup runs.
        Harness.reset();
        server = new VoiceServer();
        server.player(1, "Ana", ANA);
        server.player(2, "Bruno", BRUNO);
        Harness.microphoneTone();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        // pauseStopsTalkingAndDestroyEndsTheSession destroys the activity itself, so teardown
        // skips an activity that is already destroyed.
        if (!game.isDestroyed()) controller.pause().stop().destroy();
        server.close();
    }

    View icon(int index) {
        // Idling the main looper lets pending popup work run before the latest popup is read.
        // Child 0 is the microphone icon that press touches, and child 1 is the hearing icon, as
        // aRefusedMicrophoneShowsItsToastAndKeepsHearing asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) shadowOf(game.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(index);
    }

    void press(int action) {
        icon(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Online, the mic held down and the session that the game server issued to Ana. */
    void talk() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        game.voiceState(true);
        game.voiceLayout(20, 400, 48, 320, 470);
        press(MotionEvent.ACTION_DOWN);
        game.voiceAuth(ANA, 1, "127.0.0.1", server.port());
    }

    String status() throws Exception {
        game.voiceSettings();
        // The looper is idled so the dialog that voiceSettings opens is showing before
        // getLatestAlertDialog reads it. It is dismissed so that a later call finds a fresh one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = Harness.screen(dialog.getWindow().getDecorView());
        dialog.dismiss();
        return text;
    }

    /** Bruno, the other player, as his own game would speak to the server. */
    static final class Bruno implements AutoCloseable {
        /**
         * Signs Bruno's frames and checks the server's replies with his key and id 2, as his own
         * game would.
         */
        final VoiceWire wire = new VoiceWire(BRUNO, 2);
        final DatagramSocket socket = new DatagramSocket();
        final OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        final byte[] buffer = new byte[8192];

        Bruno(int port) throws Exception {
            socket.connect(InetAddress.getLoopbackAddress(), port);
            // speak gathers replies until 20 ms pass with nothing received; that timeout is what
            // ends its loop.
            socket.setSoTimeout(20);
        }

        /** Says hello, sends one spoken frame and returns the sender of each audio frame relayed to him. */
        ArrayList<String> speak() throws Exception {
            // 320 samples at 16,000 Hz mono make one 20 ms frame of a sine with amplitude 4000,
            // matching the encoder's rate and channel count.
            short[] tone = new short[320];
            for (int i = 0; i < tone.length; i++) tone[i] = (short) (4000 * Math.sin(i * 0.3));
            byte[] opus = new byte[500];
            int size = encoder.encode(tone, 0, 320, opus, 0, opus.length);
            // The hello earns a roster back. In the audio frame, the trailing 1 is the talking
            // flag that the server reads as the seventh field; it marks Bruno as talking for the
            // next second and makes the server relay the base64 Opus to Ana.
            for (byte[] packet : new byte[][]{wire.packet("H", "15|"),
                    wire.packet("A", "0|" + Base64.getEncoder().encodeToString(Arrays.copyOf(opus, size)) + "|1")})
                socket.send(new DatagramPacket(packet, packet.length));
            ArrayList<String> from = new ArrayList<>();
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String[] fields = wire.receive(buffer, packet.getLength());
                    // Relayed audio arrives as counter, R, sender id and so on, so fields[2] names
                    // the speaker, with 1 being Ana; rosters of type L are skipped.
                    if (fields != null && fields[1].equals("R")) from.add(fields[2]);
                }
            } catch (java.net.SocketTimeoutException quiet) {
                return from;
            }
        }

        @Override public void close() { socket.close(); }
    }

    @Test
    public void twoPlayersHearEachOtherAndSeeWhoIsTalking() throws Exception {
        // loudest is static and outlives earlier tests, so it is cleared first.
        ShadowSpeaker.loudest = 0;
        talk();
        try (Bruno bruno = new Bruno(server.port())) {
            boolean[] heardAna = {false};
            // Bruno speaks on every poll, which keeps his roster entry marked as talking. heardAna
            // stays true once any round hears Ana, since a single 20 ms window can miss her
            // frames.
            await(() -> {
                try { heardAna[0] |= bruno.speak().contains("1"); } catch (Exception e) { throw new AssertionError(e); }
                return heardAna[0] && ShadowSpeaker.loudest > 500 && game.voiceSpeakers().equals("*\nAna\nBruno\n");
            });
        }
        assertTrue(status().startsWith("Chat de voz · Armageddon\nVoz conectada\n"));
    }

    @Test
    public void moderationMuteStopsTheMicrophone() throws Exception {
        talk();
        // Ana must already be counted as sending before the mute, so the mute lands on a running
        // microphone.
        await(() -> server.frames(1) > 0);
        server.mute(1, true);
        await(() -> game.voiceSpeakers().isEmpty());
        int sent = server.frames(1);
        Thread.sleep(300);
        assertEquals(sent, server.frames(1));
        // The moderation state shows in the settings dialog as well as emptying the speaker list.
        assertTrue(status().contains("Microfone silenciado pela moderação"));
    }

    @Test
    public void settingsAreSavedAndReadBackAndAnOldVolumeIsMigratedOnce() throws Exception {
        // Imitates an old install: the voice preferences hold only volume 50, and the activity is
        // rebuilt so that its start sees them.
        game.getSharedPreferences("voice", Context.MODE_PRIVATE).edit().clear().putInt("volume", 50).commit();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        SharedPreferences voice = game.getSharedPreferences("voice", Context.MODE_PRIVATE);
        // The old 50 reads back as 150 after the first start, while the 200 set below survives the
        // next start, so the migration runs only once.
        assertEquals(150, voice.getInt("volume", 0));
        game.voiceSettings();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, "Volume da voz: 150%", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, views.size());
        // The column's children, by index, are the enabled switch (1), the hearing switch (2), two
        // spinners (4 and 6) and the volume bar (8). Adding a view to the dialog shifts these
        // indices.
        ViewGroup column = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        ((Switch) column.getChildAt(1)).performClick();
        ((Switch) column.getChildAt(2)).performClick();
        ((Spinner) column.getChildAt(4)).setSelection(2);
        ((Spinner) column.getChildAt(6)).setSelection(1);
        // Spinner selections reach their listeners through the main looper, so they are saved only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar volume = (SeekBar) column.getChildAt(8);
        // The listener is called directly with fromUser true, as if the user had dragged the bar
        // to 200.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 200, true);
        assertTrue(voice.getBoolean("enabled", false));
        assertFalse(voice.getBoolean("hearing", true));
        // Spinner position 2 is saved as channel 3.
        assertEquals(3, voice.getInt("channel", 0));
        assertTrue(voice.getBoolean("open", false));
        assertEquals(200, voice.getInt("volume", 0));
        dialog.dismiss();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        assertEquals(200, voice.getInt("volume", 0));
        assertTrue(status().contains("Volume da voz: 200%"));
        // After a rebuild, the reopened dialog shows that spinner at position 2 again, so channel
        // 3 is read back to the same position.
        assertEquals(2, ((Spinner) ((ViewGroup) ((ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).getChildAt(4)).getSelectedItemPosition());
    }

    @Test
    public void aRefusedMicrophoneShowsItsToastAndKeepsHearing() {
        game.voiceState(true);
        press(MotionEvent.ACTION_DOWN);
        // Without the grant, the press asks for RECORD_AUDIO with request code 1601, and the test
        // answers that request as denied.
        assertEquals(1601, shadowOf(game).getLastRequestedPermission().requestCode);
        game.onRequestPermissionsResult(1601, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permita o microfone para falar. Você ainda pode ouvir os jogadores.", ShadowToast.getTextOfLatestToast());
        // After the refusal, the hearing icon stays on while the microphone icon is off.
        assertTrue(((VoiceController.VoiceIcon) icon(1)).on);
        assertFalse(((VoiceController.VoiceIcon) icon(0)).on);
    }

    @Test
    public void pauseStopsTalkingAndDestroyEndsTheSession() throws Exception {
        talk();
        // The speaker list must start with the same * mark the first test expects while Ana talks.
        await(() -> game.voiceSpeakers().startsWith("*"));
        controller.pause();
        // Pause clears the speaker list at once. The 100 ms wait lets frames already in flight
        // land before counting, and the count must then stay put for another 300 ms.
        assertEquals("", game.voiceSpeakers());
        Thread.sleep(100);
        int sent = server.frames(1);
        Thread.sleep(300);
        assertEquals(sent, server.frames(1));
        controller.stop().destroy();
        // Destroy must end every thread whose name starts with "Armageddon voice".
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Armageddon voice")));
    }

    @Test
    public void theWireRefusesABadMacAndAReplayedCounter() throws Exception {
        VoiceWire wire = new VoiceWire(ANA, 1);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(ANA), "HmacSHA256"));
        // Built by hand the way a server frame looks: counter 5, type L, three more fields and a
        // payload, then | and the hex HMAC of everything before it.
        String signed = "5|L|0|0|0|W10=";
        String genuine = signed + "|" + VoiceWire.hex(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        byte[] frame = genuine.getBytes(StandardCharsets.US_ASCII);
        // Changing the counter to 6 without re-signing breaks the MAC, so the forgery is refused.
        // It is tried first, so the genuine counter 5 is still new when it arrives.
        byte[] forged = genuine.replace("5|L", "6|L").getBytes(StandardCharsets.US_ASCII);
        assertNull(wire.receive(forged, forged.length));
        assertEquals("L", wire.receive(frame, frame.length)[1]);
        // Receiving the same genuine frame again is refused as a replay of counter 5.
        assertNull(wire.receive(frame, frame.length));
    }
}
