package com.mideto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends Harness {
    @Test public void newBoxShowsPairingPageWithLogo() throws Exception {
        prefs().edit().putString("preferred_server", base).commit();
        start();
        assertTrue(screen().contains("PAIRING CODE"));
        ArrayList<View> logo = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(logo, "Mideto", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(R.drawable.mideto_logo, shadowOf(((ImageView) logo.get(0)).getDrawable()).getCreatedFromResId());
    }
}
