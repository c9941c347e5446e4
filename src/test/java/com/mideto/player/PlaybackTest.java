/*
 * Robolectric tests of playing a display feed end to end against the harness server. They cover
 * manual link setup, the image, text and video rotation, a feed refresh that keeps a running
 * video, offline caching and pruning of media, a removed display, and a takeover announcement. The
 * last test drives AnnouncementPolicy directly, with an in-memory map as its Store and chosen
 * clock values in seconds.
 */
package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Harness {
    /**
     * A 10 s image, a 5 s text and a muted video; the video is the 8 s sample clip from media().
     */
    static final String LOBBY = "{'version':'1','items':["
        + "{'id':1,'media_type':'image','title':'Welcome','media_url':'media/welcome.png','display_seconds':10},"
        + "{'id':2,'media_type':'text','title':'Today','body':'Open until six','display_seconds':5},"
        + "{'id':3,'media_type':'video','title':'Clip','media_url':'media/clip.mp4','sound_enabled':false}]}";

    @Test public void manualSetupConnectsAFullLinkAndRefusesExtraParameters() throws Exception {
        media();
        display("lobby", LOBBY);
        prefs().edit().putString("preferred_server", base).commit();
        start();
        click("Enter display link manually");
        EditText link = field(activity.getWindow().getDecorView(), "https://example.com/tv");
        // A link with query parameters is refused, and the empty "server" preference shows that
        // nothing was saved.
        link.setText(base + "/watch.php?display=lobby&key=1");
        click("Connect & play");
        assertTrue(screen().contains("Use a short display link, without keys or extra parameters."));
        assertEquals("", prefs().getString("server", ""));

        // The short form base/lobby is accepted, with server = base and code = lobby.
        link.setText(base + "/lobby");
        click("Connect & play");
        waitFor(() -> playing().equals("image"));
        assertEquals(base, prefs().getString("server", ""));
        assertEquals("lobby", prefs().getString("code", ""));
    }

    @Test public void playsImageTextAndVideoInTurnThenWraps() throws Exception {
        media();
        display("lobby", LOBBY);
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        // Exactly the image's 10 display seconds moves playback to the text, and its 5 seconds
        // then move it to the video.
        pass(10);
        assertEquals("text", playing());
        assertTrue(screen().contains("Open until six"));
        pass(5);
        assertEquals("video", playing());
        // sound_enabled false plays the video at volume 0.
        assertEquals(0f, player().getVolume(), 0);
        waitFor(() -> !screen().contains("Loading"));
        // Once loading ends, the 8 s clip runs out and playback wraps to the first item.
        pass(8);
        waitFor(() -> playing().equals("image"));
    }

    @Test public void feedRefreshKeepsTheCurrentVideoAndItsPosition() throws Exception {
        media();
        String feed = "{'version':'1','items':[{'id':1,'media_type':'image','media_url':'media/welcome.png','display_seconds':10},"
            + "{'id':3,'media_type':'video','media_url':'media/clip.mp4'}]}";
        display("lobby", feed);
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        pass(10);
        waitFor(() -> playing().equals("video") && !screen().contains("Loading"));
        // The feed changes 4 s into the clip; after version 2 is stored under feed:<url>, the
        // position must still be at least 4000 ms, so the clip was not restarted.
        pass(4);
        display("lobby", feed.replace("'version':'1'", "'version':'2'"));
        pass(1.5);
        waitFor(() -> prefs().getString("feed:" + base + "/api/player_feed.php?display=lobby", "").contains("\"version\":\"2\"") && !screen().contains("Loading"));
        assertEquals("video", playing());
        assertTrue(player().getCurrentPosition() >= 4000);
    }

    @Test public void keepsMediaForOfflinePlaybackAndPrunesStaleFiles() throws Exception {
        media();
        display("lobby", LOBBY);
        connect("lobby");
        String feed = base + "/api/player_feed.php?display=lobby";
        waitFor(() -> prefs().contains("offline-feed:" + feed));
        File store = new File(activity.getFilesDir(), "media");
        // Two files, one each for the image and the video, since MediaStore names a cached file by
        // the hash of its URL.
        assertEquals(2, store.list().length);

        // Version 2 drops the video item, so pruning leaves only the image file.
        display("lobby", LOBBY.replace("'version':'1'", "'version':'2'").replace(",{'id':3,'media_type':'video','title':'Clip','media_url':'media/clip.mp4','sound_enabled':false}", ""));
        waitAsTimePasses(() -> store.list().length == 1);

        // Version 3 brings the video back, so it is downloaded again, and the offline feed is
        // updated to version 3.
        display("lobby", LOBBY.replace("'version':'1'", "'version':'3'"));
        waitAsTimePasses(() -> store.list().length == 2 && prefs().getString("offline-feed:" + feed, "").contains("\"version\":\"3\""));
        server.stop();
        pass(15);
        // With the server stopped, playback must keep going from the cached files and the saved
        // feed, through the video and back to the image.
        waitAsTimePasses(() -> playing().equals("video") && !screen().contains("Loading"));
        waitAsTimePasses(() -> playing().equals("image"));
        activity.onBackPressed();
        // Back opens the administrator dialog, which reports cached files against the files the
        // feed needs.
        assertTrue(dialogText().contains("Offline files: 2 / 2"));
        server.start(0);
    }

    @Test public void displayRemovedOnTheServerShowsNotFound() throws Exception {
        media();
        display("lobby", LOBBY);
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        assertTrue(new File(data, "displays/lobby.json").delete());
        // After the feed file is deleted, the test expects "Display link not found", the saved
        // feed to be dropped and the stage to be empty.
        pass(15);
        waitForText("Display link not found");
        assertFalse(prefs().contains("feed:" + base + "/api/player_feed.php?display=lobby"));
        assertEquals("none", playing());
    }

    @Test public void takeoverAnnouncementPlaysAtTheNextBoundaryThenThePlaylistResumes() throws Exception {
        media();
        long now = System.currentTimeMillis() / 1000;
        // The takeover window opens 2 s from now and closes 4 s from now, in epoch seconds, inside
        // a validity of one hour.
        display("lobby", "{'version':'1','items':[{'id':1,'media_type':'image','media_url':'media/welcome.png','display_seconds':10}],"
            + "'announcements':{'valid_until':" + (now + 3600) + ",'events':[{'id':7,'revision':1,'mode':'takeover',"
            + "'windows':[{'start':" + (now + 2) + ",'end':" + (now + 4) + ",'token':'scheduled'}],"
            + "'media':{'media_type':'text','title':'Notice','body':'Fire drill at noon','display_seconds':30}}]}}");
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        Thread.sleep(2500);
        // The real sleep puts the wall clock inside the window; the 10 s of looper time then ends
        // the image, which is where the notice takes over.
        pass(10);
        assertTrue(screen().contains("Fire drill at noon"));
        waitFor(() -> playing().equals("image"));
    }

    @Test public void announcementRulesPickByModeCountRetryAndPriority() {
        Map<String, Long> seen = new HashMap<>();
        AnnouncementPolicy policy = new AnnouncementPolicy(new AnnouncementPolicy.Store() {
            @Override public long seen(String key) {
                return seen.getOrDefault(key, 0L);
            }
            @Override public void mark(String key, long time) {
                seen.put(key, time);
            }
        });
        List<AnnouncementPolicy.Window> open = Arrays.asList(new AnnouncementPolicy.Window(0, 100, "scheduled"));
        JSONObject media = new JSONObject();
        AnnouncementPolicy.Event once = new AnnouncementPolicy.Event(1, 1, "once", 1, false, open, media);
        AnnouncementPolicy.Event everyTwo = new AnnouncementPolicy.Event(2, 1, "every_n", 2, false, open, media);
        // With the second argument true and nothing picked yet, the once event (id 1) is chosen
        // first; once it is marked, nothing is due.
        policy.set(Arrays.asList(once, everyTwo), 100);
        AnnouncementPolicy.Candidate first = policy.pick(10, true, false);
        assertEquals(1, first.event.id);
        policy.mark(first, 10);
        assertNull(policy.pick(10, true, false));
        policy.completed();
        policy.completed();
        // After two completed() calls the every-2 event is due, but only when the second argument
        // is true.
        assertNull(policy.pick(10, false, false));
        AnnouncementPolicy.Candidate due = policy.pick(10, true, false);
        assertEquals(2, due.event.id);
        policy.failed(due, 10);
        // After a failure at 10 the event is held back until 70, 60 seconds later.
        assertNull(policy.pick(69, true, false));
        assertEquals(2, policy.pick(70, true, false).event.id);
        // At 100 nothing is picked.
        assertNull(policy.pick(100, true, false));

        AnnouncementPolicy.Event fallback = new AnnouncementPolicy.Event(3, 1, "fallback", 1, false, open, media);
        AnnouncementPolicy.Event urgent = new AnnouncementPolicy.Event(4, 1, "takeover", 1, true,
            Arrays.asList(new AnnouncementPolicy.Window(0, 100, "urgent")), media);
        policy.set(Arrays.asList(fallback), 100);
        assertNull(policy.pick(10, true, false));
        // The fallback event is chosen only with the third argument true and the second false.
        assertEquals(3, policy.pick(10, false, true).event.id);
        policy.set(Arrays.asList(fallback, urgent), 100);
        // The urgent takeover is picked with both arguments false and beats the fallback when the
        // third is true.
        assertEquals(4, policy.pick(10, false, false).event.id);
        assertEquals(4, policy.pick(10, false, true).event.id);
    }
}
