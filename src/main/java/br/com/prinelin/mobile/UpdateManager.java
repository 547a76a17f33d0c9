/*
 * Builds the launcher's content-update screen in code and drives it from static fields that
 * several methods share. check() restores TransferEngine state and lays out the views with
 * screen(). It then fetches and validates a JSON manifest on a background thread, and chooses to
 * launch the game, offer a download, or send the user to a newer app. The chosen manifest is kept
 * in plan, and start() hands it to TransferEngine after an optional permission request and a
 * BatteryHelp prompt. The ticker then re-runs render() on the main looper to mirror the transfer.
 * detach() must be called for the owning Activity to stop the ticker and drop the views.
 */
package br.com.prinelin.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Single host shared by the manifest address, the site link among the social icons and the
     * app-download page opened from check().
     */
    static final String HOST = "game-portal.example";
    static final String MANIFEST = "https://" + HOST + "/mobile/content/latest.json";
    /**
     * Continuation parked while the notification permission dialog is showing; permissionResult()
     * runs it once and clears it, and detach() drops it.
     */
    static Runnable pendingPermission;
    /**
     * Weak reference to the Activity whose views the static fields below hold; ui() and the ticker
     * compare against it so work queued for a replaced or finished Activity is skipped.
     */
    static WeakReference<Activity> owner = new WeakReference<Activity>(null);
    /**
     * Bound to the main looper so the ticker, and therefore render(), always runs on the UI
     * thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Manifest that the next start() will download; when a patch needs its base first this holds
     * the embedded base manifest instead of the patch.
     */
    static JSONObject plan;
    /**
     * Patch manifest kept aside while its base installs; render() promotes it to plan once
     * current() confirms it is the installed content.
     */
    static JSONObject finalPlan;
    /**
     * These view fields are assigned by screen() and nulled by detach(), so they may only be
     * touched on the UI thread while owner is still the live Activity.
     */
    static TextView status;
    static TextView detail;
    static TextView percent;
    static TextView foot;
    static TextView[] steps;
    static ProgressBar progress;
    static Button action;
    /**
     * Polls every 500 ms for as long as the owner lives, but only redraws when a transfer is
     * active, ready or paused; while the stage is "checking", check() updates the screen itself.
     */
    static final Runnable ticker = new Runnable() {
        @Override public void run() {
            Activity a = owner.get();
            // Returning without reposting is what ends the loop once the Activity goes away.
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            if (TransferEngine.active(a) || TransferEngine.stage.equals("ready")
                    || TransferEngine.stage.equals("paused")) render(a);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; for example 48
     * dp at density 2.75 gives 132 px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses decimal units with a dot separator whatever the device locale: 1_500_000_000 gives
     * "1.50 GB" and 734_003_200 gives "734.0 MB". Anything below a gigabyte stays in MB, so
     * 500_000 bytes shows as "0.5 MB".
     */
    static String size(long b) {
        if (b >= 1_000_000_000L) return String.format(Locale.US, "%.2f GB", b / 1_000_000_000d);
        return String.format(Locale.US, "%.1f MB", b / 1_000_000d);
    }

    /**
     * Rounded rectangle with a 1 dp border, used as the background for the icons, the panel and
     * the button.
     */
    static GradientDrawable box(int fill, int stroke, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    static TextView text(Activity a, String text, int sp, int color) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Hops to the UI thread and re-checks the owner only when the runnable actually runs, because
     * the check thread can finish after this Activity was detached or replaced; in that case the
     * runnable is dropped without notice.
     */
    static void ui(Activity a, Runnable r) {
        a.runOnUiThread(() -> {
            if (owner.get() == a && !a.isFinishing() && !a.isDestroyed()) r.run();
        });
    }

    /**
     * Any failure to start the viewer, such as no app handling the URL, becomes a short toast
     * instead of a crash.
     */
    static void open(Activity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(a, "Não foi possível abrir o link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a as owner before building anything so ui() callbacks apply to it. It then stacks a
     * hero image, a gradient shade and a row holding a weighted hero column and a fixed-width
     * panel. Each call replaces the static view references, leaving any earlier screen's views
     * behind.
     */
    static void screen(Activity a) {
        owner = new WeakReference<>(a);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF100D11);

        ImageView background = new ImageView(a);
        // If the asset is missing or cannot be decoded, the image stays empty and the dark root
        // color shows through.
        try (InputStream in = a.getAssets().open("launcher/hero.jpg")) {
            background.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (Exception ignored) {}
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(a);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x38100C10, 0x86100C10, 0xC7100C10}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = new LinearLayout(a);
        page.setGravity(Gravity.CENTER_VERTICAL);
        page.setPadding(dp(a, 28), dp(a, 14), dp(a, 28), dp(a, 14));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout hero = new LinearLayout(a);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(hero, new LinearLayout.LayoutParams(0, -1, 1));

        TextView welcome = text(a, "BEM-VINDO AO SEU MUNDO", 10, 0xFFDBC09C);
        welcome.setLetterSpacing(0.13f);
        hero.addView(welcome);

        // Title size depends on screen width in dp: a 1080 px wide screen at density 3 is 360 dp,
        // under 700, so it gets 28 sp; wider screens get 37 sp.
        TextView title = text(a, "ARMAGEDDON",
                a.getResources().getDisplayMetrics().widthPixels
                        / a.getResources().getDisplayMetrics().density < 700 ? 28 : 37, 0xFFF5D6A0);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setShadowLayer(12, 0, 2, 0xFF000000);
        hero.addView(title);

        TextView subtitle = text(a, "Sua história começa aqui.", 14, 0xFFEEE2D3);
        subtitle.setPadding(0, dp(a, 4), 0, dp(a, 20));
        hero.addView(subtitle);

        LinearLayout social = new LinearLayout(a);
        String[] labels = {"Facebook", "WhatsApp", "Site"};
        String[] urls = {"https://www.facebook.com/share/example",
                "https://chat.whatsapp.com/example",
                "https://" + HOST + "/"};
        // Index i picks the label, the URL and the SocialIcon drawing together, so the two arrays
        // and the kinds in onDraw must stay in the same order.
        for (int i = 0; i < 3; i++) {
            // Copied to a final local so each click listener keeps its own URL.
            final String url = urls[i];
            SocialIcon button = new SocialIcon(a, i);
            button.setContentDescription(labels[i]);
            button.setTooltipText(labels[i]);
            button.setBackground(box(0xC01B1719, 0xFF8C6C46, 14, a));
            button.setClickable(true);
            button.setFocusable(true);
            button.setOnClickListener(v -> open(a, url));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48));
            p.rightMargin = dp(a, 10);
            social.addView(button, p);
        }
        hero.addView(social);

        ScrollView panelScroll = new ScrollView(a);
        panelScroll.setFillViewport(false);
        panelScroll.setVerticalScrollBarEnabled(false);
        // The panel takes 48% of the screen width in dp, capped at 365 dp: an 800 dp screen gives
        // 384, capped to 365, while a 600 dp screen gives 288.
        float screenDp = a.getResources().getDisplayMetrics().widthPixels /
                a.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                dp(a, Math.min(365f, screenDp * 0.48f)), -2);
        panelParams.leftMargin = dp(a, 20);
        page.addView(panelScroll, panelParams);

        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(a, 22), dp(a, 20), dp(a, 22), dp(a, 17));
        panel.setBackground(box(0xEB171619, 0xFF70593E, 17, a));
        panel.setElevation(dp(a, 8));
        panelScroll.addView(panel);

        TextView kicker = text(a, "PREPARANDO SUA AVENTURA", 10, 0xFFC4A775);
        kicker.setLetterSpacing(0.11f);
        panel.addView(kicker);

        status = text(a, "Conferindo atualizações", 20, 0xFFF1E8DC);
        status.setTypeface(null, Typeface.BOLD);
        status.setPadding(0, dp(a, 7), 0, dp(a, 6));
        panel.addView(status);

        detail = text(a, "Só um instante...", 12, 0xFFB8AFA6);
        detail.setMinHeight(dp(a, 44));
        panel.addView(detail);

        LinearLayout stepLine = new LinearLayout(a);
        // Three step labels; render() colors every step up to the current phase index.
        steps = new TextView[3];
        String[] names = {"1  Baixar", "2  Verificar", "3  Preparar"};
        for (int i = 0; i < 3; i++) {
            steps[i] = text(a, names[i], 10, 0xFF817D77);
            steps[i].setGravity(Gravity.CENTER);
            stepLine.addView(steps[i], new LinearLayout.LayoutParams(0, dp(a, 28), 1));
        }
        panel.addView(stepLine);

        progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives tenth-of-a-percent resolution; render() scales done/total into this
        // range.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(0xFFDAB473));
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFDAB473));
        // Stays indeterminate while checking, until offer() or render() sets a real value.
        progress.setIndeterminate(true);
        panel.addView(progress, new LinearLayout.LayoutParams(-1, dp(a, 7)));

        percent = text(a, "", 12, 0xFFE5C38E);
        percent.setGravity(Gravity.RIGHT);
        percent.setPadding(0, dp(a, 6), 0, dp(a, 5));
        panel.addView(percent);

        action = new Button(a);
        action.setAllCaps(false);
        action.setTextSize(14);
        action.setTypeface(null, Typeface.BOLD);
        action.setTextColor(0xFF20160E);
        action.setBackground(box(0xFFD6B078, 0xFFF1D3A3, 10, a));
        action.setText("Conferindo...");
        action.setEnabled(false);
        panel.addView(action, new LinearLayout.LayoutParams(-1, dp(a, 43)));

        foot = text(a, "Conexão segura • Arquivos verificados", 10, 0xFF969086);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(a, 12), 0, 0);
        panel.addView(foot);

        a.setContentView(root);
        // From API 30 the content is drawn behind the system bars, and the page is padded by the
        // bar and cutout insets plus a margin; on older versions the fixed padding set above
        // stays.
        if (Build.VERSION.SDK_INT >= 30) {
            a.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                page.setPadding(safe.left + dp(a, 22), safe.top + dp(a, 10),
                        safe.right + dp(a, 22), safe.bottom + dp(a, 10));
                return insets;
            });
        }
        // Removing first keeps repeated screen() calls from stacking several ticker loops.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 500);
    }

    /**
     * Goes through readLimited, so a file larger than 64 KiB throws instead of being read.
     */
    static String read(File f) throws Exception {
        try (InputStream in = new java.io.FileInputStream(f)) {
            return new String(readLimited(in), "UTF-8");
        }
    }

    // Reads the whole stream, refusing anything larger than 64 KiB.
    static byte[] readLimited(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // The check runs before writing, so exactly 65_536 bytes are accepted and a single
            // byte more throws.
            if (out.size() + read > 64 * 1024) throw new IOException("Resposta inválida");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * True only when the stored marker's sha256 equals the manifest's and both sample content
     * files exist. Any exception, such as a missing marker, bad JSON or a missing key, returns
     * false, and callers treat that as content still to be fetched.
     */
    static boolean current(Activity a, JSONObject p) {
        try {
            File root = new File(a.getExternalFilesDir(null), "data");
            return new JSONObject(read(new File(root, ".armageddon-content.json")))
                    .getString("sha256").equals(p.getString("sha256"))
                    && new File(root, "fonts/tahoma.ttf").isFile()
                    && new File(root, "text/item_table.txt").isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills the panel from plan; optLong yields 0 for a missing size key, which shows as "0.0 MB".
     * The button leads to start().
     */
    static void offer(Activity a) {
        status.setText("Uma nova aventura espera");
        detail.setText("Download: " + size(plan.optLong("bytes"))
                + "\nApós instalar: " + size(plan.optLong("unpacked_bytes")));
        progress.setIndeterminate(false);
        progress.setProgress(0);
        percent.setText("Recomendamos Wi-Fi");
        action.setEnabled(true);
        action.setText("Baixar e preparar");
        action.setOnClickListener(v -> start(a));
        foot.setText("Você pode sair desta tela durante o download.");
    }

    /**
     * The order is a one-time notification permission request, then BatteryHelp.offerDownload,
     * which receives begin and, when it returns false, begin runs at once. A failure in begin
     * leaves a retry button on the panel.
     */
    static void start(Activity a) {
        Runnable begin = () -> {
            try {
                // When TransferEngine reports an active transfer but no worker is running, it is
                // paused with the "replace-pending" reason before begin() is called with the
                // current plan.
                if (!TransferEngine.running.get() && TransferEngine.active(a)) {
                    TransferEngine.pause(a, "replace-pending");
                }
                TransferEngine.begin(a, plan);
                render(a);
            } catch (Exception e) {
                status.setText("Não foi possível iniciar");
                detail.setText(e.getMessage());
                action.setEnabled(true);
                action.setText("Tentar novamente");
                action.setOnClickListener(v -> start(a));
            }
        };
        Runnable afterPermission = () -> {
            if (!BatteryHelp.offerDownload(a, begin)) begin.run();
        };
        // The asked flag is saved before requesting, so the dialog appears at most once per
        // preference store; below API 33, when already granted, or once asked, it goes straight
        // on.
        if (Build.VERSION.SDK_INT >= 33 && a.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && !a.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("notificationsAsked", false)) {
            pendingPermission = afterPermission;
            a.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("notificationsAsked", true).apply();
            a.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1301);
        } else afterPermission.run();
    }

    /**
     * Runs the parked continuation whatever the grant result. Clearing it first means a repeated
     * call, or a call after detach(), does nothing.
     */
    public static void permissionResult() {
        Runnable next = pendingPermission;
        pendingPermission = null;
        if (next != null) next.run();
    }

    /**
     * Maps TransferEngine's stage, counters and message onto the panel. Phase is 1 for "verify", 2
     * for "install" and 0 otherwise, so "install" lights all three steps. With done 250_000_000 of
     * total 1_000_000_000, the bar gets 250 and the label reads "25%". A total of 0 gives 0 and an
     * empty label.
     */
    static void render(Activity a) {
        String s = TransferEngine.stage;
        // Cleared on every pass so that tapping the footer copies the diagnostic only while
        // paused.
        foot.setOnClickListener(null);
        int phase = s.equals("verify") ? 1 : s.equals("install") ? 2 : 0;
        for (int i = 0; i < steps.length; i++) {
            steps[i].setTextColor(i <= phase ? 0xFFE6C38A : 0xFF817D77);
        }
        progress.setIndeterminate(false);
        progress.setProgress(TransferEngine.total > 0
                ? (int) Math.min(1000, TransferEngine.done * 1000 / TransferEngine.total) : 0);
        percent.setText(TransferEngine.total > 0
                ? TransferEngine.done * 100 / TransferEngine.total + "%" : "");
        if (s.equals("ready")) {
            // A patch kept in finalPlan becomes plan once current() confirms it is installed. The
            // game is then launched automatically only when the LauncherActivity's visible flag is
            // set.
            if (finalPlan != null && current(a, finalPlan)) {
                plan = finalPlan;
                finalPlan = null;
            }
            status.setText("Tudo pronto para jogar");
            detail.setText("Download e verificação concluídos. Abrindo o jogo...");
            progress.setProgress(1000);
            percent.setText("100%");
            action.setEnabled(true);
            action.setText("Jogar");
            action.setOnClickListener(v -> ((LauncherActivity) a).launchGame());
            foot.setText("Seu mundo está pronto.");
            if (((LauncherActivity) a).visible) ((LauncherActivity) a).launchGame();
        } else if (s.equals("paused")) {
            status.setText("Download pausado");
            detail.setText(TransferEngine.message);
            action.setText("Retomar");
            // Resume is enabled only when a plan is known and no transfer worker is running.
            action.setEnabled(plan != null && !TransferEngine.running.get());
            action.setOnClickListener(v -> start(a));
            foot.setText("Toque aqui para copiar o diagnóstico");
            // Copies a plain-text report to the clipboard: device and API level, stage and byte
            // counters, BatteryHelp.restrictions, the last event, time and event list stored in
            // TransferEngine's preferences, and the current message.
            foot.setOnClickListener(v -> {
                String report = "Armageddon — instalação\n"
                        + "Celular: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                        + "Android API: " + Build.VERSION.SDK_INT + "\n"
                        + "Etapa: " + TransferEngine.stage + "\n"
                        + "Bytes: " + TransferEngine.done + " / " + TransferEngine.total + "\n"
                        + "Restrições detectadas: " + BatteryHelp.restrictions(a) + "\n"
                        + "Último evento: " + TransferEngine.prefs(a)
                        .getString("last-event", "desconhecido") + "\n"
                        + "Horário: " + TransferEngine.prefs(a).getLong("event-time", 0) + "\n"
                        + "Eventos: " + TransferEngine.prefs(a).getString("events", "") + "\n"
                        + TransferEngine.message;
                ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Diagnóstico Armageddon", report));
                Toast.makeText(a, "Diagnóstico copiado", Toast.LENGTH_SHORT).show();
            });
        } else if (s.startsWith("retry:")) {
            status.setText("Reconectando o download");
            detail.setText(size(TransferEngine.done) + " / " + size(TransferEngine.total)
                    + "\nTentativa " + s.substring(6) + " de " + ContentTransfer.MAX_RETRIES + ". Seu progresso está salvo.");
            action.setEnabled(true);
            action.setText("Pausar");
            action.setOnClickListener(v -> { TransferEngine.pause(a); render(a); });
        } else {
            // Any stage not named here, including "download", shows the generic downloading title.
            // Speed is appended only in the "download" stage when it is positive.
            status.setText(s.equals("assemble") ? "Reunindo o download"
                    : s.equals("verify") ? "Verificando arquivos"
                    : s.equals("install") ? "Preparando o jogo"
                    : s.equals("queued") ? "Iniciando download" : "Baixando os arquivos");
            detail.setText(size(TransferEngine.done) + " / " + size(TransferEngine.total)
                    + (TransferEngine.speed > 0 && s.equals("download")
                    ? " • " + size((long) TransferEngine.speed) + "/s" : "")
                    + "\n" + (s.equals("assemble") ? "Preparando as partes já baixadas."
                    : s.equals("verify") ? "Conferindo a integridade do download."
                    : s.equals("install") ? "Organizando os arquivos do seu mundo."
                    : "O download continua em segundo plano."));
            action.setEnabled(true);
            action.setText("Pausar");
            action.setOnClickListener(v -> { TransferEngine.pause(a); render(a); });
            foot.setText("Acompanhe também pela notificação do Android.");
        }
    }

    /**
     * Stage is set to "checking" only when no transfer is active, so an ongoing transfer's stage
     * survives for render(). The network work runs on its own thread, and any exception there,
     * whether I/O, JSON or validation, ends in the retry screen, whose button calls check() again.
     */
    public static void check(Activity a, Runnable ready) {
        TransferEngine.restore(a);
        if (!TransferEngine.active(a)) TransferEngine.stage = "checking";
        screen(a);
        new Thread(() -> {
            try {
                JSONObject found;
                HttpURLConnection c = (HttpURLConnection) new URL(MANIFEST).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(20000);
                // Redirects are not followed, so any 3xx or other non-200 reply throws and shows
                // the connection error.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                try {
                    if (c.getResponseCode() != 200) {
                        throw new IOException("Não foi possível consultar os arquivos");
                    }
                    try (InputStream in = c.getInputStream()) {
                        // The manifest body is capped at 64 KiB by readLimited.
                        found = new JSONObject(new String(readLimited(in), "UTF-8"));
                    }
                } finally {
                    c.disconnect();
                }
                TransferEngine.validate(found);
                long code = a.getPackageManager()
                        .getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
                // A missing min_app_version key makes getLong throw, which also lands in the
                // connection-error screen.
                if (code < found.getLong("min_app_version")) {
                    plan = found;
                    ui(a, () -> {
                        status.setText("Atualize o aplicativo");
                        detail.setText("Uma nova versão está disponível no site.");
                        action.setText("Abrir site");
                        action.setEnabled(true);
                        action.setOnClickListener(v -> open(a,
                                "https://" + HOST + "/downloads"));
                    });
                    return;
                }
                // When a transfer is already active, the plan saved in TransferEngine's
                // preferences is kept, falling back to the fetched manifest. The fetched one is
                // held as finalPlan only when it is patch_only, so render() can promote it after
                // "ready".
                if (TransferEngine.active(a)) {
                    plan = new JSONObject(TransferEngine.prefs(a)
                            .getString("plan", found.toString()));
                    finalPlan = found.optBoolean("patch_only") ? found : null;
                    ui(a, () -> render(a));
                    return;
                }
                ContentFiles.recover(a.getExternalFilesDir(null));
                Runnable update;
                // Three outcomes: content already current launches the game, a full manifest is
                // offered as is, and a patch is handled below.
                if (current(a, found)) {
                    plan = found;
                    finalPlan = null;
                    TransferEngine.prefs(a).edit().remove("post-install-patch").apply();
                    update = () -> ((LauncherActivity) a).launchGame();
                } else if (!found.optBoolean("patch_only")) {
                    plan = found;
                    finalPlan = null;
                    update = () -> offer(a);
                } else {
                    // A patch applies only on top of its base; otherwise install the base first.
                    finalPlan = found;
                    // If the installed checksum matches base_sha256, the patch is downloaded
                    // directly and any queued patch is cleared. Otherwise the embedded base is
                    // validated and downloaded first, and the patch is written under
                    // "post-install-patch" with commit(), which is synchronous, so it is saved
                    // before the offer appears.
                    String installed = ContentFiles.installedSha(a.getExternalFilesDir(null));
                    if (found.getString("base_sha256").equals(installed)) {
                        plan = found;
                        TransferEngine.prefs(a).edit().remove("post-install-patch").apply();
                    } else {
                        JSONObject base = found.getJSONObject("base");
                        TransferEngine.validate(base);
                        plan = base;
                        TransferEngine.prefs(a).edit()
                                .putString("post-install-patch", found.toString()).commit();
                    }
                    update = () -> offer(a);
                }
                ui(a, update);
            } catch (Exception e) {
                ui(a, () -> {
                    status.setText("Não foi possível conectar");
                    detail.setText("Confira sua conexão e tente novamente.");
                    progress.setIndeterminate(false);
                    action.setEnabled(true);
                    action.setText("Tentar novamente");
                    action.setOnClickListener(v -> check(a, ready));
                });
            }
        }, "Armageddon-check").start();
    }

    /**
     * Only the current owner restarts the ticker, with a shorter 100 ms first delay so the panel
     * catches up quickly.
     */
    public static void resume(Activity a) {
        if (owner.get() == a) {
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 100);
        }
    }

    /**
     * Ignored for any Activity other than the current owner. After it runs, ui() skips queued work
     * and no static field keeps the Activity's views.
     */
    public static void detach(Activity a) {
        if (owner.get() == a) {
            owner.clear();
            handler.removeCallbacks(ticker);
            pendingPermission = null;
            status = detail = percent = foot = null;
            progress = null;
            action = null;
            steps = null;
        }
    }

    /**
     * Draws a 48 by 48 unit icon centred in the view and scaled to its smaller side; kind selects
     * one of three shapes in the order of the labels in screen().
     */
    static final class SocialIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int kind;

        SocialIcon(Context c, int kind) {
            super(c);
            this.kind = kind;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // For example, a 132 px square view gives a scale of 2.75, so a 14-unit radius becomes
            // 38.5 px.
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            canvas.scale(scale, scale);
            paint.setColor(0xFFF3E3C7);
            // Reset on every draw because kind 1 raises the stroke width to 3 partway through.
            paint.setStrokeWidth(1.9f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Kind 0 is a single filled path; kind 1 is a stroked outline plus a thicker curve
            // with two short end strokes; any other kind is a circle with an inner oval, a
            // horizontal line and two half-arcs.
            if (kind == 0) {
                paint.setStyle(Paint.Style.FILL);
                android.graphics.Path f = new android.graphics.Path();
                f.moveTo(5, -14);
                f.lineTo(-1, -14);
                f.cubicTo(-7, -14, -8, -10, -8, -5);
                f.lineTo(-8, -1);
                f.lineTo(-12, -1);
                f.lineTo(-12, 5);
                f.lineTo(-8, 5);
                f.lineTo(-8, 15);
                f.lineTo(-1, 15);
                f.lineTo(-1, 5);
                f.lineTo(4, 5);
                f.lineTo(5, -1);
                f.lineTo(-1, -1);
                f.lineTo(-1, -5);
                f.cubicTo(-1, -7, 0, -8, 2, -8);
                f.lineTo(5, -8);
                f.close();
                canvas.drawPath(f, paint);
            } else if (kind == 1) {
                android.graphics.Path bubble = new android.graphics.Path();
                bubble.moveTo(-10, 9);
                bubble.cubicTo(-19, -3, -10, -17, 2, -14);
                bubble.cubicTo(19, -12, 18, 11, 4, 14);
                bubble.cubicTo(0, 15, -3, 14, -6, 12);
                bubble.lineTo(-14, 15);
                bubble.lineTo(-11, 8);
                canvas.drawPath(bubble, paint);
                paint.setStrokeWidth(3);
                android.graphics.Path phone = new android.graphics.Path();
                phone.moveTo(-5, -6);
                phone.cubicTo(-7, 0, 0, 7, 5, 6);
                canvas.drawPath(phone, paint);
                canvas.drawLine(-5, -6, -3, -3, paint);
                canvas.drawLine(3, 4, 5, 6, paint);
            } else {
                canvas.drawCircle(0, 0, 14, paint);
                canvas.drawOval(-6, -14, 6, 14, paint);
                canvas.drawLine(-14, 0, 14, 0, paint);
                canvas.drawArc(-14, -8, 14, 8, 0, 180, false, paint);
                canvas.drawArc(-14, -8, 14, 8, 180, 180, false, paint);
            }
            // Pairs with the save() above, undoing the translate and scale before the view
            // finishes drawing.
            canvas.restore();
        }
    }
}
