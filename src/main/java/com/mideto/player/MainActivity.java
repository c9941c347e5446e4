/*
 * Full-screen signage player that registers the device, pairs it with a server and plays a looping
 * playlist of videos, images and text cards through ExoPlayer. It interrupts that playlist with
 * prayer-time cards and scheduled announcements. Fetching, downloads and image decoding run on
 * single-thread executors and post their results back through the main-thread Handler. There, the
 * requestGeneration and generation counters discard results that arrive after the user or the
 * schedule has moved on. Once startDisplay runs, a one-second heartbeat (tick) and a 15-second
 * feed refresh drive everything, with the mode string deciding what finishMedia does next. A
 * separate 15-second box pulse keeps the pairing state in step with the server, even during setup.
 */
package com.mideto.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Every UI change and every state field below is touched only on this handler's thread;
     * background tasks hand results back with main.post before reading or writing fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executors, so feed fetches never overlap one another. Media downloads and
     * prune passes share the downloads queue, so a prune always runs after the downloads queued
     * before it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Image decoding has its own thread, so showing a cached picture is not held up behind a long
     * media download.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs; private MediaStore files; private DisplayAddress address;
    private FrameLayout root, stage, overlay, announcementCard; private LinearLayout row, sidebar; private PlayerView playerView; private ImageView image; private TextView status, pairingCode, pairingStatus; private ImageView pairingQr; private ExoPlayer player;
    /**
     * data is the last accepted feed body, prayer its "prayer" object and settings that object's
     * "settings". accept leaves settings as an empty object rather than null once any feed is
     * accepted, which lets tick run.
     */
    private JSONObject data, prayer, settings;
    private AnnouncementPolicy announcements;
    /**
     * currentAnnouncement is the announcement on screen. prayerAnnouncement holds one that a due
     * prayer interrupted, so resume can return to it.
     */
    private AnnouncementPolicy.Candidate currentAnnouncement, prayerAnnouncement;
    /**
     * Playlist item id and position to return to when an announcement ends. The id is matched
     * again in finishAnnouncement because the playlist may have been replaced meanwhile.
     */
    private long announcementResumePosition = 0, prayerAnnouncementPosition = 0; private int announcementResumeId = -1;
    private JSONArray playlist = new JSONArray(), extras = new JSONArray();
    /**
     * mode is one of "normal", "announcement", "announcement_fallback", "intermission",
     * "reminder", "due", "after" or "fallback". savedFeed is the last live feed body re-wrapped as
     * {"ok":true,"data":...} so it can be stored as the offline snapshot.
     */
    private String mode = "normal", version = "", eventKey = "", savedFeed = "";
    /**
     * generation rises on every playback change, and delayed callbacks compare their captured copy
     * to ignore themselves once stale. requestGeneration does the same for network and download
     * results. clockOffset is server time minus device time in ms. deadline is a now()-based end
     * time for the current card or mode, where 0 means none.
     */
    private int index = 0, generation = 0, requestGeneration = 0; private long clockOffset = 0, deadline = 0, bufferingSince = 0, savedPosition = 0; private int savedIndex = 0, savedId = -1;
    private boolean active = false, setup = false, fetching = false, offline = false, mediaBlocked = false, syncing = false, played = false;
    private DeviceMode deviceMode;

    /**
     * On first run a random device id and a token from BoxIdentity are written with commit. If
     * that write fails the activity throws, so it never runs with an identity it could not
     * persist.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); prefs = getSharedPreferences("signage", MODE_PRIVATE); files = new MediaStore(getFilesDir());
        deviceMode = new DeviceMode(this);
        if (prefs.getString("box_id", "").isEmpty()
            && !prefs.edit()
                .putString("box_id", UUID.randomUUID().toString())
                .putString("box_token", BoxIdentity.secret())
                .commit()
        ) throw new IllegalStateException("Unable to save device registration");
        // Announcement history is stored in preferences under keys prefixed with the current feed,
        // so each display link keeps its own seen times.
        announcements = new AnnouncementPolicy(new AnnouncementPolicy.Store() {
            private String key(String key) {
                return "announcement:"
                    + (address == null ? "" : address.feed) + ":" + key;
            }
            @Override public long seen(String key) {
                return prefs.getLong(key(key), 0);
            }
            @Override public void mark(String key, long at) {
                prefs.edit().putLong(key(key), at).apply();
            }
        });
        // Keeps the screen awake and hides system bars with sticky immersive mode, as expected of
        // an unattended display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        buildDisplay();
    }
    /**
     * Picks a start path. A pairing server that is not yet paired shows the pairing page. With no
     * display server saved, the preferred (or built-in default) server becomes the pairing server
     * and pairing starts. Otherwise the saved server and code are parsed and playback starts, and
     * if DisplayAddress rejects them the setup page opens instead.
     */
    @Override public void onStart() { super.onStart(); active = true; if (!prefs.getString("box_server", "").isEmpty() && !prefs.getBoolean("box_paired", false)) showPairing(); else if (prefs.getString("server", "").isEmpty()) { prefs.edit().putString("box_server", prefs.getString("preferred_server", defaultServer)).commit(); showPairing(); } else try { address = new DisplayAddress(prefs.getString("server", ""), prefs.getString("code", "play")); startDisplay(); } catch (Exception ignored) { showSetup(); } }
    /**
     * Kiosk mode is re-entered on every resume except while a setup or pairing page is shown.
     */
    @Override public void onResume() { super.onResume(); if (!setup) deviceMode.enterKiosk(); }
    /**
     * Raising requestGeneration and clearing all handler messages stops the heartbeat, refresh and
     * box loops and makes any in-flight fetch result ignore itself. The player is released, so the
     * next onStart builds a fresh one through startDisplay.
     */
    @Override public void onStop() { active = false; requestGeneration++; fetching = false; stopPlayer(); main.removeCallbacksAndMessages(null); super.onStop(); }
    /**
     * shutdownNow interrupts running tasks; downloadAll checks the interrupt flag between files
     * and stops early.
     */
    @Override public void onDestroy() { network.shutdownNow(); downloads.shutdownNow(); images.shutdownNow(); boxNetwork.shutdownNow(); super.onDestroy(); }

    /**
     * Converts dp to pixels and rounds, e.g. dp(14) on a density-2.0 screen gives 28 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String value, float size, int color) {
        TextView v = new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setGravity(Gravity.CENTER); v.setPadding(dp(8), dp(5), dp(8), dp(5)); return v;
    }
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(14)); if (stroke != 0) g.setStroke(dp(2), stroke); return g;
    }
    /**
     * Builds a scrolling setup page and puts it in the overlay, replacing whatever the overlay
     * held, including a prayer card. It returns the inner card so callers can append their own
     * fields and buttons. The card width is the smaller of 860dp and the screen width minus 56dp,
     * which is the page's 28dp padding on each side.
     */
    private LinearLayout setupPage(String title, String subtitle) {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFF0C1424);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER); page.setPadding(dp(28), dp(20), dp(28), dp(20)); scroll.addView(page);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER_HORIZONTAL); content.setPadding(dp(24), dp(18), dp(24), dp(18)); content.setBackground(surface(0xFF152238, 0xFF263B55));
        page.addView(content, new LinearLayout.LayoutParams(Math.min(dp(860), getResources().getDisplayMetrics().widthPixels - dp(56)), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); content.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.mideto_logo); brand.setScaleType(ImageView.ScaleType.FIT_CENTER); brand.setBackground(surface(Color.WHITE, 0)); brand.setContentDescription("Mideto");
        header.addView(brand, new LinearLayout.LayoutParams(dp(140), dp(64)));
        TextView heading = text(title, 22, Color.WHITE); heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(text(subtitle, 14, 0xFFABC0D7), new LinearLayout.LayoutParams(-1, -2));
        page.addView(text("MIDETO  1.7.0   ·   A product by Acme.example", 11, 0xFF8EA6BF));
        overlay.removeAllViews(); overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); overlay.setVisibility(View.VISIBLE);
        return content;
    }
    /**
     * The border colour changes on focus so a remote-control user can see which field is selected.
     */
    private void styleInput(EditText input) {
        input.setBackground(surface(0xFF0B1729, 0xFF3A526D)); input.setPadding(dp(14), dp(8), dp(14), dp(8));
        input.setOnFocusChangeListener((v, focused) -> input.setBackground(surface(0xFF0B1729, focused ? 0xFF45DCF0 : 0xFF3A526D)));
    }

    /**
     * Builds the fixed view tree once. Inside stage, the video view, image view and announcement
     * card are stacked, with later children drawn on top. The status bar sits at the bottom over
     * everything, and the overlay is topmost for setup pages and full prayer cards. The row is
     * forced left-to-right, so sidebar index 0 always means the left edge even in right-to-left
     * locales.
     */
    private void buildDisplay() {
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); root.addView(row, new FrameLayout.LayoutParams(-1, -1));
        stage = new FrameLayout(this); row.addView(stage, new LinearLayout.LayoutParams(0, -1, 1));
        playerView = new PlayerView(this); playerView.setUseController(false); playerView.setFocusable(false); stage.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); stage.addView(image, new FrameLayout.LayoutParams(-1, -1));
        announcementCard = new FrameLayout(this); announcementCard.setVisibility(View.GONE); stage.addView(announcementCard, new FrameLayout.LayoutParams(-1, -1));
        sidebar = new LinearLayout(this); sidebar.setOrientation(LinearLayout.VERTICAL); sidebar.setGravity(Gravity.CENTER); row.addView(sidebar, new LinearLayout.LayoutParams(dp(280), -1)); sidebar.setVisibility(View.GONE);
        status = text("Connecting… / جارٍ الاتصال…", 18, Color.WHITE); status.setBackgroundColor(0xCC101820); root.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        overlay = new FrameLayout(this); overlay.setVisibility(View.GONE); root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * Buttons recolour on focus so D-pad navigation is visible. Each one is appended to parent at
     * full width and 50dp high.
     */
    private Button button(String label, LinearLayout parent, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(16); b.setTextColor(Color.WHITE); b.setPadding(dp(14), dp(6), dp(14), dp(6));
        b.setBackground(surface(0xFF243951, 0xFF466079));
        b.setOnFocusChangeListener((v, focused) -> { b.setTextColor(focused ? 0xFF071925 : Color.WHITE); b.setBackground(surface(focused ? 0xFF45DCF0 : 0xFF243951, focused ? Color.WHITE : 0xFF466079)); });
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(50));
        lp.topMargin = dp(8);
        parent.addView(b, lp);
        return b;
    }
    /**
     * Leaving playback suspends the kiosk, marks setup, invalidates pending requests, clears every
     * handler loop and releases the player. The box pulse is re-posted at the end because
     * removeCallbacksAndMessages also removed it.
     */
    private void showSetup() {
        deviceMode.suspendKiosk();
        setup = true; requestGeneration++; fetching = false; main.removeCallbacksAndMessages(null); stopPlayer();
        LinearLayout box = setupPage("Display settings / إعدادات العرض", "Connect your screen. Manage its content from the dashboard. / اربط الشاشة وأدر محتواها من لوحة الإدارة");
        box.addView(text("Display link or server address / رابط العرض أو عنوان الخادم", 16, 0xFFCCCCCC));
        EditText server = new EditText(this); server.setSingleLine(true); server.setTextColor(Color.WHITE); server.setTextSize(20); server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); server.setHintTextColor(0xFF888888);
        // Pre-fills the link field with the preferred server, falling back to the saved server and
        // then the default, joined with "/" and the saved code.
        server.setHint("https://example.com/tv"); server.setText(prefs.getString("preferred_server", prefs.getString("server", defaultServer)) + "/" + prefs.getString("code", "play")); styleInput(server); box.addView(server, new LinearLayout.LayoutParams(-1, dp(54)));
        box.addView(text("Short code (optional with a full link) / الرمز المختصر (اختياري مع رابط كامل)", 16, 0xFFCCCCCC));
        EditText code = new EditText(this); code.setSingleLine(true); code.setTextColor(Color.WHITE); code.setTextSize(20); code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); code.setText(""); code.setImeOptions(EditorInfo.IME_ACTION_DONE); styleInput(code); box.addView(code, new LinearLayout.LayoutParams(-1, dp(54)));
        TextView advanced = text("Paste the full display link and leave the short code empty, or enter the server address and short code separately.\nالصق رابط العرض الكامل واترك الرمز فارغاً أو أدخل عنوان الخادم والرمز منفصلين.", 15, 0xFFCCCCCC); box.addView(advanced);
        Button go = button("Connect & play / اتصال وتشغيل", box, () -> {
            try {
                // Input is validated by DisplayAddress.fromInput before any network call; a parse
                // error lands in the outer catch and is shown in the hint text.
                DisplayAddress candidate = DisplayAddress.fromInput(server.getText().toString(), code.getText().toString(), prefs.getString("preferred_server", prefs.getString("server", defaultServer)));
                advanced.setText("Connecting… / جارٍ الاتصال…");
                // This ticket lets a later press, or leaving the page, make this response ignore
                // itself.
                int ticket = ++requestGeneration;
                network.execute(() -> {
                    try {
                        String json = MediaStore.readFeed(candidate.requestFeed());
                        JSONObject parsed = parse(json);
                        main.post(() -> {
                            if (!active || ticket != requestGeneration) return;
                            // All settings are committed before switching. The box server is kept
                            // only if the device is already paired, and is otherwise cleared. The
                            // raw feed is cached under its key so startDisplay can replay it at
                            // once. If the commit fails, nothing switches.
                            if (!prefs.edit().putString("preferred_server", candidate.base).putString("server", candidate.base).putString("box_server", prefs.getBoolean("box_paired", false) ? candidate.base : "").putString("code", candidate.code).putString("feed:" + candidate.feed, json).commit()) return;
                            pairingStatus = null; pairingCode = null; pairingQr = null;
                            // Clearing the pairing views stops box responses from treating the
                            // screen as the pairing page. startDisplay must run before accept,
                            // because accept returns early while setup is still true.
                            address = candidate; data = null; version = ""; index = 0; startDisplay(); accept(parsed, false); offerProtection();
                        });
                    } catch (Exception error) { main.post(() -> { if (active && ticket == requestGeneration) advanced.setText(error.getMessage() + "\nCheck server address and display code. / تحقق من العنوان والرمز"); }); }
                });
            } catch (Exception error) { advanced.setText(error.getMessage()); }
        });
        button("Pair / change server address · ربط / تغيير عنوان الخادم", box, this::changePairingServer);
        button("Startup & protection / التشغيل والحماية", box, this::showDeviceOptions);
        button("Wi-Fi / network settings · إعدادات الشبكة", box, () -> { if (!deviceMode.openNetwork()) Toast.makeText(this, "Network settings unavailable / إعدادات الشبكة غير متاحة", Toast.LENGTH_LONG).show(); });
        button("Device status / حالة الجهاز", box, this::showDeviceStatus);
        if (address != null) button("Resume playback / متابعة العرض", box, this::startDisplay);
        go.requestFocus();
        main.removeCallbacks(boxTask); main.post(boxTask);
    }
    /**
     * The positive button's listener is replaced after the dialog shows so an invalid address
     * keeps the dialog open with an error. The "play" code only lets DisplayAddress validate and
     * normalise the base.
     */
    private void changePairingServer() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); input.setText(prefs.getString("preferred_server", prefs.getString("server", defaultServer)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pairing server (without screen code) / خادم الربط بدون رمز الشاشة").setView(input).setPositiveButton("Save & connect / حفظ واتصال", null).setNegativeButton("Cancel / إلغاء", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                DisplayAddress candidate = new DisplayAddress(input.getText().toString(), "play");
                if (!prefs.edit().putString("box_server", candidate.base).putString("preferred_server", candidate.base).commit()) throw new IOException("Unable to save address");
                dialog.dismiss(); showPairing();
            } catch (Exception error) { input.setError(error.getMessage()); }
        }));
        dialog.show();
    }
    /**
     * A feed is accepted only when "ok" is true and a "data" object exists; anything else raises
     * IOException, which callers treat as a failed fetch.
     */
    private JSONObject parse(String value) throws Exception { JSONObject payload = new JSONObject(value); if (!payload.optBoolean("ok") || !payload.has("data")) throw new IOException("Invalid display response"); return payload.getJSONObject("data"); }
    /**
     * Takes an offline snapshot's playlist and overlays the prayer, subscription and extra_items
     * fields from the latest live feed. An older snapshot thus still gets the newest timetable. If
     * no live feed is stored or it fails to parse, the snapshot is returned unchanged.
     */
    private JSONObject cachedPayload(String value) throws Exception {
        JSONObject cached = parse(value);
        try {
            JSONObject current = parse(prefs.getString("feed:" + address.feed, ""));
            for (String field : new String[] {"prayer", "subscription", "extra_items"}) {
                if (current.has(field)) cached.put(field, current.get(field));
            }
        } catch (Exception ignored) {}
        return cached;
    }
    private void saveSubscription(JSONObject subscription) {
        if (subscription == null || address == null) return;
        prefs.edit().putString("subscription:" + address.feed, subscription.toString()).apply();
    }
    /**
     * JSON null is turned into an empty string so that optString does not yield the text "null" as
     * a date.
     */
    private String dateValue(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }
    /**
     * Builds the status text from the subscription cached for the current feed. A renewal message
     * appears only in the expired, grace or expiring states. checked_at is in seconds, so it is
     * multiplied by 1000. It is formatted with a fixed-zone PrayerClock that has no offset table,
     * not with the feed's own clock.
     */
    private String subscriptionSummary() {
        if (address == null) return "Subscription / الاشتراك: connect a display first / اربط الشاشة أولاً";
        try {
            JSONObject subscription = new JSONObject(prefs.getString("subscription:" + address.feed, "{}"));
            if (!subscription.has("kind"))
                return "Subscription details unavailable. Update the website. / تفاصيل الاشتراك غير متاحة، حدّث الموقع.";
            String status = SubscriptionPolicy.status(
                subscription.optString("kind"),
                dateValue(subscription, "start_date"),
                dateValue(subscription, "end_date"),
                dateValue(subscription, "grace_until"),
                now()
            );
            String end = dateValue(subscription, "end_date");
            return "Subscription / الاشتراك: "
                + SubscriptionPolicy.kindLabel(subscription.optString("kind"))
                + " · " + SubscriptionPolicy.label(status)
                + "\nExpires / ينتهي: " + (end.isEmpty()
                    ? "No expiry / بلا انتهاء" : end)
                + (status.equals("grace")
                    ? "\nGrace until / المهلة حتى: "
                        + subscription.optString("grace_until")
                    : "")
                + "\n"
                + (status.equals("expired")
                    || status.equals("grace")
                    || status.equals("expiring")
                    ? subscription.optString("renewal_message") + "\n"
                    : "")
                + "Existing playback continues. / يستمر تشغيل المحتوى الحالي.\n"
                + "Last checked / آخر تحقق: "
                + new PrayerClock("Asia/Beirut", null, new long[0], new long[0]).format(
                    subscription.optLong("checked_at") * 1000, "dd MMM yyyy, hh:mm a"
                );
        } catch (Exception ignored) {
            return "Subscription details unavailable / تفاصيل الاشتراك غير متاحة";
        }
    }
    /**
     * Shows version, hardware model, display link, cache readiness, prayer location and
     * subscription state in a scrollable, selectable dialog.
     */
    private void showDeviceStatus() {
        String location = prayer == null ? "Not received / لم يُستلم"
            : prayer.optString("location_label", "Tripoli · Lebanon") + " · "
                + prayer.optString("timezone", "Asia/Beirut");
        String info = "Mideto 1.7.0 · "
            + Build.MANUFACTURER + " " + Build.MODEL + "\n\n"
            + (address == null ? "" : address.base + "/" + address.code + "\n\n")
            + offlineSummary()
            + "\n\nPrayer location / موقع الصلاة: " + location
            + "\n\n" + subscriptionSummary();
        TextView details = text(info, 15, Color.WHITE);
        details.setGravity(Gravity.START);
        details.setTextIsSelectable(true); details.setPadding(dp(24), dp(16), dp(24), dp(16));
        ScrollView scroll = new ScrollView(this); scroll.addView(details);
        new AlertDialog.Builder(this).setTitle("Device status / حالة الجهاز").setView(scroll).setPositiveButton("Close / إغلاق", null).show();
    }

    /**
     * Resets all playback and announcement state, clears version so the next accept treats the
     * playlist as changed, and raises generation to cancel pending callbacks. The player is built
     * once per start with audio-focus handling. The cached feed is then replayed, preferring the
     * fully downloaded offline snapshot, so the screen plays before the first fetch returns. Each
     * loop is removed before posting so a second call never runs two copies.
     */
    private void startDisplay() {
        setup = false; mode = "normal"; currentAnnouncement = null; prayerAnnouncement = null; announcements.reset(); announcementCard.setVisibility(View.GONE); version = ""; generation++; played = false; overlay.removeAllViews(); overlay.setVisibility(View.GONE); status.setVisibility(View.VISIBLE);
        if (player == null) {
            player = new ExoPlayer.Builder(this).build(); playerView.setPlayer(player);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.addListener(new Player.Listener() {
                // READY hides the status bar and counts an announcement as shown. bufferingSince
                // records when buffering began so tick can switch to the prayer fallback after 15
                // s offline.
                @Override public void onPlaybackStateChanged(int s) {
                    if (!active || setup) return;
                    if (s == Player.STATE_ENDED) finishMedia();
                    else if (s == Player.STATE_READY) {
                        if (currentAnnouncement != null && mode.startsWith("announcement")) announcements.mark(currentAnnouncement, now() / 1000);
                        bufferingSince = 0; mediaBlocked = false; status.setVisibility(View.GONE);
                    } else if (s == Player.STATE_BUFFERING && bufferingSince == 0) bufferingSince = System.currentTimeMillis();
                }
                // On a playback error, an offline screen with a valid timetable shows the prayer
                // fallback. Otherwise it retries after 3 s, showing the due card again in "due"
                // mode or else moving on through finishMedia. The captured generation drops the
                // retry if playback changed meanwhile.
                @Override public void onPlayerError(PlaybackException error) {
                    if (!active || setup) return; mediaBlocked = true;
                    if (currentAnnouncement != null && mode.startsWith("announcement")) announcements.failed(currentAnnouncement, now() / 1000);
                    if (mode.equals("normal") && offline && validPrayer()) fallback();
                    else { status.setText("Playback unavailable. Retrying… / تعذر التشغيل، ستُعاد المحاولة"); status.setVisibility(View.VISIBLE); final int ticket = generation; main.postDelayed(() -> { if (ticket == generation && active) { if (mode.equals("due")) card("due", settings.optInt("notice_seconds", 30)); else finishMedia(); } }, 3000); }
                }
            });
        }
        deviceMode.enterKiosk();
        try {
            // offline-feed is written only after all its media downloaded. The plain feed key
            // holds the latest live response and is used when no complete snapshot exists yet.
            String saved = prefs.getString("offline-feed:" + address.feed, prefs.getString("feed:" + address.feed, ""));
            if (!saved.isEmpty()) accept(cachedPayload(saved), true);
        } catch (Exception ignored) {}
        main.removeCallbacks(heartbeat); main.removeCallbacks(refreshTask); main.post(heartbeat); main.post(refreshTask);
        main.removeCallbacks(boxTask); main.post(boxTask);
    }
    /**
     * Raising generation first makes any pending image or retry callback drop its result before
     * the player is released.
     */
    private void stopPlayer() { generation++; if (player != null) { playerView.setPlayer(null); player.release(); player = null; } }
    /**
     * Both loops re-post themselves only while active and outside setup; once they lapse, only
     * startDisplay restarts them.
     */
    private final Runnable refreshTask = new Runnable() { @Override public void run() { if (active && !setup) { refresh(); main.postDelayed(this, 15000); } } };
    private final Runnable heartbeat = new Runnable() { @Override public void run() { if (active && !setup) { tick(); main.postDelayed(this, 1000); } } };

    /**
     * The fetching flag keeps one fetch in flight. The target address and ticket are captured so a
     * reply for an old display or an abandoned session is ignored.
     */
    private void refresh() {
        if (fetching || address == null) return; fetching = true; DisplayAddress target = address; int ticket = requestGeneration;
        network.execute(() -> {
            try {
                String json = MediaStore.readFeed(target.requestFeed()); JSONObject parsed = parse(json);
                // On success the raw response is cached and applied. A screen that was on the
                // offline prayer fallback returns to its playlist.
                main.post(() -> { if (!active || setup || ticket != requestGeneration) return; fetching = false; offline = false; prefs.edit().putString("feed:" + target.feed, json).apply(); accept(parsed, false); if (mode.equals("fallback")) resume(); });
            } catch (MediaStore.MissingDisplay missing) {
                main.post(() -> {
                    if (!active || ticket != requestGeneration) return;
                    fetching = false;
                    offline = false;
                    prefs.edit().remove("feed:" + target.feed).remove("offline-feed:" + target.feed).apply();
                    data = null; prayer = null; settings = null; playlist = new JSONArray(); extras = new JSONArray(); version = "";
                    currentAnnouncement = null; announcements.set(null); announcementCard.setVisibility(View.GONE);
                    generation++; main.removeCallbacks(imageEnd); player.stop(); image.setVisibility(View.GONE); sidebar.setVisibility(View.GONE); overlay.setVisibility(View.GONE); mode = "normal";
                    showStatus("Display link not found. Press Back to change setup. / رابط العرض غير موجود");
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!active || ticket != requestGeneration) return;
                    // Any other failure marks the screen offline and reapplies the offline
                    // snapshot only when its version differs from what is playing. If media is
                    // blocked or the playlist is empty, the prayer fallback is shown, and a
                    // reconnect message appears when that fallback is not possible.
                    fetching = false; offline = true;
                    try {
                        String saved = prefs.getString("offline-feed:" + target.feed, "");
                        if (!saved.isEmpty()) {
                            JSONObject cached = cachedPayload(saved);
                            if (!cached.optString("version").equals(version)) accept(cached, true);
                        }
                    } catch (Exception ignoredCache) {}
                    if ((mediaBlocked || playlist.length() == 0) && mode.equals("normal")) { fallback(); if (mode.equals("normal")) showStatus("Offline. Reconnecting… / دون اتصال، جارٍ إعادة المحاولة…"); }
                });
            }
        });
    }
    /**
     * Applies a feed. If the prayer location or its revision changed during a prayer mode,
     * playback resumes first. The PrayerClock is rebuilt from the timezone-offset table. A live
     * feed resets clockOffset from server_now and stores it, while a cached one reuses the stored
     * offset. After the playlist swap, prayer modes end if the timetable is no longer valid, live
     * feeds start downloads, and tick runs at once.
     */
    private void accept(JSONObject incoming, boolean fromCache) {
        if (!active || setup) return;
        JSONObject p = incoming.optJSONObject("prayer");
        // Locations without an id count as the default id, so two feeds that both omit it are not
        // treated as a move.
        boolean moved = prayer != null && p != null && (!prayer.optString("location_id", "tripoli-lb").equals(p.optString("location_id", "tripoli-lb")) || !prayer.optString("location_revision").equals(p.optString("location_revision")));
        if (moved && isPrayerMode()) resume();
        data = incoming; prayer = p; settings = prayer == null ? new JSONObject() : prayer.optJSONObject("settings"); if (settings == null) settings = new JSONObject();
        if (prayer != null) {
            JSONArray offsets = prayer.optJSONArray("timezone_offsets");
            int count = offsets == null ? 0 : offsets.length();
            long[] times = new long[count]; long[] values = new long[count];
            for (int i = 0; i < count; i++) { JSONObject item = offsets.optJSONObject(i); if (item != null) { times[i] = item.optLong("at"); values[i] = item.optLong("offset"); } }
            prayerClock = new PrayerClock(prayer.optString("timezone", "Asia/Beirut"), prayer.has("timezone_offset") ? prayer.optLong("timezone_offset") : null, times, values);
        }
        saveSubscription(incoming.optJSONObject("subscription"));
        announcements.set(incoming.optJSONObject("announcements"));
        // Only live feeds update savedFeed; downloadAll compares against it before promoting a
        // snapshot to offline use.
        if (!fromCache) try { savedFeed = new JSONObject().put("ok", true).put("data", incoming).toString(); } catch (Exception ignored) {}
        if (prayer != null) { if (!fromCache) { clockOffset = prayer.optLong("server_now") * 1000 - System.currentTimeMillis(); prefs.edit().putLong("offset:" + address.feed, clockOffset).apply(); } else clockOffset = prefs.getLong("offset:" + address.feed, 0); }
        // changed is true when the version differs or nothing was loaded. The id of the current
        // item is read before the list is swapped so it can be found again in the new list.
        JSONArray nextList = incoming.optJSONArray("items"); if (nextList == null) nextList = new JSONArray(); extras = incoming.optJSONArray("extra_items"); if (extras == null) extras = new JSONArray(); String nextVersion = incoming.optString("version"); boolean changed = !version.equals(nextVersion) || playlist.length() == 0; int oldId = item(index).optInt("id", -1); playlist = nextList; version = nextVersion;
        // On change, the current item is kept by id, e.g. id 7 at index 2 moving to index 0 sets
        // index 0 and continues from the player's position; if id 7 is gone, playback restarts at
        // item 0 from the start. With the same version, only the volume is refreshed, since
        // sound_enabled may have changed.
        if (changed) { int found = findIndex(playlist, oldId); index = found >= 0 ? found : 0; if (mode.equals("normal")) playNormal(found >= 0 && player != null ? player.getCurrentPosition() : 0); }
        else if (mode.equals("normal")) { JSONObject current = item(index); player.setVolume(current.optBoolean("sound_enabled", true) ? 1 : 0); }
        if (!validPrayer() && isPrayerMode()) resume(); if (!fromCache) downloadAll(); tick();
    }
    /**
     * Returns the first index whose "id" equals id, or -1. Entries that are not objects are
     * skipped.
     */
    private int findIndex(JSONArray list, int id) { for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i) != null && list.optJSONObject(i).optInt("id") == id) return i; return -1; }
    /**
     * Returns an empty object for a missing index, so callers' optInt and optString calls fall
     * back to their defaults instead of failing.
     */
    private JSONObject item(int i) { JSONObject j = playlist.optJSONObject(i); return j == null ? new JSONObject() : j; }
    private JSONObject extra(int id) { int i = findIndex(extras, id); return i < 0 ? null : extras.optJSONObject(i); }
    /**
     * Collects every media URL from the playlist and extras, skipping malformed entries, and
     * downloads them in order on the downloads thread. The syncing flag stops a second pass from
     * starting while one runs.
     */
    private void downloadAll() {
        if (syncing || address == null) return; syncing = true; DisplayAddress target = address; java.util.List<String> urls = new ArrayList<>();
        for (JSONArray list : new JSONArray[] {playlist, extras}) for (int i = 0; i < list.length(); i++) try { urls.add(target.mediaUrl(list.getJSONObject(i).getString("media_url"))); } catch (Exception ignored) {}
        int ticket = requestGeneration; String sourceFeed = savedFeed, sourceVersion = version;
        // A snapshot becomes the offline feed only if every file downloaded, the session ticket
        // still matches, and the feed and version are the ones the pass started with. The offline
        // feed therefore only ever names files already on disk. Unneeded files are then pruned.
        downloads.execute(() -> { boolean complete = true; try { for (String url : urls) { if (Thread.currentThread().isInterrupted() || ticket != requestGeneration) { complete = false; break; } try { files.download(url); } catch (Exception ignored) { complete = false; } } } catch (Exception ignored) { complete = false; } boolean ready = complete; main.post(() -> { syncing = false; if (active && !setup && ticket == requestGeneration && ready && sourceFeed.equals(savedFeed) && sourceVersion.equals(version)) { prefs.edit().putString("offline-feed:" + target.feed, sourceFeed).apply(); pruneCurrent(); } }); });
    }
    /**
     * The keep-set is built on the main thread from the current lists. The prune runs on the
     * downloads queue, after any download already queued there.
     */
    private void pruneCurrent() { if (address == null) return; java.util.Set<String> keep = new java.util.HashSet<>(); for (JSONArray list : new JSONArray[] {playlist, extras}) for (int i = 0; i < list.length(); i++) try { keep.add(address.mediaUrl(list.getJSONObject(i).getString("media_url"))); } catch (Exception ignored) {} downloads.execute(() -> files.prune(keep)); }

    /**
     * Announcements get the first chance at each item boundary. An empty playlist shows a status
     * line and, when offline, the prayer fallback.
     */
    private void playNormal(long position) {
        if (!active || setup || player == null) return; mode = "normal"; deadline = 0; overlay.setVisibility(View.GONE); overlay.removeAllViews();
        AnnouncementPolicy.Candidate announcement = announcements.pick(now() / 1000, true, playlist.length() == 0);
        if (announcement != null) { startAnnouncement(announcement, position); return; }
        if (playlist.length() == 0) { player.stop(); image.setVisibility(View.GONE); showStatus("No media selected / لا توجد وسائط محددة"); if (offline) fallback(); return; }
        // The index is wrapped into range, e.g. index 5 with 3 items gives 2, and -1 gives 2.
        // played records that a playlist item has been shown, which finishMedia requires before
        // any intermission.
        index = ((index % playlist.length()) + playlist.length()) % playlist.length(); play(item(index), position, false); played = true;
    }
    /**
     * Raising generation here invalidates every pending image result and retry timer from the
     * previous item. The sound flag forces volume on regardless of the item's sound_enabled
     * setting.
     */
    private void play(JSONObject media, long position, boolean sound) {
        generation++; int ticket = generation; main.removeCallbacks(imageEnd); announcementCard.setVisibility(View.GONE); bufferingSince = 0; mediaBlocked = false; player.stop(); image.setVisibility(View.GONE); playerView.setVisibility(View.GONE); showStatus("Loading… / جارٍ التحميل…");
        try {
            // Text items are drawn as a coloured card and timed on the handler, 15 s by default
            // and never under 1 s. In announcement_fallback mode no timer is set, and
            // announcementTick ends the card instead.
            if (media.optString("media_type").equals("text")) {
                renderAnnouncementText(media);
                if (currentAnnouncement != null) announcements.mark(currentAnnouncement, now() / 1000);
                status.setVisibility(View.GONE);
                if (!mode.equals("announcement_fallback")) main.postDelayed(imageEnd, Math.max(1, media.optInt("display_seconds", 15)) * 1000L);
                return;
            }
            String url = address.mediaUrl(media.getString("media_url")); File cached = files.existing(url);
            // Videos play from the cached file when present, otherwise they stream from the URL.
            // They start at the requested position, clamped at 0.
            if (media.optString("media_type").equals("video")) { playerView.setVisibility(View.VISIBLE); player.setVolume(sound || media.optBoolean("sound_enabled", true) ? 1 : 0); player.setMediaItem(MediaItem.fromUri(cached == null ? Uri.parse(url) : Uri.fromFile(cached)), Math.max(0, position)); player.prepare(); player.play(); }
            else images.execute(() -> { try { Bitmap bitmap = MediaStore.bitmap(cached == null ? files.download(url) : cached); if (bitmap == null) throw new IOException("Image unavailable"); main.post(() -> { if (!active || ticket != generation) { bitmap.recycle(); return; } image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE); if (currentAnnouncement != null && mode.startsWith("announcement")) announcements.mark(currentAnnouncement, now() / 1000); mediaBlocked = false; status.setVisibility(View.GONE); main.postDelayed(imageEnd, Math.max(1, media.optInt("display_seconds", 10)) * 1000L); }); } catch (Exception error) { main.post(() -> { if (active && ticket == generation) { mediaBlocked = true; if (currentAnnouncement != null && mode.startsWith("announcement")) announcements.failed(currentAnnouncement, now() / 1000); if (mode.equals("normal") && offline && validPrayer()) fallback(); else main.postDelayed(() -> { if (ticket == generation) finishMedia(); }, 3000); } }); } });
        } catch (Exception error) { showStatus("Invalid media address / عنوان الوسائط غير صالح"); main.postDelayed(() -> { if (ticket == generation) finishMedia(); }, 3000); }
    }
    /**
     * A single Runnable instance, so main.removeCallbacks(imageEnd) can cancel the pending
     * end-of-item timer.
     */
    private final Runnable imageEnd = this::finishMedia;
    /**
     * Ends the current item according to mode. An announcement returns to the playlist, due goes
     * to the after-prayer media, and after resumes. Card modes end only through their deadline in
     * tick.
     */
    private void finishMedia() {
        if (!active || setup) return; if (mode.startsWith("announcement")) { finishAnnouncement(); return; } if (mode.equals("due")) { after(); return; } if (mode.equals("after")) { resume(); return; } if (!mode.equals("normal")) return;
        announcements.completed();
        // In normal mode the index advances and wraps. An intermission card is inserted after
        // every item when intermission is "each", or when the list wraps back to 0 when it is
        // "cycle" (e.g. 3 items, index 2 becomes 0). This happens only once something has played
        // and the timetable is valid.
        index = playlist.length() == 0 ? 0 : (index + 1) % playlist.length();
        String interval = settings == null ? "none" : settings.optString("intermission", "none");
        if (played && validPrayer() && (interval.equals("each") || (interval.equals("cycle") && index == 0))) { saveResume(false); card("intermission", settings.optInt("card_seconds", 15)); }
        else playNormal(0);
    }
    /**
     * Records which item to return to by id. The position is kept only for videos when
     * includeVideo is set, so images restart their full display time.
     */
    private void saveResume(boolean includeVideo) { savedIndex = index; savedId = item(index).optInt("id", -1); savedPosition = includeVideo && item(index).optString("media_type").equals("video") ? Math.max(0, player.getCurrentPosition()) : 0; main.removeCallbacks(imageEnd); player.pause(); }
    /**
     * Shows a full-screen prayer board and stops all media. deadline is set from server time, e.g.
     * 15 seconds gives now()+15000, with a 1-second minimum. tick ends the card at that deadline.
     */
    private void card(String type, int seconds) {
        generation++; main.removeCallbacks(imageEnd); announcementCard.setVisibility(View.GONE); player.stop(); image.setVisibility(View.GONE); playerView.setVisibility(View.GONE); status.setVisibility(View.GONE); mode = type; deadline = now() + Math.max(1, seconds) * 1000L;
        renderBoard(overlay, true, type.equals("due")); overlay.setVisibility(View.VISIBLE);
    }
    /**
     * If a due prayer interrupts an announcement, that announcement and its video position are
     * kept for resume.
     */
    private void due(JSONObject p) {
        if (mode.startsWith("announcement")) {
            prayerAnnouncement = currentAnnouncement;
            prayerAnnouncementPosition = currentAnnouncement != null
                && currentAnnouncement.event.media.optString("media_type").equals("video")
                    ? player.getCurrentPosition() : 0;
        }
        // From normal mode the playlist position is saved. The due video is the per-prayer entry
        // in settings.videos for this prayer key, falling back to video_id, and it is looked up
        // among extra_items.
        if (mode.equals("normal")) saveResume(true); eventKey = p.optString("key"); JSONObject ids = settings.optJSONObject("videos"); int id = ids == null ? 0 : ids.optInt(eventKey); if (id == 0) id = settings.optInt("video_id"); JSONObject media = extra(id);
        // When due_action is "video" and the media exists, it plays with a 30-minute safety
        // deadline, with sound forced only when it is the general video_id. Otherwise a due card
        // is shown for notice_seconds.
        if (settings.optString("due_action").equals("video") && media != null) { mode = "due"; deadline = now() + 30 * 60 * 1000L; overlay.setVisibility(View.GONE); play(media, 0, id == settings.optInt("video_id")); } else card("due", settings.optInt("notice_seconds", 30));
    }
    /**
     * Plays the after-prayer media with a 30-minute deadline, or goes straight back to the
     * playlist when none is configured.
     */
    private void after() { JSONObject media = extra(settings.optInt("after_media_id")); if (media == null) { resume(); return; } mode = "after"; deadline = now() + 30 * 60 * 1000L; overlay.setVisibility(View.GONE); play(media, 0, false); }
    /**
     * An announcement interrupted by a prayer is restored at its saved position while its window
     * is still active; otherwise the announcement is closed, which returns to the playlist.
     */
    private void resume() {
        if (prayerAnnouncement != null) {
            AnnouncementPolicy.Candidate item = prayerAnnouncement;
            prayerAnnouncement = null;
            if (announcements.active(item, now() / 1000)) {
                currentAnnouncement = item;
                mode = item.event.mode.equals("fallback")
                    ? "announcement_fallback" : "announcement";
                deadline = item.window.end * 1000L;
                overlay.setVisibility(View.GONE);
                play(item.event.media, prayerAnnouncementPosition, false);
                return;
            }
            finishAnnouncement();
            return;
        }
        // The saved item is found again by id. Its position is reused only if it still exists, and
        // savedPosition is cleared so it is not applied twice.
        int found = findIndex(playlist, savedId); index = found >= 0 ? found : 0; long position = found >= 0 ? savedPosition : 0; savedPosition = 0; playNormal(position); }
    /**
     * Only entered from normal mode with a valid timetable. The card is given 3600 s, but deadline
     * is then zeroed, so time never ends it. It lasts until a successful refresh resumes or tick
     * finds the timetable invalid.
     */
    private void fallback() { if (!validPrayer() || !mode.equals("normal")) return; saveResume(true); card("fallback", 3600); deadline = 0; }
    private void showStatus(String value) { status.setText(value); status.setVisibility(View.VISIBLE); }

    /**
     * Server-corrected wall time in ms; every prayer, deadline and announcement check uses it, not
     * the raw device clock.
     */
    private long now() { return System.currentTimeMillis() + clockOffset; }
    /**
     * Fixed-zone clock with no offset table, used until the first feed with prayer data replaces
     * it in accept.
     */
    private PrayerClock prayerClock = new PrayerClock("Asia/Beirut", null, new long[0], new long[0]);
    private String date(long time) { return prayerClock.format(time, "yyyy-MM-dd"); }
    /**
     * A timetable is valid only when prayer settings are enabled, the current time is before
     * valid_until (in seconds), and today's date in the prayer clock's zone is one of the listed
     * days.
     */
    private boolean validPrayer() { if (prayer == null || settings == null || !settings.optBoolean("enabled") || now() >= prayer.optLong("valid_until") * 1000) return false; JSONArray days = prayer.optJSONArray("days"); if (days == null) return false; for (int i = 0; i < days.length(); i++) { JSONObject day = days.optJSONObject(i); if (day != null && date(now()).equals(day.optString("date"))) return true; } return false; }
    /**
     * Flattens every day's entries into one list sorted by "at" (seconds). Each entry is copied
     * before date and timetable_date are added so the feed's own objects stay unchanged. date uses
     * local_date when present, else the day's date.
     */
    private java.util.List<JSONObject> prayers() { java.util.List<JSONObject> result = new ArrayList<>(); if (prayer == null) return result; JSONArray days = prayer.optJSONArray("days"); if (days == null) return result; for (int d = 0; d < days.length(); d++) { JSONObject row = days.optJSONObject(d); if (row == null) continue; JSONArray list = row.optJSONArray("prayers"); if (list == null) continue; for (int i = 0; i < list.length(); i++) try { JSONObject copy = new JSONObject(list.getJSONObject(i).toString()); copy.put("date", copy.optString("local_date", row.optString("date"))); copy.put("timetable_date", row.optString("date")); result.add(copy); } catch (Exception ignored) {} } java.util.Collections.sort(result, (a, b) -> Long.compare(a.optLong("at"), b.optLong("at"))); return result; }
    /**
     * Returns the earliest future entry flagged is_prayer, so entries without that flag never
     * count as the next prayer.
     */
    private JSONObject upcoming() { for (JSONObject item : prayers()) if (item.optBoolean("is_prayer") && item.optLong("at") * 1000 > now()) return item; return null; }
    /**
     * Returns true only the first time an event fires, by storing a preference keyed by feed,
     * date, prayer key, suffix, location and revision. The older key without location still blocks
     * a repeat for the default location.
     */
    private boolean once(JSONObject p, String suffix) {
        String location = prayer.optString("location_id", "tripoli-lb"), revision = prayer.optString("location_revision");
        String old = "event:" + address.feed + ":" + p.optString("date") + ":" + p.optString("key") + ":" + suffix, key = old + ":" + location + ":" + revision;
        if (prefs.getBoolean(key, false) || (location.equals("tripoli-lb") && prefs.getBoolean(old, false))) return false;
        prefs.edit().putBoolean(key, true).apply(); return true;
    }
    /**
     * Runs every second and after each accept. The order matters. Buffering for over 15 s while
     * offline switches to fallback. The sidebar is placed, and without a valid timetable only
     * announcements are checked. Otherwise the board is redrawn so the clock ticks, expired
     * deadlines advance the mode, at most one due prayer fires, a reminder may interrupt normal
     * play, and announcements are checked last.
     */
    private void tick() {
        if (!active || setup || settings == null) return;
        if (bufferingSince > 0 && System.currentTimeMillis() - bufferingSince > 15000 && offline && mode.equals("normal")) { mediaBlocked = true; fallback(); }
        boolean valid = validPrayer(); String side = valid ? settings.optString("sidebar", "off") : "off"; sidebar.setVisibility(side.equals("off") ? View.GONE : View.VISIBLE);
        // The sidebar moves between index 0 (left of the stage) and 1 (right) when the setting
        // changes, then is redrawn each tick.
        if (!side.equals("off")) { int shouldBeAt = side.equals("left") ? 0 : 1; if (row.indexOfChild(sidebar) != shouldBeAt) { row.removeView(sidebar); row.addView(sidebar, shouldBeAt, new LinearLayout.LayoutParams(dp(280), -1)); } renderBoard(sidebar, false, false); }
        if (!valid) { if (isPrayerMode()) resume(); announcementTick(); return; }
        if (overlay.getVisibility() == View.VISIBLE && isPrayerMode()) renderBoard(overlay, true, mode.equals("due"));
        if (deadline > 0 && now() >= deadline) { if (mode.startsWith("announcement")) finishAnnouncement(); else if (mode.equals("due")) after(); else resume(); }
        // Only the first due entry whose once() record is new fires per tick. The break stops a
        // second prayer from overriding it in the same second.
        if (!settings.optString("due_action", "none").equals("none")) for (JSONObject p : prayers()) if (PrayerPolicy.due(p.optBoolean("is_prayer"), p.optLong("at") * 1000, now()) && once(p, "due")) { due(p); break; }
        // A reminder card appears only during normal playback, for the next prayer within
        // reminder_minutes (default 10), and once per prayer.
        JSONObject next = upcoming(); if (mode.equals("normal") && next != null && settings.optBoolean("reminder_enabled") && PrayerPolicy.reminder(next.optBoolean("is_prayer"), next.optLong("at") * 1000, now(), settings.optInt("reminder_minutes", 10)) && once(next, "reminder")) { saveResume(true); card("reminder", settings.optInt("reminder_seconds", 15)); }
        announcementTick();
    }
    /**
     * Every mode other than normal and the announcement modes is a prayer mode: intermission,
     * reminder, due, after and fallback.
     */
    private boolean isPrayerMode() { return !mode.equals("normal") && !mode.startsWith("announcement"); }
    /**
     * Remembers the playlist item and position to return to. The announcement always starts from
     * 0, and its window end (seconds) becomes the deadline in ms.
     */
    private void startAnnouncement(AnnouncementPolicy.Candidate item, long resumePosition) {
        announcementResumeId = item(index).optInt("id", -1); announcementResumePosition = resumePosition;
        currentAnnouncement = item; mode = item.event.mode.equals("fallback") ? "announcement_fallback" : "announcement";
        deadline = item.window.end * 1000L; overlay.setVisibility(View.GONE); play(item.event.media, 0, false);
    }
    /**
     * Returns to the remembered playlist item by id, using its position only if that item still
     * exists, and clears the position for next time.
     */
    private void finishAnnouncement() {
        currentAnnouncement = null; announcementCard.setVisibility(View.GONE);
        int found = findIndex(playlist, announcementResumeId); index = found >= 0 ? found : 0;
        long position = found >= 0 ? announcementResumePosition : 0; announcementResumePosition = 0; mode = "normal"; playNormal(position);
    }
    /**
     * Ends the running announcement once its window is no longer active, or when a fallback
     * announcement is on screen and the playlist now has items. In normal mode it may start one
     * mid-item, passing false where playNormal passes true at item boundaries. The interrupted
     * video's position is kept.
     */
    private void announcementTick() {
        if (mode.startsWith("announcement")) {
            if (!announcements.active(currentAnnouncement, now() / 1000)
                || (mode.equals("announcement_fallback") && playlist.length() > 0)) finishAnnouncement();
            return;
        }
        if (!mode.equals("normal")) return;
        AnnouncementPolicy.Candidate item = announcements.pick(now() / 1000, false, playlist.length() == 0);
        if (item != null) startAnnouncement(item, item(index).optString("media_type").equals("video") ? player.getCurrentPosition() : 0);
    }
    /**
     * Colours come from the item with defaults. A malformed colour makes Color.parseColor throw,
     * which play catches and reports as an invalid media address. The body takes all remaining
     * height through weight 1.
     */
    private void renderAnnouncementText(JSONObject media) {
        announcementCard.removeAllViews(); announcementCard.setBackgroundColor(Color.parseColor(media.optString("background", "#173728")));
        int color = Color.parseColor(media.optString("foreground", "#ffffff"));
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER); box.setPadding(dp(25), dp(20), dp(25), dp(20));
        announcementCard.addView(box, new FrameLayout.LayoutParams(-1, -1));
        TextView title = text(media.optString("title"), 24, color); box.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = text(media.optString("body"), 36, color); body.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        fitAnnouncementText(body); box.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        announcementCard.setVisibility(View.VISIBLE);
    }
    /**
     * On API 26 and later the platform shrinks the body between 40 and 12 sp. Earlier versions
     * wait for layout, then try 40 sp down to 12 sp until a centred StaticLayout fits the body's
     * inner height. 12 sp is used even if it still overflows, and a view with no size yet is left
     * unchanged.
     */
    private void fitAnnouncementText(TextView body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            body.setAutoSizeTextTypeUniformWithConfiguration(
                12, 40, 1, TypedValue.COMPLEX_UNIT_SP);
            return;
        }
        body.post(() -> {
            int width = body.getWidth() - body.getPaddingLeft()
                - body.getPaddingRight();
            int height = body.getHeight() - body.getPaddingTop()
                - body.getPaddingBottom();
            if (width <= 0 || height <= 0) return;
            TextPaint paint = new TextPaint(body.getPaint());
            for (int sizeSp = 40; sizeSp >= 12; sizeSp--) {
                float px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, sizeSp,
                    getResources().getDisplayMetrics()
                );
                paint.setTextSize(px);
                StaticLayout layout = StaticLayout.Builder.obtain(
                    body.getText(), 0, body.length(), paint, width
                ).setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).build();
                if (layout.getHeight() <= height || sizeSp == 12) {
                    body.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, px
                    );
                    return;
                }
            }
        });
    }
    /**
     * Maps a prayer key to a bilingual label; any key not listed, including an empty one, shows
     * the Isha label.
     */
    private String prayerName(String key) { switch (key) { case "Fajr": return "الفجر · Fajr"; case "Sunrise": return "الشروق · Sunrise"; case "Dhuhr": return "الظهر · Dhuhr"; case "Asr": return "العصر · Asr"; case "Maghrib": return "المغرب · Maghrib"; default: return "العشاء · Isha"; } }
    private String clock(long time, boolean seconds) { return prayerClock.format(time, seconds ? "hh:mm:ss a" : "hh:mm a"); }
    /**
     * Formats time left as hh:mm:ss, e.g. 3725 s gives "01:02:05". Past targets clamp to 00:00:00.
     */
    private String countdown(long target) { long s = Math.max(0, (target - now()) / 1000); return String.format(Locale.US, "%02d:%02d:%02d", s/3600, s/60%60, s%60); }
    /**
     * Scales board text by screen height against 560dp (full) or 520dp (sidebar) and divides out
     * the user font scale, never enlarging. For example, 720 px at density 2 is 360dp, giving
     * 360/560 ≈ 0.64, so 42 sp becomes about 27 sp.
     */
    private TextView boardText(String value, float size, int color, boolean full) {
        float screenDp = getResources().getDisplayMetrics().heightPixels
            / getResources().getDisplayMetrics().density;
        float visualScale = Math.min(1f, screenDp / (full ? 560f : 520f)
            / getResources().getConfiguration().fontScale);
        TextView v = text(value, size * visualScale, color);
        v.setMaxLines(2); v.setEllipsize(TextUtils.TruncateAt.END);
        int horizontal = dp(3), vertical = dp(2 * visualScale);
        v.setPadding(horizontal, vertical, horizontal, vertical);
        return v;
    }
    /**
     * Redraws the whole board each call. Three colour schemes are shown: title, live clock, date,
     * location, an offline notice in fallback mode, the due line, a next-prayer countdown, and a
     * grid of today's timetable. The grid is horizontal in full cards and vertical in the sidebar.
     * It reads prayer directly, so callers only use it while a timetable is present.
     */
    private void renderBoard(ViewGroup parent, boolean full, boolean due) {
        parent.removeAllViews(); boolean light = settings.optString("style").equals("light"), midnight = settings.optString("style").equals("midnight"); int bg = light ? 0xFFF7F4EA : (midnight ? 0xFF111E36 : 0xFF153E31), fg = light ? 0xFF173728 : Color.WHITE, accent = light ? 0xFF316A4B : 0xFFE4C875;
        parent.setBackgroundColor(bg); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER); content.setPadding(dp(16), dp(12), dp(16), dp(12)); parent.addView(content, new ViewGroup.LayoutParams(-1, -1));
        content.addView(boardText(prayer.optString("display_title", settings.optString("company_name", "Mideto")), full ? 28 : 19, accent, full));
        content.addView(boardText(clock(now(), true), full ? 42 : 28, fg, full));
        content.addView(boardText(prayerClock.format(now(), "EEE, dd MMM yyyy"), full ? 16 : 12, fg, full));
        content.addView(boardText(prayer.optString("location_label", "Tripoli · Lebanon"), full ? 15 : 11, fg, full));
        if (mode.equals("fallback") && full) content.addView(boardText("Offline · saved timetable / دون اتصال · جدول محفوظ", 15, accent, true));
        if (due) content.addView(boardText("حان وقت الصلاة · " + prayerName(eventKey), full ? 25 : 17, accent, full));
        JSONObject next = upcoming(); if (next != null) { LinearLayout highlight = new LinearLayout(this); highlight.setOrientation(LinearLayout.VERTICAL); highlight.setGravity(Gravity.CENTER); highlight.setBackground(surface(light ? 0xFFE8EDDF : (midnight ? 0xFF20314B : 0xFF204D3D), 0)); highlight.addView(boardText("Next prayer / الصلاة القادمة · " + prayerName(next.optString("key")), full ? 20 : 15, fg, full)); highlight.addView(boardText(countdown(next.optLong("at")*1000), full ? 36 : 25, accent, full)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(6), 0, dp(8)); content.addView(highlight, lp); }
        LinearLayout grid = new LinearLayout(this); grid.setOrientation(full ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); content.addView(grid, full ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(-1, 0, 1));
        // Only entries whose timetable_date is today appear. The cell whose time equals the
        // upcoming prayer is outlined in the accent colour. Sidebar cells lose most padding to fit
        // a narrow column.
        for (JSONObject item : prayers()) if (item.optString("timetable_date").equals(date(now()))) { LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER); cell.setPadding(dp(4), dp(7), dp(4), dp(7)); boolean current = next != null && next.optLong("at") == item.optLong("at"); if (current) { GradientDrawable g = new GradientDrawable(); g.setColor(light ? 0xFFDDE8D8 : (midnight ? 0xFF203A5A : 0xFF315848)); g.setCornerRadius(dp(10)); g.setStroke(dp(1), accent); cell.setBackground(g); } String name = prayerName(item.optString("key")); cell.addView(boardText(full ? name.replace(" · ", "\n") : name, full ? 17 : 14, fg, full)); cell.addView(boardText(clock(item.optLong("at")*1000, false), full ? 23 : 19, current ? accent : fg, full)); if (!full) { cell.setPadding(dp(2), 0, dp(2), 0); for (int child = 0; child < cell.getChildCount(); child++) cell.getChildAt(child).setPadding(dp(2), 0, dp(2), 0); } grid.addView(cell, full ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, 0, 1)); }
        // In the sidebar, every child except the last (the grid) gets tight padding.
        if (!full) for (int child = 0; child < content.getChildCount() - 1; child++) content.getChildAt(child).setPadding(dp(2), dp(2), dp(2), dp(2));
    }
    private static final String defaultServer = "https://acme.example/tv";

    /**
     * Counts distinct media URLs and how many are on disk. It reports ready only when all are
     * cached and there is at least one.
     */
    private String offlineSummary() {
        if (address == null) return "Connect a display first / اربط الشاشة أولاً";
        int total = 0, cached = 0; java.util.Set<String> urls = new java.util.HashSet<>();
        for (JSONArray list : new JSONArray[] {playlist, extras}) for (int i = 0; i < list.length(); i++) try { String url = address.mediaUrl(list.getJSONObject(i).getString("media_url")); if (!urls.add(url)) continue; total++; if (files.existing(url) != null) cached++; } catch (Exception ignored) {}
        return "Offline files: " + cached + " / " + total + " · الملفات المحفوظة\n" + (cached == total && total > 0 ? "Ready for offline playback / جاهز للتشغيل دون إنترنت" : "Keep connected until downloads finish / أبقِ الجهاز متصلاً لاكتمال التنزيل");
    }
    private final ExecutorService boxNetwork = Executors.newSingleThreadExecutor();
    private boolean boxFetching = false;
    /**
     * Unlike the heartbeat, this loop also runs during setup and pairing pages, so pairing and
     * remote PIN changes work there.
     */
    private final Runnable boxTask = new Runnable() { @Override public void run() { if (!active) return; pulseBox(); main.postDelayed(this, 15000); } };

    /**
     * Stops playback and cancels every loop, then shows the pairing code, instructions and QR.
     * Pulsing starts at once so a code appears without waiting 15 s.
     */
    private void showPairing() {
        setup = true; requestGeneration++; fetching = false; stopPlayer(); main.removeCallbacksAndMessages(null);
        LinearLayout box = setupPage("Connect your screen / ربط الشاشة", "Pair once. Your connection stays saved. / اربط مرة واحدة، ويبقى الاتصال محفوظاً");
        LinearLayout content = new LinearLayout(this); content.setGravity(Gravity.CENTER);
        // Width in dp is approximated as pixels over one dp, e.g. 1920 px at density 2 gives 960,
        // so code and QR sit side by side; below 600 they stack.
        boolean narrowScreen = getResources().getDisplayMetrics().widthPixels / dp(1) < 600;
        content.setOrientation(narrowScreen ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); box.addView(content, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); details.setGravity(Gravity.CENTER); content.addView(details, narrowScreen ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        details.addView(text("PAIRING CODE / رمز الربط", 12, 0xFFABC0D7));
        pairingCode = text("…", 40, 0xFF45DCF0); pairingCode.setLetterSpacing(0.12f); details.addView(pairingCode);
        details.addView(text("Dashboard → TV Screens → Add TV\nEnter this code, or scan the QR.\nلوحة الإدارة ← شاشات التلفاز ← إضافة شاشة", 15, Color.WHITE));
        pairingStatus = text("Connecting… / جارٍ الاتصال…", 13, 0xFFABC0D7); details.addView(pairingStatus);
        pairingQr = new ImageView(this); pairingQr.setContentDescription("Scan to pair this screen");
        pairingQr.setPadding(dp(8), dp(8), dp(8), dp(8)); pairingQr.setBackground(surface(Color.WHITE, 0));
        LinearLayout.LayoutParams qr = new LinearLayout.LayoutParams(dp(164), dp(164)); qr.setMargins(dp(12), dp(8), dp(12), dp(8)); content.addView(pairingQr, qr);
        Button network = button("Wi-Fi / network settings · إعدادات الشبكة", box, () -> { if (!deviceMode.openNetwork()) Toast.makeText(this, "Network settings unavailable", Toast.LENGTH_LONG).show(); });
        // Manual link entry opens setup only after requireAdmin passes, or at once when no PIN is
        // set.
        button("Enter display link manually / إدخال رابط العرض يدوياً", box, () -> requireAdmin(this::showSetup));
        box.addView(text("Device ID: " + prefs.getString("box_id", ""), 10, 0xFF8EA6BF));
        network.requestFocus(); main.post(boxTask);
    }
    /**
     * Builds the status report sent with each pulse: id, model, app version, mode, what is
     * playing, the display code, the last acknowledged PIN command, and cached versus total
     * distinct media files. An ACK of the PIN command id tells the server it was applied.
     */
    private JSONObject boxState() throws Exception {
        JSONObject state = new JSONObject(); state.put("id", prefs.getString("box_id", "")); state.put("model", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE); state.put("apk_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName); state.put("mode", setup ? "setup" : mode); JSONObject current = currentAnnouncement != null ? currentAnnouncement.event.media : item(index); state.put("playing", setup ? "Setup" : (isPrayerMode() ? "Prayer / Adhan" : current.optString("title"))); state.put("media_id", current.optInt("id")); state.put("playback_code", address == null ? "" : address.code); state.put("ack_pin", prefs.getString("box_pin_ack", "")); int total = 0, ready = 0; java.util.Set<String> seen = new java.util.HashSet<>(); if (address != null) for (JSONArray list : new JSONArray[] {playlist, extras}) for (int i = 0; i < list.length(); i++) try { String url = address.mediaUrl(list.getJSONObject(i).getString("media_url")); if (seen.add(url)) { total++; if (files.existing(url) != null) ready++; } } catch (Exception ignored) {} state.put("cache_ready", ready); state.put("cache_total", total); return state;
    }
    /**
     * Skips when no pairing server is set or a pulse is in flight. The state is built on the main
     * thread, and the reply is applied only if the pairing server has not changed since the pulse
     * began.
     */
    private void pulseBox() {
        String server = prefs.getString("box_server", ""); if (server.isEmpty() || boxFetching) return; boxFetching = true;
        try { JSONObject state = boxState(); String token = prefs.getString("box_token", "");
            boxNetwork.execute(() -> { try { JSONObject response = BoxConnection.exchange(server, token, state); main.post(() -> { boxFetching = false; if (active && server.equals(prefs.getString("box_server", ""))) acceptBox(response, server); }); } catch (Exception error) { main.post(() -> { boxFetching = false; if (active && setup && pairingStatus != null) pairingStatus.setText(error.getMessage() + "\nRetrying automatically. / إعادة المحاولة تلقائياً"); }); }});
        } catch (Exception ignored) { boxFetching = false; }
    }
    /**
     * An unpaired reply clears the paired flag and recovery data, shows the pairing page unless it
     * is already up, and displays the new code with a QR of the server's pair page. The QR is
     * drawn pixel by pixel into a 360×360 bitmap.
     */
    private void acceptBox(JSONObject response, String server) {
        if (!response.optString("state").equals("paired")) {
            boolean wasPaired = prefs.getBoolean("box_paired", false);
            prefs.edit().putBoolean("box_paired", false).remove("box_recovery_secret").remove("box_challenge").apply();
            if (wasPaired || !setup || pairingStatus == null) showPairing();
            String code = response.optString("pair_code"); if (pairingCode != null) pairingCode.setText(code);
            if (pairingStatus != null) pairingStatus.setText("Code valid for 20 minutes; renews automatically. / الرمز صالح 20 دقيقة ويتجدد تلقائياً");
            try { String target = server + "/public/pair.php?code=" + code; BitMatrix matrix = new QRCodeWriter().encode(target, BarcodeFormat.QR_CODE, 360, 360); Bitmap qr = Bitmap.createBitmap(360, 360, Bitmap.Config.RGB_565); for (int y = 0; y < 360; y++) for (int x = 0; x < 360; x++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE); pairingQr.setImageBitmap(qr); } catch (Exception ignored) {} return;
        }
        // A paired reply is trusted only with a 64-character lowercase hex recovery value, and it
        // is committed before anything else is applied.
        String recovery = response.optString("recovery_secret"); if (!recovery.matches("[a-f0-9]{64}")) return;
        if (!prefs.edit().putBoolean("box_paired", true).putString("box_recovery_secret", recovery).commit()) return;
        JSONObject pinCommand = response.optJSONObject("pin_command");
        // A remote PIN command is applied once per id, only when its credential matches the
        // expected hex format. It also clears failure counters and any pending recovery challenge.
        if (pinCommand != null && !pinCommand.optString("id").isEmpty() && !pinCommand.optString("id").equals(prefs.getString("box_pin_ack", "")) && pinCommand.optString("credential").matches("[a-f0-9]{32}:[a-f0-9]{64}"))
            prefs.edit().putString("admin_pin", pinCommand.optString("credential")).putString("box_pin_ack", pinCommand.optString("id")).remove("pin_failures").remove("pin_retry_after").remove("box_challenge").commit();
        String codeValue = response.optString("display_code");
        // When a display is assigned, the subscription is stored only if it belongs to the current
        // display. Playback switches, with all state reset, when the feed differs or the pairing
        // page is still up. The switch commits settings first and aborts if that fails.
        if (response.optBoolean("available") && !codeValue.isEmpty()) {
            if (address != null && address.base.equals(server) && address.code.equals(codeValue)) saveSubscription(response.optJSONObject("subscription"));
            try { DisplayAddress candidate = new DisplayAddress(server, codeValue); if (address == null || !candidate.feed.equals(address.feed) || (setup && pairingStatus != null)) { if (!prefs.edit().putString("preferred_server", server).putString("server", server).putString("code", codeValue).commit()) return; requestGeneration++; fetching = false; main.removeCallbacks(imageEnd); stopPlayer(); image.setVisibility(View.GONE); announcementCard.setVisibility(View.GONE); data = null; prayer = null; settings = null; playlist = new JSONArray(); extras = new JSONArray(); index = 0; address = candidate; pairingStatus = null; pairingCode = null; pairingQr = null; startDisplay(); offerProtection(); } } catch (Exception ignored) {}
            return;
        }
        // Paired but no display available: only a message on the pairing page, nothing else
        // changes.
        if (setup && pairingStatus != null) pairingStatus.setText("Registered. Assigned display unavailable; contact administrator. / مسجل، تحقق من تعيين العرض");
    }

    /**
     * Offline PIN recovery. A challenge is derived from a stored counter and kept until recovery
     * succeeds or a new PIN is saved, so the code shown on the dashboard stays valid across
     * attempts. Without a recovery value, or during a lockout, it only shows a toast.
     */
    private void recoverPin(Runnable success) {
        String recovery = prefs.getString("box_recovery_secret", "");
        if (recovery.isEmpty()) { Toast.makeText(this, "Pair this box to enable recovery / اربط الجهاز لتفعيل الاسترداد", Toast.LENGTH_LONG).show(); return; }
        if (prefs.getLong("pin_retry_after", 0) > System.currentTimeMillis()) { Toast.makeText(this, "Wait 30 seconds / انتظر 30 ثانية", Toast.LENGTH_LONG).show(); return; }
        String challenge = prefs.getString("box_challenge", "");
        if (challenge.isEmpty()) {
            long next = prefs.getLong("box_recovery_counter", 0) + 1;
            challenge = BoxIdentity.challenge(next);
            if (!prefs.edit().putLong("box_recovery_counter", next).putString("box_challenge", challenge).commit()) return;
        }
        final String fixedChallenge = challenge;
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(20), dp(10), dp(20), dp(10));
        TextView info = new TextView(this); info.setText("Dashboard → TV Screens → Maintenance → Offline PIN recovery\nDevice: " + prefs.getString("box_id", "") + "\nChallenge: " + fixedChallenge + "\nلوحة الإدارة ← الأجهزة ← استرداد الرمز دون اتصال");
        form.addView(info); EditText code = pinField("Recovery code (10 digits) / رمز الاسترداد");
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)}); form.addView(code);
        EditText pin = pinField("New PIN / رمز جديد"); EditText confirm = pinField("Confirm PIN / تأكيد الرمز"); form.addView(pin); form.addView(confirm);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("PIN recovery / استرداد الرمز").setView(form).setPositiveButton("Recover / استرداد", null).setNegativeButton("Cancel / إلغاء", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Checks that neither the challenge nor the recovery value changed while the dialog
            // was open, then verifies the entered code against them. Every 5th failure resets the
            // count, sets a 30-second lockout and closes the dialog.
            if (!fixedChallenge.equals(prefs.getString("box_challenge", "")) || !recovery.equals(prefs.getString("box_recovery_secret", ""))
                || !BoxIdentity.verify(code.getText().toString(), recovery, prefs.getString("box_id", ""), fixedChallenge)) {
                int failures = prefs.getInt("pin_failures", 0) + 1; prefs.edit().putInt("pin_failures", failures >= 5 ? 0 : failures).putLong("pin_retry_after", failures >= 5 ? System.currentTimeMillis() + 30000 : 0).apply(); code.setError("Invalid recovery code / رمز غير صحيح"); if (failures >= 5) dialog.dismiss(); return;
            }
            // The new PIN must match its confirmation. The credential is created by PinCredential,
            // which may reject it with a message shown on the field. It is committed together with
            // clearing the challenge and counters before the protected action runs.
            try { if (!pin.getText().toString().equals(confirm.getText().toString())) throw new IllegalArgumentException("PINs must match / الرمزان غير متطابقين"); String next = PinCredential.create(pin.getText().toString()); if (!prefs.edit().putString("admin_pin", next).remove("box_challenge").remove("pin_failures").remove("pin_retry_after").commit()) return; dialog.dismiss(); success.run(); } catch (Exception error) { pin.setError(error.getMessage()); }
        })); dialog.show();
    }
    /**
     * Asked at most once per installation; the flag is stored before the dialog appears.
     */
    private void offerProtection() { if (prefs.getBoolean("protection_offered", false)) return; prefs.edit().putBoolean("protection_offered", true).apply(); new AlertDialog.Builder(this).setTitle("Connected / تم الاتصال").setMessage("Set up startup & protection now? / إعداد التشغيل والحماية الآن؟").setPositiveButton("Setup / إعداد", (d, w) -> showDeviceOptions()).setNegativeButton("Skip for now / لاحقاً", null).show(); }

    /**
     * Numeric password field limited to 8 digits.
     */
    private EditText pinField(String hint) { EditText pin = new EditText(this); pin.setSingleLine(true); pin.setHint(hint); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)}); return pin; }
    /**
     * With no PIN set, the action runs at once. During a lockout the wait is rounded up to whole
     * seconds, e.g. 12001 ms gives 13, capped at 30. The fifth wrong PIN resets the count and
     * starts a 30-second lockout.
     */
    private void requireAdmin(Runnable success) {
        String secret = prefs.getString("admin_pin", ""); if (secret.isEmpty()) { success.run(); return; }
        long waiting = prefs.getLong("pin_retry_after", 0) - System.currentTimeMillis(); if (waiting > 0) { Toast.makeText(this, "Try again in " + Math.min(30, (waiting + 999) / 1000) + " seconds / حاول لاحقاً", Toast.LENGTH_LONG).show(); return; }
        EditText pin = pinField("Administrator PIN / رمز المدير");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Administrator access / دخول المدير").setView(pin).setPositiveButton("Unlock / فتح", null).setNegativeButton("Cancel / إلغاء", null).setNeutralButton("Forgot PIN / نسيت الرمز", (d, w) -> recoverPin(success)).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (PinCredential.matches(pin.getText().toString(), prefs.getString("admin_pin", ""))) { prefs.edit().remove("pin_failures").remove("pin_retry_after").apply(); dialog.dismiss(); success.run(); return; } int failures = prefs.getInt("pin_failures", 0) + 1; if (failures >= 5) { prefs.edit().putInt("pin_failures", 0).putLong("pin_retry_after", System.currentTimeMillis() + 30000).apply(); dialog.dismiss(); Toast.makeText(this, "Wait 30 seconds / انتظر 30 ثانية", Toast.LENGTH_LONG).show(); } else { prefs.edit().putInt("pin_failures", failures).apply(); pin.setText(""); pin.setError("Incorrect PIN / الرمز غير صحيح"); } }));
        dialog.show(); pin.requestFocus();
    }
    /**
     * Requires a connected display. Empty PIN fields keep the current credential, while one filled
     * field alone is an error. Turning on startup or kiosk lock needs some credential. The kiosk
     * box can only be ticked when the app is device owner. Saving clears any recovery challenge so
     * an old code stops working.
     */
    private void showDeviceOptions() {
        if (prefs.getString("server", "").isEmpty()) { Toast.makeText(this, "Connect the display first / اربط الشاشة أولاً", Toast.LENGTH_LONG).show(); return; }
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(8), dp(24), dp(8));
        CheckBox startup = new CheckBox(this); startup.setText("Start with device (Mideto as Home) / التشغيل مع الجهاز"); startup.setChecked(prefs.getBoolean("auto_start", false)); content.addView(startup);
        TextView homeStatus = new TextView(this); homeStatus.setText(deviceMode.isHome()
            ? "Mideto is the current Home app / سكرينافو هو تطبيق Home الحالي"
            : "Choose Mideto as Home to activate startup / اختر سكرينافو كتطبيق Home لتفعيل التشغيل");
        content.addView(homeStatus);
        CheckBox kiosk = new CheckBox(this); kiosk.setText("Managed kiosk lock / قفل الجهاز المُدار"); kiosk.setChecked(deviceMode.isOwner() && prefs.getBoolean("managed_kiosk", false)); kiosk.setEnabled(deviceMode.isOwner()); content.addView(kiosk);
        TextView note = new TextView(this); note.setText("Startup needs Mideto selected as the Home app. Some TV firmware restricts this.\nManaged kiosk requires device-owner setup; a normal installation cannot block Home.\nالتشغيل التلقائي يتطلب اختيار سكرينافو كتطبيق الشاشة الرئيسية. القفل الكامل يحتاج تهيئة الجهاز."); note.setPadding(0, dp(8), 0, dp(8)); content.addView(note);
        content.addView(text("Administrator access / دخول المدير", 16, 0xFF45DCF0));
        EditText pin = pinField("New PIN, 4–8 digits / رمز جديد");
        EditText confirm = pinField("Confirm PIN / تأكيد الرمز");
        LinearLayout pins = new LinearLayout(this); pins.setOrientation(LinearLayout.HORIZONTAL); pins.addView(pin, new LinearLayout.LayoutParams(0, dp(56), 1)); pins.addView(confirm, new LinearLayout.LayoutParams(0, dp(56), 1)); content.addView(pins);
        TextView pinHint = new TextView(this); pinHint.setText("Blank keeps your PIN. Save it securely; there is no default override PIN.\nاتركه فارغاً لإبقاء الرمز الحالي. احتفظ بالرمز؛ لا يوجد رمز تجاوز افتراضي."); content.addView(pinHint);
        ScrollView contentScroll = new ScrollView(this); contentScroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Startup & protection / التشغيل والحماية").setView(contentScroll)
            .setPositiveButton("Save / حفظ", null).setNegativeButton("Cancel / إلغاء", null)
            .setNeutralButton("Choose Home app / اختيار تطبيق Home", null).create();
        dialog.setOnShowListener(d -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                try {
                    String next = pin.getText().toString();
                    String credential = prefs.getString("admin_pin", "");
                    if (!next.isEmpty()) {
                        if (!next.equals(confirm.getText().toString()))
                            throw new IllegalArgumentException("PINs must match / الرمزان غير متطابقين");
                        credential = PinCredential.create(next);
                    } else if (!confirm.getText().toString().isEmpty()) {
                        throw new IllegalArgumentException("Enter both PIN fields / أدخل الرمز في الحقلين");
                    }
                    if ((startup.isChecked() || kiosk.isChecked()) && credential.isEmpty()) {
                        throw new IllegalArgumentException("Set an administrator PIN first / عيّن رمز المدير أولاً");
                    }
                    deviceMode.configure(startup.isChecked(), kiosk.isChecked());
                    prefs.edit().putString("admin_pin", credential)
                        .remove("box_challenge").apply();
                    dialog.dismiss();
                    // The Home chooser opens only for startup without kiosk lock; a device-owner
                    // kiosk does not need it.
                    if (startup.isChecked() && !kiosk.isChecked() && !deviceMode.chooseHome())
                        Toast.makeText(this, "Home selection is unavailable on this TV. Device setup is needed. / اختيار Home غير متاح على هذا الجهاز", Toast.LENGTH_LONG).show();
                } catch (Exception error) { pin.setError(error.getMessage()); Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
            });
            // The Home chooser button reads the saved auto_start preference, so startup must be
            // saved before Home can be chosen.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (!prefs.getBoolean("auto_start", false)) {
                    Toast.makeText(this, "Save startup ON first / احفظ التشغيل التلقائي أولاً", Toast.LENGTH_LONG).show();
                } else if (!deviceMode.chooseHome()) {
                    Toast.makeText(this, "Home selection unavailable / اختيار Home غير متاح", Toast.LENGTH_LONG).show();
                }
            });
        });
        dialog.show();
    }
    /**
     * When startup or kiosk is on, exiting first turns both off, removes the task and launches the
     * system Home screen. A failure there leaves the app running with a hint.
     */
    private void exitPlayer() {
        if (prefs.getBoolean("auto_start", false) || prefs.getBoolean("managed_kiosk", false)) {
            new AlertDialog.Builder(this).setTitle("Exit Mideto / الخروج من سكرينافو")
                .setMessage("Turn off startup and kiosk, then return to the TV Home screen?\nإيقاف التشغيل التلقائي والقفل والعودة للشاشة الرئيسية؟")
                .setPositiveButton("Exit / خروج", (d, w) -> {
                    try { deviceMode.configure(false, false);
                        finishAndRemoveTask();
                        startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME));
                    } catch (RuntimeException error) { Toast.makeText(this, "Open system settings to choose Home / افتح الإعدادات لاختيار Home", Toast.LENGTH_LONG).show(); }
                }).setNegativeButton("Cancel / إلغاء", null).show();
        } else {
            finish();
        }
    }
    /**
     * In setup, Back exits; during playback it opens the menu. Either needs the administrator PIN
     * when one is set.
     */
    @Override public void onBackPressed() { if (setup) requireAdmin(this::exitPlayer); else requireAdmin(() -> new AlertDialog.Builder(this).setTitle("Mideto 1.7.0").setMessage(offlineSummary() + "\n\n" + subscriptionSummary()).setPositiveButton("Settings / إعدادات", (d, w) -> showSetup()).setNeutralButton("Exit / خروج", (d, w) -> exitPlayer()).setNegativeButton("Continue / متابعة", null).show()); }
    /**
     * On a remote's Menu key during playback, the Back menu opens.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_MENU && !setup) { onBackPressed(); return true; } return super.onKeyDown(keyCode, event); }
}
