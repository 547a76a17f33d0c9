/*
 * Runs a voice-chat overlay for a game activity: it loads saved settings from shared preferences,
 * shows three drawn icon buttons (microphone, speaker, gear) in a non-focusable popup placed from
 * game layout values, and answers the VoiceSession.Settings queries about transmitting, hearing,
 * channel, volume and status. A session is built through the connector when authorize gets a new
 * token while voice is enabled and online, and it is closed on going offline, disabling or
 * destroy. Almost every state change ends in refresh, which hides or places the popup and repaints
 * the icons. The flags read by the Settings methods are volatile.
 */
package br.com.prinelin.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class VoiceController implements VoiceSession.Settings {
    final Activity activity;
    private final VoiceConnector<VoiceSession> connector;
    private final SharedPreferences prefs;
    private PopupWindow window;
    private View controls;
    private VoiceIcon microphone, speaker, gear;

    /**
     * At most one live session is held; authorize and disconnect close the old one before clearing
     * or replacing it.
     */
    private volatile VoiceSession session;
    /**
     * token belongs to the live session and pendingToken to a connection in progress; an empty
     * string means none, so a repeated token is ignored while either matches.
     */
    private String token = "", pendingToken = "";
    /**
     * open selects open-mic mode, where mic toggles per tap; otherwise pressed holds push-to-talk
     * only while the finger is down.
     */
    private volatile boolean enabled, hearing = true, open = false, mic = false, pressed = false, paused = false, online = false;
    /**
     * Set once by destroy; it stops refresh and makes late connection results close themselves.
     */
    private boolean dead = false;
    /**
     * Only codes 0, 1 and 3 are kept; they map to spinner positions 0, 1 and 2.
     */
    private volatile int channel = 0;
    private volatile float gain = 2.4f;
    private volatile String status = "Voz desligada";
    /**
     * gameX of -1 and zero sizes mean the game has not reported a layout, so refresh falls back to
     * fractions of the decor view.
     */
    private int iconSize = 1, iconGap = 1, gameX = -1, gameChatY, gameSize, gameWidth, gameHeight = 0;

    VoiceController(Activity activity) {
        this.activity = activity;
        connector = new VoiceConnector<>(activity::runOnUiThread);
        prefs = activity.getSharedPreferences("voice", Context.MODE_PRIVATE);
        enabled = prefs.getBoolean("enabled", false);
        hearing = prefs.getBoolean("hearing", true);
        open = prefs.getBoolean("open", false);
        channel = prefs.getInt("channel", 0);
        // Any other saved channel falls back to 0.
        if (channel != 0 && channel != 1 && channel != 3)
            channel = 0;
        // Migrate the saved volume to the new gain scale once.
        int saved = prefs.getInt("volume", 80);
        // The flag is written in the same edit as the upgraded value, so the upgrade is applied at
        // most once.
        if (!prefs.getBoolean("volume_gain_v2", false)) {
            saved = VoiceVolume.upgrade(saved);
            prefs.edit().putInt("volume", saved).putBoolean("volume_gain_v2", true).apply();
        }
        // Stored as a multiplier: a percent of 80 gives a gain of 0.8.
        gain = VoiceVolume.percent(saved) / 100f;
        // Runs after the fields are loaded so the first refresh draws the icons in their saved
        // state.
        attach();
    }

    /**
     * Only a change in one of the five values re-places the popup, so repeated identical calls do
     * nothing.
     */
    void layout(int x, int chatY, int size, int width, int height) {
        if (x != gameX || chatY != gameChatY || size != gameSize || width != gameWidth || height != gameHeight) {
            gameX = x; gameChatY = chatY; gameSize = size; gameWidth = width; gameHeight = height;
            refresh();
        }
    }
    /**
     * Reads session once into a local so a concurrent disconnect cannot null it between the check
     * and the call.
     */
    String speakers() { VoiceSession s = session; return online && !paused && enabled && s != null ? s.speakers() : ""; }

    /**
     * On a change to offline the session is dropped on the UI thread; the return uses the
     * argument, so it is correct before that post runs.
     */
    boolean state(boolean onlineNow) {
        if (online != onlineNow) {
            online = onlineNow;
            activity.runOnUiThread(() -> { if (!online) disconnect(); refresh(); });
        }
        return enabled && onlineNow;
    }

    void authorize(String nextToken, long playerId, String ip, int port) {
        activity.runOnUiThread(() -> {
            // By operator precedence this skips when the same token already has a session, or when
            // that token is already connecting.
            if (dead || !enabled || !online || nextToken.equals(token) && session != null || nextToken.equals(pendingToken)) return;
            // Clearing token here means a later authorize with the old token will reconnect rather
            // than be ignored.
            VoiceSession old = session; session = null; token = ""; pendingToken = nextToken;
            if (old != null) old.close();
            status("Conectando voz…");
            // The success callback checks dead, enabled and online again because they may change
            // while connecting, and closes an unwanted session; the failure path clears
            // pendingToken so the same token can be retried.
            connector.start(() -> new VoiceSession(activity, nextToken, playerId, ip, port, this), next -> {
                pendingToken = "";
                if (dead || !enabled || !online) { next.close(); return; }
                session = next; token = nextToken;
            }, e -> { pendingToken = ""; status("Falha na conexão de voz: " + e.getClass().getSimpleName()); });
        });
    }

    private void disconnect() {
        // Cancelling first keeps a connection in progress from installing a session after this
        // point.
        connector.cancel();
        pendingToken = "";
        // Mic flags are cleared so a later reconnect does not resume transmitting on its own.
        VoiceSession old = session; session = null; token = ""; mic = false; pressed = false;
        if (old != null) old.close();
    }

    /**
     * Pausing clears both mic flags, so talking again needs a new press or tap after resume.
     */
    void pause(boolean value) { paused = value; if (value) { mic = false; pressed = false; } refresh(); }

    void destroy() {
        // dead is set before teardown so the refresh and callbacks it triggers return early.
        dead = true; disconnect(); connector.close(); if (window != null) window.dismiss();
    }

    public boolean transmit() { return enabled && online && !paused && (open ? mic : pressed); }
    public boolean hear() { return enabled && hearing && online && !paused; }
    public int channel() { return channel; }
    /**
     * Gain is clamped to 0..3 whatever the slider or saved value produced.
     */
    public float volume() { return Math.max(0f, Math.min(3f, gain)); }
    /**
     * Refreshes only on an actual change, posted to the UI thread so it can be called from any
     * thread.
     */
    public void status(String value) { if (!value.equals(status)) { status = value; activity.runOnUiThread(this::refresh); } }
    /**
     * Rounds to the nearest pixel: 22 at density 2.625 gives 57.75 + 0.5, truncated to 58.
     */
    private int dp(float value) { return (int)(value * activity.getResources().getDisplayMetrics().density + .5f); }

    private void save() {
        prefs.edit().putBoolean("enabled", enabled).putBoolean("hearing", hearing).putBoolean("open", open)
                .putInt("channel", channel).putInt("volume", Math.round(gain * 100)).apply();
        refresh();
    }

    private void permission() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Push-to-talk is released so it does not stay held while the permission prompt is up.
            pressed = false;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1601);
        }
    }
    /**
     * Must be called with the permission result; on denial both talk flags are cleared while
     * listening stays available.
     */
    void permissionResult() { if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { pressed = false; mic = false; Toast.makeText(activity, "Permita o microfone para falar. Você ainda pode ouvir os jogadores.", Toast.LENGTH_LONG).show(); } refresh(); }
    private boolean granted() { return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    private void attach() {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER_HORIZONTAL);
        microphone = new VoiceIcon(0); speaker = new VoiceIcon(1); gear = new VoiceIcon(2);
        // The 1x1 sizes are placeholders; refresh replaces them with the real icon size.
        for (VoiceIcon button : new VoiceIcon[]{microphone, speaker, gear}) row.addView(button, new LinearLayout.LayoutParams(1, 1));
        microphone.setContentDescription("Microfone: pressione para falar");
        speaker.setContentDescription("Ativar ou silenciar a voz dos jogadores");
        gear.setContentDescription("Configurações do chat de voz");
        microphone.setOnTouchListener((view, event) -> {
            // A press always turns voice on; without permission it only asks and saves. With
            // permission, open mode toggles mic and push-to-talk starts holding. Returning true
            // keeps the rest of the gesture coming here.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { enabled = true; if (!granted()) { permission(); save(); return true; } if (open) mic = !mic; else pressed = true; save(); return true; }
            // Release or cancel only ends push-to-talk; an open-mic toggle stays as it is.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { pressed = false; refresh(); return true; }
            return true;
        });
        // When voice is off, the first tap turns it on with hearing; after that, taps only toggle
        // hearing.
        speaker.setOnClickListener(view -> { if (!enabled) { enabled = true; hearing = true; } else hearing = !hearing; save(); });
        gear.setOnClickListener(view -> settings());
        controls = row; window = panel(row);
        // Any decor layout change, such as a resize, re-places the popup, and it retries showing
        // when the window token was missing before.
        activity.getWindow().getDecorView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (!dead) refresh(); });
        refresh();
    }

    private PopupWindow panel(View view) {
        // Invisible touch surface sized to the three icons.
        PopupWindow popup = new PopupWindow(view, 1, 1, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setTouchable(true);
        popup.setSplitTouchEnabled(true);
        // Touches outside the icons fall through to the game window.
        popup.setOutsideTouchable(false);
        popup.setAttachedInDecor(false);
        popup.setClippingEnabled(false);
        // Lays the popup out against the whole screen, so its coordinates match the decor view.
        if (android.os.Build.VERSION.SDK_INT >= 29) popup.setIsLaidOutInScreen(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setElevation(dp(2));
        return popup;
    }

    private void place(PopupWindow popup, View anchor, int x, int y, int width, int height) {
        // showAtLocation needs an attached anchor; until the decor view has a window token,
        // nothing is shown and a later refresh tries again.
        if (popup.isShowing()) popup.update(x, y, width, height);
        else if (anchor.getWindowToken() != null) {
            popup.setWidth(width); popup.setHeight(height); popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
        }
    }

    private void refresh() {
        if (dead) return;
        if (window != null) {
            // The popup is hidden while offline, paused or finishing, but the icon states below
            // are still updated.
            if (!online || paused || activity.isFinishing()) {
                if (window.isShowing()) window.dismiss();
            } else {
                View root = activity.getWindow().getDecorView();
                int height = gameHeight > 0 ? gameHeight : root.getHeight();
                int width = gameWidth > 0 ? gameWidth : root.getWidth();
                if (width > 0 && height > 0) {
                    // Three buttons at the game's control size plus two 1.2% gaps.
                    int size = Math.max(1, gameSize > 0 ? gameSize : Math.round(height * .075f));
                    int gap = Math.max(2, Math.round(height * .012f));
                    // Layout params are rebuilt only when size or gap changes; the last icon gets
                    // no bottom margin.
                    if (size != iconSize || gap != iconGap) {
                        iconSize = size; iconGap = gap;
                        LinearLayout row = (LinearLayout) controls;
                        for (int i = 0; i < 3; ++i) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                            if (i < 2) params.bottomMargin = gap;
                            row.getChildAt(i).setLayoutParams(params);
                        }
                    }
                    int stack = size * 3 + gap * 2;
                    int x = gameX >= 0 ? gameX : Math.round(width * .015f);
                    // The stack ends one gap above the chat line, clamped to the top; with the
                    // fallback, 864 − 269 − 13 = 582.
                    int y = Math.max(0, (gameSize > 0 ? gameChatY : Math.round(height * .80f)) - stack - gap);
                    place(window, root, x, y, size, stack);
                }
            }
        }
        if (microphone != null) { microphone.on = transmit(); microphone.invalidate(); }
        if (speaker != null) { speaker.on = hear(); speaker.invalidate(); }
    }

    /**
     * Talking stops while the dialog is open. Each control writes its field and saves at once, so
     * the Done button only refreshes.
     */
    void settings() {
        pressed = false; mic = false;
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(dp(22), dp(12), dp(22), dp(8));
        TextView info = new TextView(activity); info.setText(status + "\nUse fones para evitar eco."); info.setPadding(0, 0, 0, dp(10)); column.addView(info);
        Switch enabledBox = new Switch(activity); enabledBox.setText("Ativar chat de voz"); enabledBox.setChecked(enabled); enabledBox.setOnCheckedChangeListener((view, on) -> { enabled = on; if (!on) disconnect(); save(); }); column.addView(enabledBox);
        Switch hearingBox = new Switch(activity); hearingBox.setText("Ouvir os jogadores"); hearingBox.setChecked(hearing); hearingBox.setOnCheckedChangeListener((view, on) -> { hearing = on; save(); }); column.addView(hearingBox);
        TextView channelLabel = new TextView(activity); channelLabel.setText("Canal para falar"); column.addView(channelLabel);
        Spinner channelSpinner = new Spinner(activity);
        channelSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Proximidade", "Guilda", "Grupo"}));
        // Channel code to position: 1 stays 1, 3 becomes 2, anything else 0; the listener maps
        // back the same way.
        channelSpinner.setSelection(channel == 1 ? 1 : channel == 3 ? 2 : 0);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { channel = i == 1 ? 1 : i == 2 ? 3 : 0; save(); } public void onNothingSelected(AdapterView<?> p) {} });
        column.addView(channelSpinner);

        TextView micMode = new TextView(activity); micMode.setText("Modo do microfone"); column.addView(micMode);
        Spinner micSpinner = new Spinner(activity);
        micSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Pressionar para falar", "Microfone aberto (ativar pelo botão MIC)"}));
        micSpinner.setSelection(open ? 1 : 0);
        // Changing mode clears both talk flags so neither mode inherits a held or toggled mic.
        micSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { open = i == 1; mic = pressed = false; save(); } public void onNothingSelected(AdapterView<?> p) {} });
        column.addView(micSpinner);

        TextView volumeLabel = new TextView(activity);
        volumeLabel.setText("Volume da voz: " + Math.round(gain * 100) + "%");
        column.addView(volumeLabel);
        // The bar starts at gain×100, but user moves go through VoiceVolume.percent, and the label
        // shows the resulting gain rather than the raw progress.
        SeekBar volumeSeek = new SeekBar(activity); volumeSeek.setMax(VoiceVolume.MAX_PERCENT); volumeSeek.setProgress(Math.round(gain * 100)); volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean user) { if (user) { gain = VoiceVolume.percent(p) / 100f; volumeLabel.setText("Volume da voz: " + Math.round(gain * 100) + "%"); save(); } } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} }); column.addView(volumeSeek);

        TextView privacy = new TextView(activity); privacy.setText("O microfone só é usado com sua permissão e para transmitir. Ao minimizar, a captura é interrompida."); privacy.setTextSize(11); column.addView(privacy);
        ScrollView scroll = new ScrollView(activity); scroll.addView(column);
        new AlertDialog.Builder(activity).setTitle("Chat de voz · Armageddon").setView(scroll).setPositiveButton("Concluir", (dialog, which) -> refresh()).show();
        refresh();
    }

    /**
     * Kind 0 draws the microphone, 1 the speaker and anything else the gear, in a 42-unit square
     * scaled to the view's smaller side; on picks the lit colours.
     */
    final class VoiceIcon extends View {
        final int kind; boolean on = false; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        VoiceIcon(int k) { super(activity); kind = k; setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas c) {
            // An 81-pixel square gives a scale of 81/42 ≈ 1.93.
            super.onDraw(c); float s = Math.min(getWidth(), getHeight()) / 42f; c.save(); c.scale(s, s);
            p.setStyle(Paint.Style.FILL); p.setColor(on ? 0xff4b3820 : 0xe61b1d20); c.drawCircle(21, 21, 20, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f); p.setColor(on ? 0xffe4c781 : 0xff88754f); c.drawCircle(21, 21, 19, p);
            p.setColor(0xfff0e8d8); p.setStrokeWidth(2f); p.setStrokeCap(Paint.Cap.ROUND);
            if (kind == 0) {
                c.drawRoundRect(17, 10, 25, 25, 4, 4, p); c.drawArc(13, 17, 29, 30, 0, 180, false, p); c.drawLine(21, 30, 21, 34, p); c.drawLine(17, 34, 25, 34, p);
            } else if (kind == 1) {
                Path path = new Path(); path.moveTo(10, 18); path.lineTo(15, 18); path.lineTo(22, 12); path.lineTo(22, 31); path.lineTo(15, 25); path.lineTo(10, 25); path.close(); c.drawPath(path, p); c.drawArc(21, 15, 32, 28, -65, 130, false, p);
            } else {
                // Eight short spokes, one every 45 degrees, are drawn by rotating around the
                // centre.
                c.drawCircle(21, 21, 5, p); c.drawCircle(21, 21, 11, p); for (int i = 0; i < 8; ++i) { c.save(); c.rotate(i * 45, 21, 21); c.drawLine(21, 6, 21, 10, p); c.restore(); }
            }
            // Only the microphone and speaker get a diagonal strike while off; the gear never
            // does.
            if (!on && kind < 2) { p.setColor(0xffc58379); c.drawLine(10, 10, 32, 32, p); }
            c.restore();
        }
    }
}
