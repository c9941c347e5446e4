/*
 * Tests of the prayer features. playWithPrayer writes a feed whose Asia/Beirut timetable has Fajr
 * two hours ago and one more prayer at a chosen offset from now. The UI tests then check the
 * sidebar, the reminder and due cards, the due video, the intermission card and the saved
 * timetable shown offline. The last two tests call PrayerClock and PrayerPolicy directly with
 * fixed instants.
 */
package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrayerTest extends Harness {
    static final String TEXT = "{'id':2,'media_type':'text','title':'Today','body':'Open until six','display_seconds':20}";
    static final String IMAGE = "{'id':1,'media_type':'image','media_url':'media/welcome.png','display_seconds':1}";

    static String format(long millis, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    /** Plays a display whose timetable has one prayer at the given offset from now. */
    void playWithPrayer(String key, long inSeconds, String settings, String items, String extras) throws Exception {
        media();
        long now = System.currentTimeMillis();
        // Today's date in Beirut, so that the single day in the timetable is the box's current
        // day.
        String today = format(now, "yyyy-MM-dd", TimeZone.getTimeZone("Asia/Beirut"));
        // Each 'at' is in epoch seconds, and valid_until lies one day ahead, so the timetable
        // stays valid for the whole test.
        display("lobby", "{'version':'1','items':[" + items + "],'extra_items':[" + extras + "],'prayer':{'timezone':'Asia/Beirut',"
            + "'valid_until':" + (now / 1000 + 86400) + ",'display_title':'Prayer times','days':[{'date':'" + today + "','prayers':["
            + "{'key':'Fajr','is_prayer':true,'at':" + (now / 1000 - 7200) + "},"
            + "{'key':'" + key + "','is_prayer':true,'at':" + (now / 1000 + inSeconds) + "}]}],"
            + "'settings':{'enabled':true," + settings + "}}}");
        connect("lobby");
    }

    @Test public void sidebarShowsTheClockNextPrayerAndTodaysTimesOnItsSide() throws Exception {
        playWithPrayer("Dhuhr", 3600, "'sidebar':'right'", TEXT, "");
        waitForText("Next prayer / الصلاة القادمة · الظهر · Dhuhr");
        // The title sits two levels inside the sidebar; with 'right', the sidebar is child 1 of
        // its parent.
        ViewGroup sidebar = (ViewGroup) find("Prayer times").getParent().getParent();
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertEquals(1, ((ViewGroup) sidebar.getParent()).indexOfChild(sidebar));
        String board = screen();
        assertTrue(board, board.contains(format(System.currentTimeMillis(), "EEE, dd MMM yyyy", TimeZone.getTimeZone("Asia/Beirut"))));
        // Dhuhr is 3600 s away, so the countdown reads 01:00:00, or 00:59:xx once a second has
        // gone by.
        assertTrue(board, board.contains("\n00:59:") || board.contains("\n01:00:00"));
        // Fajr, 7200 s earlier, is listed in 12-hour form under its Arabic and Latin names.
        assertTrue(board, board.contains("الفجر · Fajr\n" + format(System.currentTimeMillis() - 7200 * 1000, "hh:mm a", TimeZone.getTimeZone("Asia/Beirut"))));
    }

    @Test public void reminderCardShowsBeforeAPrayerThenPlaybackResumes() throws Exception {
        // Asr is 300 s away, inside the 10-minute reminder, so the reminder card replaces the
        // text; after its 1 s, the text comes back.
        playWithPrayer("Asr", 300, "'reminder_enabled':true,'reminder_minutes':10,'reminder_seconds':1", TEXT, "");
        waitForText("Next prayer / الصلاة القادمة · العصر · Asr");
        assertFalse(screen().contains("Open until six"));
        waitAsTimePasses(() -> screen().contains("Open until six"));
        assertFalse(screen().contains("Next prayer"));
    }

    @Test public void dueCardShowsWhenThePrayerTimeHasCome() throws Exception {
        // Maghrib was 30 s ago, inside PrayerPolicy's 5-minute due window, so the due card shows
        // for 1 s.
        playWithPrayer("Maghrib", -30, "'due_action':'card','notice_seconds':1", TEXT, "");
        waitForText("حان وقت الصلاة · المغرب · Maghrib");
        waitAsTimePasses(() -> screen().contains("Open until six"));
    }

    @Test public void dueVideoPlaysWithSoundThenTheAfterMedia() throws Exception {
        playWithPrayer("Maghrib", -30, "'due_action':'video','video_id':9,'after_media_id':10", TEXT,
            "{'id':9,'media_type':'video','media_url':'media/clip.mp4','sound_enabled':false},"
            + "{'id':10,'media_type':'image','media_url':'media/welcome.png','display_seconds':5}");
        waitFor(() -> playing().equals("video") && !screen().contains("Loading"));
        // The due video plays at volume 1 even though its item has sound off, then the 5 s image
        // 10, then the text.
        assertEquals(1f, player().getVolume(), 0);
        pass(8);
        waitFor(() -> playing().equals("image"));
        pass(5);
        assertEquals("text", playing());
    }

    @Test public void intermissionCardShowsBetweenItems() throws Exception {
        playWithPrayer("Isha", 3600, "'intermission':'each','card_seconds':1", IMAGE, "");
        waitFor(() -> playing().equals("image"));
        // The 1 s image ends, and the card shows with nothing on the stage.
        pass(1);
        assertTrue(screen().contains("Next prayer / الصلاة القادمة · العشاء · Isha"));
        assertEquals("none", playing());
        waitAsTimePasses(() -> playing().equals("image"));
    }

    @Test public void offlineWithFailingMediaShowsTheSavedTimetable() throws Exception {
        // The only item points at a missing file, so playback fails; with the server stopped too,
        // the screen falls back to the saved timetable.
        playWithPrayer("Isha", 3600, "'sidebar':'off'", "{'id':3,'media_type':'video','media_url':'media/missing.mp4'}", "");
        waitForText("Playback unavailable");
        server.stop();
        waitAsTimePasses(() -> screen().contains("Offline · saved timetable"));
        server.start(0);
    }

    @Test public void clockTakesTheOffsetTableThenTheFixedOffsetThenTheZone() {
        long change = 1_699_920_000L; // midnight UTC
        long[] at = {change - 86400, change};
        long[] offsets = {7200, 10800};
        // At the change instant, both changes have passed, and the later one, 10800 s, gives
        // 03:00.
        assertEquals("03:00", new PrayerClock("Asia/Beirut", 3600L, at, offsets).format(change * 1000, "HH:mm"));
        // One millisecond earlier only the first change has passed, so 7200 s gives 01:59.
        assertEquals("01:59", new PrayerClock("Asia/Beirut", 3600L, at, offsets).format(change * 1000 - 1, "HH:mm"));
        // No change has passed yet, so the fixed 3600 s gives 00:59.
        assertEquals("00:59", new PrayerClock("Asia/Beirut", 3600L, new long[] {change}, new long[] {10800}).format(change * 1000 - 1, "HH:mm"));
        // With no fixed offset, the named zone applies; Tokyo is UTC+9, which gives 08:59.
        assertEquals("08:59", new PrayerClock("Asia/Tokyo", null, new long[] {change}, new long[] {10800}).format(change * 1000 - 1, "HH:mm"));
    }

    @Test public void dueAndReminderWindowsEndAtTheirEdges() {
        long at = 1_000_000_000L;
        assertFalse(PrayerPolicy.due(true, at, at - 1));
        assertTrue(PrayerPolicy.due(true, at, at));
        assertTrue(PrayerPolicy.due(true, at, at + 5 * 60 * 1000 - 1));
        // The due window is [at, at + 5 min): its last millisecond still counts, and the 5-minute
        // mark does not.
        assertFalse(PrayerPolicy.due(true, at, at + 5 * 60 * 1000));
        assertFalse(PrayerPolicy.due(false, at, at));
        // A reminder needs a gap strictly under 10 minutes, so exactly 600000 ms ahead is false,
        // and a prayer at now is no longer ahead.
        assertFalse(PrayerPolicy.reminder(true, at, at - 10 * 60 * 1000, 10));
        assertTrue(PrayerPolicy.reminder(true, at, at - 10 * 60 * 1000 + 1, 10));
        assertFalse(PrayerPolicy.reminder(true, at, at, 10));
        assertFalse(PrayerPolicy.reminder(false, at, at - 1, 10));
    }
}
