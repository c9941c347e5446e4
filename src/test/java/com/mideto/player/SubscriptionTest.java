/*
 * Tests the subscription shown in the device status dialog and the status rules of
 * SubscriptionPolicy. The first test serves a feed with a subscription object, waits for it to be
 * stored, then switches to a feed without one. The second pins "now" to a Beirut time and traces
 * each status.
 */
package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends Harness {
    /**
     * Opens the menu through back and the positive button, then returns the text of the "Device
     * status" dialog.
     */
    String deviceStatus() throws Exception {
        activity.onBackPressed();
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        click("Device status");
        return dialogText();
    }

    @Test public void deviceStatusShowsTheSubscriptionOfTheFeed() throws Exception {
        media();
        // An end date three days ahead in Beirut falls inside the expiring window, which the next
        // test bounds at six days.
        String end = PrayerTest.format(System.currentTimeMillis() + 3 * 86400000L, "yyyy-MM-dd", TimeZone.getTimeZone("Asia/Beirut"));
        display("lobby", PlaybackTest.LOBBY.replace("'version':'1',", "'version':'1','subscription':{'kind':'monthly','start_date':'2020-01-01','end_date':'"
            + end + "','grace_until':null,'renewal_message':'Call us to renew','checked_at':" + System.currentTimeMillis() / 1000 + "},"));
        display("plain", PlaybackTest.LOBBY);
        connect("lobby");
        // The subscription is kept under a preference key starting "subscription:", so its
        // presence shows that the feed was processed.
        waitFor(() -> prefs().getAll().keySet().stream().anyMatch(key -> key.startsWith("subscription:")));
        String status = deviceStatus();
        assertTrue(status, status.contains("Subscription / الاشتراك: Monthly / شهري · Expiring soon / ينتهي قريباً\nExpires / ينتهي: " + end + "\nCall us to renew\n"));

        press(android.app.AlertDialog.BUTTON_POSITIVE);
        // Connecting to the plain lobby feed, which has no subscription, must replace the stored
        // details with the "unavailable" line.
        field(activity.getWindow().getDecorView(), "https://example.com/tv").setText(base + "/plain");
        click("Connect & play");
        waitFor(() -> prefs().getString("code", "").equals("plain"));
        assertTrue(deviceStatus().contains("Subscription details unavailable. Update the website."));
    }

    @Test public void statusFollowsTheDatesInBeirut() throws Exception {
        SimpleDateFormat beirut = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        beirut.setTimeZone(TimeZone.getTimeZone("Asia/Beirut"));
        // At 00:30 Beirut time it is still 9 March in UTC, so each case below shows that the dates
        // are compared in Beirut: 10 March counts as today.
        long now = beirut.parse("2026-03-10 00:30").getTime();
        assertEquals("scheduled", SubscriptionPolicy.status("yearly", "2026-03-11", "2027-01-01", "", now));
        assertEquals("active", SubscriptionPolicy.status("yearly", "2026-03-10", "2026-03-17", "", now));
        assertEquals("expiring", SubscriptionPolicy.status("yearly", "", "2026-03-16", "", now));
        // An end date of today is still expiring; from the next day a grace date of today or later
        // gives grace, and otherwise expired.
        assertEquals("expiring", SubscriptionPolicy.status("yearly", "", "2026-03-10", "", now));
        assertEquals("grace", SubscriptionPolicy.status("yearly", "", "2026-03-09", "2026-03-10", now));
        assertEquals("expired", SubscriptionPolicy.status("yearly", "", "2026-03-08", "2026-03-09", now));
        assertEquals("expired", SubscriptionPolicy.status("yearly", "", "2026-03-09", "", now));
        // A trial with no end date stays active.
        assertEquals("active", SubscriptionPolicy.status("trial", "2026-01-01", "", "", now));
    }
}
