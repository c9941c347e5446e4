/*
 * Base for the app tests. Before each test it runs a ContentServer on a fresh data folder, and
 * base holds that server's address. Tests then write feeds and media into the folder, seed the
 * app's "signage" preferences, and build MainActivity with Robolectric through start or connect.
 * The screen is read as the texts of its visible views, and dialogs are found through
 * ShadowAlertDialog. The main looper's clock only moves through pass. waitFor mixes short real
 * sleeps with looper time, so the app's own threads can answer while the main-thread work they
 * post still runs.
 */
package com.mideto.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in server on a data folder and drives MainActivity as a user would. */
abstract class Harness {
    /**
     * Each test gets its own data folder, which is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File data;
    ContentServer server;
    String base;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startServer() throws Exception {
        data = folder.newFolder("data");
        new File(data, "displays").mkdirs();
        server = new ContentServer(data);
        // start(0) returns the port in use, and every feed, media and pairing URL in the tests is
        // built on base.
        base = "http://127.0.0.1:" + server.start(0);
    }

    @After public void stopServer() {
        // controller stays null when a test never built the activity; otherwise the activity is
        // taken down before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("signage", 0);
    }

    /** Writes a display's feed; single quotes stand for double quotes. */
    void display(String code, String json) throws Exception {
        // For example, {'id':1} is stored as {"id":1}, so a value in a test feed cannot itself
        // contain an apostrophe.
        Files.writeString(new File(data, "displays/" + code + ".json").toPath(), json.replace('\'', '"'));
    }

    /** The shipped sample media: media/welcome.png and media/clip.mp4 (8 s). */
    void media() throws Exception {
        new File(data, "media").mkdirs();
        for (String name : new String[] {"welcome.png", "clip.mp4"}) {
            // A relative path resolves against the working directory, so the tests must run from
            // the directory that holds stubs/.
            Files.copy(new File("stubs/server-data/media/" + name).toPath(), new File(data, "media/" + name).toPath());
        }
    }

    /** A box that was set up for this display before, started again. */
    void connect(String code) {
        // commit writes synchronously, so the settings are in place before the activity reads them
        // during setup.
        prefs().edit().putString("server", base).putString("code", code).commit();
        start();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs the main looper in step with real time until the condition holds, letting the app's
     * threads answer.
     */
    void waitFor(BooleanSupplier condition) throws Exception {
        // The limit is 10 s of real time, and the failure message carries the visible texts to
        // help diagnosis.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Each round gives 10 ms of real time and 10 ms of looper time, so a network answer
            // that a background thread posts to the main thread gets run.
            pass(0.01);
        }
    }

    /** Like waitFor, but a second passes on the main looper each round. */
    void waitAsTimePasses(BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            // Every check adds a further second of looper time, so timers such as a 10 s image
            // duration fire within about ten rounds.
            pass(1);
            return condition.getAsBoolean();
        });
    }

    void waitForText(String part) throws Exception {
        waitFor(() -> screen().contains(part));
    }

    /** Lets the given seconds pass on the main looper's clock. */
    void pass(double seconds) {
        // idleFor runs every main-looper task due within the span; pass(0) runs only the tasks
        // that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped together with its children, and each text ends with a newline,
        // which the tests search for and split on.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    PlayerView playerView() {
        return (PlayerView) first(activity.getWindow().getDecorView(), view -> view instanceof PlayerView);
    }

    ExoPlayer player() {
        return (ExoPlayer) playerView().getPlayer();
    }

    /** What the stage shows: text, image, video or none. */
    String playing() {
        ViewGroup stage = (ViewGroup) playerView().getParent();
        // The test relies on the stage layout: child 2 is the text view and child 1 the image.
        // Text wins over image, an image counts only with a drawable, and the player view comes
        // last.
        if (stage.getChildAt(2).getVisibility() == View.VISIBLE) return "text";
        ImageView image = (ImageView) stage.getChildAt(1);
        if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null) return "image";
        return playerView().getVisibility() == View.VISIBLE ? "video" : "none";
    }

    static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    AlertDialog dialog() throws Exception {
        // Runs already-posted work first, so that a dialog that was only posted is shown.
        pass(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    boolean dialogShowing() {
        pass(0);
        return ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    /** All the texts of the showing dialog, its message and title included. */
    String dialogText() throws Exception {
        AlertDialog dialog = dialog();
        // Title and message come from the shadow; after them comes every visible text inside the
        // dialog's views.
        StringBuilder out = new StringBuilder().append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage()).append('\n');
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The showing dialog's field with the given hint (null: its first field). */
    EditText field(String hint) throws Exception {
        return field(dialog().getWindow().getDecorView(), hint);
    }

    static EditText field(View root, String hint) {
        // Matches on the hint's prefix, and the first match in depth-first order wins.
        return (EditText) first(root, view -> view instanceof EditText && (hint == null || String.valueOf(((EditText) view).getHint()).startsWith(hint)));
    }

    void type(String hint, String value) throws Exception {
        field(hint).setText(value);
    }

    void press(int button) throws Exception {
        // performClick returns false when the button has no click listener, so the assertion also
        // catches a button that does nothing.
        assertTrue(dialog().getButton(button).performClick());
        pass(0);
    }

    /** Clicks the view in the showing dialog whose text starts with the label. */
    void tap(String label) throws Exception {
        find(dialog().getWindow().getDecorView(), label).performClick();
        pass(0);
    }

    View find(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    static View find(View root, String label) {
        // Prefix match: "Connect" would also find "Connect & play", so labels must be long enough
        // to be unique.
        return first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(label));
    }

    void click(String label) {
        assertTrue("no " + label + " on " + screen(), find(label) != null && find(label).performClick());
    }
}
