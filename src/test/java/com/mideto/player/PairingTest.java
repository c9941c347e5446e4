/*
 * Robolectric tests of pairing. A box that has only preferred_server set polls that server and
 * shows a six-digit code with a QR image. It starts playing once the code is claimed through the
 * server's public pair page. The other tests cover a PIN pushed from the server, a refused token,
 * an unreachable server, and changing the server address.
 */
package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends Harness {
    static String get(String url) throws Exception {
        // Plain GET, with the whole body read as UTF-8; it acts on the server's public pages the
        // way an administrator would.
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    void startNewBox() throws Exception {
        media();
        display("lobby", PlaybackTest.LOBBY);
        // With server and code unset, the app starts unpaired and shows its pairing screen.
        prefs().edit().putString("preferred_server", base).commit();
        start();
    }

    /** Pairs the box through the stand-in server with the code on screen; it then plays. */
    void pair() throws Exception {
        waitForText("Code valid for 20 minutes");
        // The code is the line just after the heading; for example, "PAIRING CODE / رمز
        // الربط\n123456\nCode valid…" gives "123456".
        String code = screen().split("PAIRING CODE / رمز الربط\n")[1].split("\n")[0];
        assertTrue(code.matches("[0-9]{6}"));
        get(base + "/public/pair.php?code=" + code + "&display=lobby");
        // Looper time must pass for the box to poll again, learn it is paired and load the lobby
        // feed.
        waitAsTimePasses(() -> playing().equals("image"));
    }

    @Test public void newBoxShowsItsCodeAndQrThenPlaysTheDisplayItIsPairedTo() throws Exception {
        startNewBox();
        assertTrue(screen().contains("PAIRING CODE"));
        ArrayList<View> images = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(images, "Mideto", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(R.drawable.mideto_logo, shadowOf(((ImageView) images.get(0)).getDrawable()).getCreatedFromResId());
        waitForText("Code valid for 20 minutes");
        // findViewsWithText appends to the same list, so the QR image is at index 1 after the logo
        // at 0.
        activity.getWindow().getDecorView().findViewsWithText(images, "Scan to pair", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) images.get(1)).getDrawable());
        pair();
        assertEquals("lobby", prefs().getString("code", ""));
        assertTrue(prefs().getString("box_recovery_secret", "").matches("[a-f0-9]{64}"));
    }

    @Test public void pinCommandIsAppliedOnceAndAcknowledged() throws Exception {
        startNewBox();
        pair();
        String box = prefs().getString("box_id", "");
        get(base + "/public/pin.php?box=" + box + "&pin=2468");
        // A non-empty box_pin_ack shows the box has taken the pushed PIN.
        waitAsTimePasses(() -> !prefs().getString("box_pin_ack", "").isEmpty());
        activity.onBackPressed();
        type("Administrator PIN", "2468");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains("Offline files"));
        press(AlertDialog.BUTTON_NEGATIVE);

        // A PIN changed on the box afterwards is not overwritten by the acknowledged command.
        String changed = PinCredential.create("1357");
        prefs().edit().putString("admin_pin", changed).commit();
        // Gives the box's timers looper time and its threads real time to poll again, so any
        // re-applied command would have reached admin_pin.
        pass(15);
        pass(15);
        Thread.sleep(500);
        pass(0);
        assertEquals(changed, prefs().getString("admin_pin", ""));
    }

    @Test public void refusedOrUnreachableServerShowsTheErrorAndRetries() throws Exception {
        prefs().edit().putString("preferred_server", base).commit();
        start();
        waitForText("Code valid for 20 minutes");
        prefs().edit().putString("box_token", "another").commit();
        // The server does not know this token and refuses it with HTTP 403; the screen must show
        // that error and keep retrying.
        waitAsTimePasses(() -> screen().contains("HTTP 403 Box token refused\nRetrying automatically"));
        server.stop();
        waitAsTimePasses(() -> screen().contains("Connection refused\nRetrying automatically"));
        server.start(0);
    }

    @Test public void pairingServerDialogKeepsInvalidAddressesAndPollsTheNewServer() throws Exception {
        prefs().edit().putString("preferred_server", "http://127.0.0.1:9").commit();
        start();
        click("Enter display link manually");
        click("Pair / change server address");
        // A non-http address keeps the dialog open and puts an error on the field.
        type(null, "ftp://example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertNotNull(field(null).getError());
        type(null, base + "/");
        press(AlertDialog.BUTTON_POSITIVE);
        // The trailing slash is dropped: base + "/" is saved as base.
        assertEquals(base, prefs().getString("box_server", ""));
        waitForText("Code valid for 20 minutes");
    }
}
