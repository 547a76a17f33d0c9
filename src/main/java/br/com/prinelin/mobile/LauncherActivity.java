/*
 * Launcher that either brings a running GameActivity to the front, shows a startup report when the
 * previous launch left its pending marker behind, or runs UpdateManager.check and then starts the
 * game. Before starting GameActivity, launchGame rewrites the report file and creates the marker,
 * so a failed start is detected on the next onCreate. Starting is delayed until the activity is
 * visible and happens at most once per instance. GameActivity, the NativeActivity nested here,
 * records itself in a static weak reference, forwards voice calls to VoiceController, and starts
 * or releases GameSessionService as it pauses, resumes and is destroyed.
 */
package br.com.prinelin.mobile;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public class LauncherActivity extends Activity {
    static final String REPORT = "startup-report.txt";
    static final String PENDING = "startup-pending.txt";
    boolean visible = false;
    boolean launchWhenVisible = false;
    boolean launchStarted = false;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A live GameActivity is reordered to the front rather than starting a second launch.
        if (GameActivity.existing.get() != null) {
            startActivity(new Intent(this, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }
        try {
            // When the versionCode changes, the old report is kept as startup-previous.txt and the
            // marker is removed, so a new build does not open on the old build's report; commit
            // writes synchronously, and any failure here is ignored so startup goes on.
            int build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences preferences = getSharedPreferences("startup", MODE_PRIVATE);
            if (preferences.getInt("build", -1) != build) {
                new File(getFilesDir(), REPORT).renameTo(new File(getFilesDir(), "startup-previous.txt"));
                new File(getFilesDir(), PENDING).delete();
                preferences.edit().putInt("build", build).commit();
            }
        } catch (Exception ignored) {}
        if (new File(getFilesDir(), PENDING).exists()) showReport();
        else UpdateManager.check(this, new Runnable() {
            @Override public void run() { launchGame(); }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        UpdateManager.resume(this);
        BatteryHelp.resume(this);
        // Completes a launch that was asked for while the activity was not visible.
        if (launchWhenVisible) launchGame();
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        BatteryHelp.detach(this);
        UpdateManager.detach(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Request code 1301 is handed to UpdateManager.
        if (requestCode == 1301) UpdateManager.permissionResult();
    }

    void launchGame() {
        // Called while hidden, this only records the request for onResume to finish.
        if (!visible) { launchWhenVisible = true; return; }
        // launchStarted blocks a second start; when BatteryHelp.offer returns true this call ends
        // without setting it, so a later call can still launch.
        if (launchStarted || BatteryHelp.offer(this)) return;
        launchStarted = true;
        launchWhenVisible = false;
        try {
            // The report is written before the marker is created, so a failed write leaves no
            // marker behind.
            try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), REPORT))) {
                output.write("Armageddon\nCarregando biblioteca nativa...\n".getBytes(StandardCharsets.UTF_8));
            }
            new File(getFilesDir(), PENDING).createNewFile();
            startActivity(new Intent(this, GameActivity.class));
            finish();
        } catch (Exception error) {
            // Clearing launchStarted lets the retry button on the report screen call launchGame
            // again.
            launchStarted = false;
            showReport();
        }
    }

    void showReport() {
        String text = "A abertura anterior não foi concluída.";
        try (RandomAccessFile file = new RandomAccessFile(new File(getFilesDir(), REPORT), "r")) {
            // Only the last 12000 bytes are shown: a 30000-byte report is read from offset 18000,
            // while a missing file leaves the default text.
            long start = Math.max(0, file.length() - 12000);
            file.seek(start);
            byte[] data = new byte[(int) (file.length() - start)];
            file.readFully(data);
            text = new String(data, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 16, 24, 16);
        root.setBackgroundColor(Color.rgb(18, 22, 27));
        TextView title = new TextView(this);
        title.setText("Armageddon — relatório de abertura");
        title.setTextSize(20);
        title.setTextColor(Color.rgb(240, 192, 80));
        root.addView(title);
        TextView help = new TextView(this);
        help.setText("Copie o diagnóstico e envie no chat para corrigirmos a falha.");
        help.setTextColor(Color.WHITE);
        root.addView(help);
        ScrollView scrollView = new ScrollView(this);
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextColor(Color.WHITE);
        body.setTextSize(13);
        body.setTextIsSelectable(true);
        scrollView.addView(body);
        // A height of 0 with weight 1 makes the scroll view fill the space left between the title
        // and the buttons.
        root.addView(scrollView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button copy = new Button(this);
        copy.setText("Copiar diagnóstico");
        final String report = text;
        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Armageddon", report));
                Toast.makeText(LauncherActivity.this, "Diagnóstico copiado", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(copy);
        Button retry = new Button(this);
        retry.setText("Tentar novamente");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The marker is deleted before launchGame, which creates it again once the start
                // begins.
                new File(getFilesDir(), PENDING).delete();
                launchGame();
            }
        });
        root.addView(retry);
        setContentView(root);
    }

    public static class GameActivity extends NativeActivity {
        /**
         * A weak reference lets LauncherActivity find the running game without holding the
         * activity alive.
         */
        static WeakReference<GameActivity> existing = new WeakReference<>(null);
        /**
         * Volatile so threads other than the one that assigned it in onCreate see the current
         * controller.
         */
        private volatile VoiceController voice;

        public boolean voiceState(boolean enabled) {
            return voice != null && voice.state(enabled);
        }

        public String voiceSpeakers() { return voice != null ? voice.speakers() : ""; }

        public void voiceLayout(int x, int chatY, int size, int width, int height) {
            // layout and settings are posted to the UI thread, while the other voice methods call
            // the controller directly on the caller's thread.
            runOnUiThread(() -> { if (voice != null) voice.layout(x, chatY, size, width, height); });
        }

        public void voiceAuth(String token, long playerId, String ip, int port) {
            if (voice != null) voice.authorize(token, playerId, ip, port);
        }

        public void voiceSettings() {
            runOnUiThread(() -> { if (voice != null) voice.settings(); });
        }

        @Override
        public void onCreate(Bundle saved) {
            try {
                // Set before super.onCreate; on any Throwable the reference is cleared, the error
                // is appended to the report, and the launcher restarts, where the marker still
                // left in place brings up the report screen.
                existing = new WeakReference<>(this);
                super.onCreate(saved);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                voice = new VoiceController(this);
            } catch (Throwable error) {
                existing.clear();
                try (FileOutputStream output = new FileOutputStream(
                    new File(getFilesDir(), REPORT), true)) {
                    String message = "\nFalha Android: " + error.toString() + "\n";
                    output.write(message.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
                startActivity(new Intent(this, LauncherActivity.class));
                finish();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            GameSessionService.release(this);
            if (voice != null) voice.pause(false);
        }

        @Override
        public void onPause() {
            if (voice != null) voice.pause(true);
            // A paused game that is not finishing asks for the session service; onResume and
            // onDestroy release it.
            if (!isFinishing()) GameSessionService.keep(this);
            super.onPause();
        }

        @Override
        public void onDestroy() {
            if (voice != null) voice.destroy();
            existing.clear();
            GameSessionService.release(this);
            super.onDestroy();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] results) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            // Request code 1601 is handed to the voice controller.
            if (requestCode == 1601 && voice != null) {
                voice.permissionResult();
            }
        }
    }
}
