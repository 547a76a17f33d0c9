package br.com.prinelin.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.ref.WeakReference;

/**
 * Warns the player about Android power and background restrictions that can interrupt a download or
 * the connection while minimized, and offers to open the matching settings page.
 */
final class BatteryHelp {
    /**
     * True while a dialog is showing or a settings visit is pending. Both offers then return true
     * without showing a second dialog.
     */
    static boolean waiting;
    /**
     * The activity that shows a dialog or awaits a settings visit. Held weakly so that it is not
     * kept alive once destroyed. resume and detach compare against it by identity.
     */
    static WeakReference<Activity> settingsOwner = new WeakReference<Activity>(null);
    static Runnable afterSettings;

    // Bit 1: power saver on, bit 2: app restricted in background, bit 4: data saver restricting background.
    static int restrictions(Activity activity) {
        PowerManager power = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        ActivityManager activities = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConnectivityManager connectivity =
            (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (power != null && power.isPowerSaveMode() ? 1 : 0)
            | (activities != null && activities.isBackgroundRestricted() ? 2 : 0)
            | (connectivity != null && connectivity.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED ? 4 : 0);
    }

    /**
     * Returns true when the caller must wait: a dialog is shown or one is already pending, and
     * resume runs later from a button, a cancel, or resume(activity). False means go ahead now.
     */
    static boolean offerDownload(Activity activity, Runnable resume) {
        if (waiting) return true;
        int restrictions = restrictions(activity);
        if (restrictions == 0) return false;
        SharedPreferences prefs = activity.getSharedPreferences("background-session", Context.MODE_PRIVATE);
        int seen = prefs.getInt("download-power-hint-mask", 0);
        if (!TransferPolicy.warn(restrictions, seen)) return false;
        // Saved before the dialog appears, so the hint counts as seen even if it is dismissed. The
        // mask only ever gains bits.
        prefs.edit().putInt("download-power-hint-mask",
            seen | restrictions).apply();
        waiting = true;
        settingsOwner = new WeakReference<Activity>(activity);
        String reasons = "O Android detectou:\n" +
            ((restrictions & 1) != 0
                ? "• Economia de energia ativa.\n" : "") +
            ((restrictions & 2) != 0
                ? "• Armageddon restrito em segundo plano.\n" : "") +
            ((restrictions & 4) != 0
                ? "• Economia de dados restringindo o segundo plano.\n" : "") +
            "\nIsso pode interromper o download ao minimizar ou apagar a tela. Você pode ajustar nas " +
            "configurações ou continuar normalmente.";
        new AlertDialog.Builder(activity)
            .setTitle("Evitar interrupções no download")
            .setMessage(reasons)
            .setPositiveButton("Abrir configurações", (dialog, which) -> {
                // waiting stays true here. It is cleared only when resume is called with this same
                // activity.
                settingsOwner = new WeakReference<Activity>(activity);
                afterSettings = resume;
                // App-level restrictions are adjusted on the app details page, power saver on its own page.
                int appRestricted = restrictions & 6;
                try {
                    activity.startActivity(appRestricted != 0
                        ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()))
                        : new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                } catch (RuntimeException exception) {
                    // Settings page unavailable: continue as if the player had returned.
                    resume(activity);
                }
            })
            .setNegativeButton("Continuar", (dialog, which) -> {
                waiting = false;
                resume.run();
            })
            .setOnCancelListener(dialog -> {
                waiting = false;
                resume.run();
            })
            .show();
        return true;
    }

    static void resume(Activity activity) {
        // Only the activity instance that opened settings can complete the visit. A recreated
        // instance does not match and does nothing.
        if (settingsOwner.get() != activity || afterSettings == null) return;
        // State is cleared before the callback runs, so a second call, even one made from inside
        // the callback, cannot run it twice.
        Runnable resume = afterSettings;
        afterSettings = null;
        settingsOwner.clear();
        waiting = false;
        resume.run();
    }

    /**
     * Drops the pending callback without running it, and ends the wait of a dialog that the
     * activity's destruction took down without a cancel. Does nothing for any other activity.
     */
    static void detach(Activity activity) {
        if (settingsOwner.get() != activity) return;
        afterSettings = null;
        settingsOwner.clear();
        waiting = false;
    }

    /**
     * Shown at most once: the flag is saved before the dialog, whatever the player then chooses.
     * Background restriction takes precedence over power saver for both the message and the page
     * opened.
     */
    static boolean offer(LauncherActivity activity) {
        if (waiting) return true;
        SharedPreferences prefs = activity.getSharedPreferences("background-session", Context.MODE_PRIVATE);
        if (prefs.getBoolean("battery-hint-seen", false)) return false;
        PowerManager power = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        ActivityManager activities = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean backgroundRestricted = activities.isBackgroundRestricted();
        boolean systemSaver = power.isPowerSaveMode();
        if (!backgroundRestricted && !systemSaver) return false;
        prefs.edit().putBoolean("battery-hint-seen", true).apply();
        waiting = true;
        settingsOwner = new WeakReference<Activity>(activity);
        String reason = backgroundRestricted
            ? "O Android informou que o Armageddon está restrito em segundo plano. Nas configurações do app, "
                + "procure Bateria e escolha Sem restrições."
            : "A economia de energia do celular está ativa. Ela pode interromper a conexão quando você "
                + "minimizar o jogo.";
        new AlertDialog.Builder(activity)
            .setTitle("Continuar conectado ao minimizar")
            .setMessage(reason + "\n\nVocê pode ajustar nas configurações ou continuar sem alterar nada.")
            .setPositiveButton("Abrir configurações", (dialog, which) -> {
                // Unlike the download path, waiting is cleared at once, and starting the game
                // after returning is left to launchWhenVisible.
                waiting = false;
                activity.launchWhenVisible = true;
                try {
                    activity.startActivity(backgroundRestricted
                        ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()))
                        : new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                } catch (RuntimeException exception) {
                    // Settings page unavailable: launch the game right away.
                    activity.launchGame();
                }
            })
            .setNegativeButton("Continuar", (dialog, which) -> {
                waiting = false;
                activity.launchGame();
            })
            .setOnCancelListener(dialog -> {
                waiting = false;
                activity.launchGame();
            })
            .show();
        return true;
    }
}
