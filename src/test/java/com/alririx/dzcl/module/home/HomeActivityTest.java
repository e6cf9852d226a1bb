/*
 * Taps the home screen's entries and checks that each one starts RecVideoPlayer with its mode in
 * the recOrPhoto extra, then that dvr.mode reaches 0.
 */
package com.alririx.dzcl.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.alririx.dzcl.DvrTestCase;
import com.alririx.dzcl.module.recording.ui.RecVideoPlayer;

import org.junit.Test;

public class HomeActivityTest extends DvrTestCase {

    @Test
    public void entriesOpenTheLiveViewInVideoAndPhotoMode() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        ViewGroup entries = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] modes = {"video", "photo"};
        for (int i = 0; i < modes.length; i++) {
            // Child 0 of the content layout is skipped; children 1 and 2 are the video and photo
            // entries, matched by index to modes.
            entries.getChildAt(i + 1).performClick();
            Intent intent = nextStarted();
            assertEquals(RecVideoPlayer.class.getName(), intent.getComponent().getClassName());
            assertEquals(modes[i], intent.getStringExtra("recOrPhoto"));
        }
        assertTrue(waitFor(() -> dvr.mode == 0, 3000));
    }
}
