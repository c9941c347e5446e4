/*
 * Robolectric tests of the player's administrator protection. They cover the "Startup &
 * protection" dialog that saves a PIN, start-with-device and managed kiosk, and the PIN prompt
 * that a back press raises once a PIN exists, with a lockout after failures. They also cover
 * offline PIN recovery through a challenge code, the Wi-Fi settings button and the stored PIN
 * credential format. Each test drives the UI through the Harness helpers, then checks the shared
 * preferences, toasts, dialog text and the enabled state of the SignageHome component.
 */
package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest extends Harness {
    /**
     * Serves the lobby feed, connects to it and waits until an image is playing, so later back
     * presses act on a playing screen.
     */
    void playLobby() throws Exception {
        media();
        display("lobby", PlaybackTest.LOBBY);
        connect("lobby");
        waitFor(() -> playing().equals("image"));
    }

    /**
     * Gives the PackageManager enabled state of SignageHome: enabled once start-with-device is
     * saved, disabled after the exit flow.
     */
    int home() {
        return activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, "com.mideto.player.SignageHome"));
    }

    /**
     * Without a PIN the back press raises a dialog whose positive button leads to the menu holding
     * this entry.
     */
    void openStartupDialog() throws Exception {
        activity.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        click("Startup & protection");
    }

    /**
     * Fills both PIN fields and presses save; a rejected save leaves the dialog open, so the next
     * call retries in place.
     */
    void save(String pin, String confirm) throws Exception {
        type("New PIN", pin);
        type("Confirm PIN", confirm);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void startupAndProtectionSavesThePinAndStartupThenExitTurnsThemOff() throws Exception {
        playLobby();
        openStartupDialog();
        tap("Start with device");
        // Both PINs have a valid length, so only the mismatch can be reported here; the next call
        // matches but has only three digits.
        save("1234", "1235");
        assertEquals("PINs must match / الرمزان غير متطابقين", ShadowToast.getTextOfLatestToast());
        save("123", "123");
        assertEquals("PIN must be 4 to 8 digits / الرمز من 4 إلى 8 أرقام", ShadowToast.getTextOfLatestToast());
        ((CheckBox) find(dialog().getWindow().getDecorView(), "Managed kiosk")).setChecked(true);
        save("2468", "2468");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Managed kiosk needs device-owner provisioning"));
        assertEquals("", prefs().getString("admin_pin", ""));
        ((CheckBox) find(dialog().getWindow().getDecorView(), "Managed kiosk")).setChecked(false);
        save("2468", "2468");
        assertFalse(dialogShowing());
        // The stored value is a credential checked through PinCredential.matches, not the PIN
        // itself.
        assertTrue(PinCredential.matches("2468", prefs().getString("admin_pin", "")));
        assertTrue(prefs().getBoolean("auto_start", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home());
        // Once a PIN exists, back asks for administrator access; cancelling must leave auto-start
        // on.
        activity.onBackPressed();
        assertTrue(dialogText().contains("Administrator access"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("auto_start", false));

        click("Resume playback");
        // Entering the PIN opens the menu; the neutral button followed by a positive confirmation
        // exits, which clears auto-start, disables SignageHome, finishes the activity and starts a
        // home intent.
        activity.onBackPressed();
        type("Administrator PIN", "2468");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("auto_start", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, home());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void managedKioskWorksForTheDeviceOwner() throws Exception {
        DevicePolicyManager policy = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The shadow marks the app's admin receiver as device owner, which is what lets managed
        // kiosk be saved and lock task be permitted.
        shadowOf(policy).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(), SignageAdminReceiver.class));
        playLobby();
        openStartupDialog();
        tap("Start with device");
        tap("Managed kiosk");
        save("2468", "2468");
        assertFalse(dialogShowing());
        assertTrue(prefs().getBoolean("managed_kiosk", false));
        assertTrue(policy.isLockTaskPermitted(activity.getPackageName()));
    }

    @Test public void backAsksForThePinAndLocksAfterFiveFailures() throws Exception {
        prefs().edit().putString("admin_pin", PinCredential.create("2468")).commit();
        playLobby();
        activity.onBackPressed();
        type("Administrator PIN", "2468");
        press(AlertDialog.BUTTON_POSITIVE);
        String menu = dialogText();
        assertTrue(menu, menu.contains("Mideto 1.7.0") && menu.contains("Offline files") && menu.contains("Subscription"));
        press(AlertDialog.BUTTON_NEGATIVE);

        activity.onBackPressed();
        // The first four wrong PINs only set a field error and keep the prompt open; the fifth
        // closes it and starts a 30-second wait.
        for (int i = 1; i <= 4; i++) {
            type("Administrator PIN", "1111");
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Incorrect PIN / الرمز غير صحيح", field("Administrator PIN").getError().toString());
        }
        type("Administrator PIN", "1111");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialogShowing());
        assertEquals("Wait 30 seconds / انتظر 30 ثانية", ShadowToast.getTextOfLatestToast());
        // During the lockout a back press only shows a toast, without a prompt.
        activity.onBackPressed();
        assertEquals("Try again in 30 seconds / حاول لاحقاً", ShadowToast.getTextOfLatestToast());
    }

    @Test public void forgotPinRecoversWithTheCodeForTheChallenge() throws Exception {
        String secret = BoxIdentity.secret();
        prefs().edit().putString("admin_pin", PinCredential.create("2468")).putString("box_recovery_secret", secret).commit();
        playLobby();
        activity.onBackPressed();
        press(AlertDialog.BUTTON_NEUTRAL);
        // Takes the challenge from the text between "Challenge: " and the next line break of the
        // recovery dialog.
        String challenge = dialogText().split("Challenge: ")[1].split("\n")[0];
        type("Recovery code", "0000000000");
        press(AlertDialog.BUTTON_POSITIVE);
        // A wrong recovery code counts as a PIN failure, the same as a wrong PIN.
        assertEquals(1, prefs().getInt("pin_failures", 0));
        // The valid code comes from the recovery secret, the box id and the shown challenge; after
        // it and a new PIN the menu opens directly.
        type("Recovery code", BoxIdentity.recovery(secret, prefs().getString("box_id", ""), challenge));
        type("New PIN", "1357");
        type("Confirm PIN", "1357");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PinCredential.matches("1357", prefs().getString("admin_pin", "")));
        assertTrue(dialogText().contains("Offline files"));
    }

    @Test public void wifiButtonOpensTheSystemSettings() throws Exception {
        prefs().edit().putString("preferred_server", base).commit();
        start();
        click("Wi-Fi / network settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * A credential is 32 then 64 lowercase hex characters; uppercase, a truncated or an empty
     * credential never matches, and two credentials for the same PIN differ.
     */
    @Test public void pinCredentialTakesFourToEightDigitsAndRejectsMalformedCredentials() {
        String credential = PinCredential.create("12345678");
        assertTrue(credential.matches("[a-f0-9]{32}:[a-f0-9]{64}"));
        assertTrue(PinCredential.matches("12345678", credential));
        assertFalse(PinCredential.matches("12345679", credential));
        assertFalse(PinCredential.matches("12345678", credential.toUpperCase()));
        assertFalse(PinCredential.matches("12345678", credential.substring(1)));
        assertFalse(PinCredential.matches("", ""));
        assertFalse(credential.equals(PinCredential.create("12345678")));
        // Three digits, nine digits and a non-digit each make create throw
        // IllegalArgumentException.
        for (String bad : new String[] {"123", "123456789", "12a4"}) {
            try {
                PinCredential.create(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
