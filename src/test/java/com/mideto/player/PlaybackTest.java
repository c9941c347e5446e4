package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Harness {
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
        link.setText(base + "/watch.php?display=lobby&key=1");
        click("Connect & play");
        assertTrue(screen().contains("Use a short display link, without keys or extra parameters."));
        assertEquals("", prefs().getString("server", ""));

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
        pass(10);
        assertEquals("text", playing());
        assertTrue(screen().contains("Open until six"));
        pass(5);
        assertEquals("video", playing());
        assertEquals(0f, player().getVolume(), 0);
        waitFor(() -> !screen().contains("Loading"));
        pass(8);
        waitFor(() -> playing().equals("image"));
    }

    @Test public void keepsMediaForOfflinePlaybackAndPrunesStaleFiles() throws Exception {
        media();
        display("lobby", LOBBY);
        connect("lobby");
        String feed = base + "/api/player_feed.php?display=lobby";
        waitFor(() -> prefs().contains("offline-feed:" + feed));
        File store = new File(activity.getFilesDir(), "media");
        assertEquals(2, store.list().length);

        display("lobby", LOBBY.replace("'version':'1'", "'version':'2'").replace(",{'id':3,'media_type':'video','title':'Clip','media_url':'media/clip.mp4','sound_enabled':false}", ""));
        waitAsTimePasses(() -> store.list().length == 1);

        display("lobby", LOBBY.replace("'version':'1'", "'version':'3'"));
        waitAsTimePasses(() -> store.list().length == 2 && prefs().getString("offline-feed:" + feed, "").contains("\"version\":\"3\""));
        server.stop();
        pass(15);
        waitAsTimePasses(() -> playing().equals("video") && !screen().contains("Loading"));
        waitAsTimePasses(() -> playing().equals("image"));
        activity.onBackPressed();
        assertTrue(dialogText().contains("Offline files: 2 / 2"));
        server.start(0);
    }

    @Test public void displayRemovedOnTheServerShowsNotFound() throws Exception {
        media();
        display("lobby", LOBBY);
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        assertTrue(new File(data, "displays/lobby.json").delete());
        pass(15);
        waitForText("Display link not found");
        assertFalse(prefs().contains("feed:" + base + "/api/player_feed.php?display=lobby"));
        assertEquals("none", playing());
    }

    @Test public void takeoverAnnouncementPlaysAtTheNextBoundaryThenThePlaylistResumes() throws Exception {
        media();
        long now = System.currentTimeMillis() / 1000;
        display("lobby", "{'version':'1','items':[{'id':1,'media_type':'image','media_url':'media/welcome.png','display_seconds':10}],"
            + "'announcements':{'valid_until':" + (now + 3600) + ",'events':[{'id':7,'revision':1,'mode':'takeover',"
            + "'windows':[{'start':" + (now + 2) + ",'end':" + (now + 4) + ",'token':'scheduled'}],"
            + "'media':{'media_type':'text','title':'Notice','body':'Fire drill at noon','display_seconds':30}}]}}");
        connect("lobby");
        waitFor(() -> playing().equals("image"));
        Thread.sleep(2500);
        pass(10);
        assertTrue(screen().contains("Fire drill at noon"));
        waitFor(() -> playing().equals("image"));
    }
}
