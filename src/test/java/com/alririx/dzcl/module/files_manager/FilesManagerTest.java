/*
 * Tests the files screen against the `dvr` recorder object: a card with one recording, one locked
 * recording and one photo must show three ordered groups, an empty card must show the no-files
 * view, and a stopped recorder must give the failure toast. The helper texts flattens the list's
 * TextViews in tree order, so a group heading is followed directly by the first file under it.
 */
package com.alririx.dzcl.module.files_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alririx.dzcl.DvrTestCase;
import com.alririx.dzcl.R;

import org.junit.Test;
import org.videolan.libvlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;

public class FilesManagerTest extends DvrTestCase {

    /**
     * Visits views depth-first, a parent before its children, so the list keeps on-screen order;
     * the indexOf plus one lookups in the first test depend on that order.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void listsRecordingsPhotosAndLockedRecordingsInTheirGroups() throws Exception {
        dvr.event("start");
        dvr.event("stop");
        dvr.event("start");
        dvr.event("lock");
        dvr.event("stop");
        dvr.mode = 0;
        dvr.answer("custom=1&cmd=1001");
        FilesManager f = open(FilesManager.class);
        // The wait for six rows in the list, with a 3000 ms bound, comes before the shared lists
        // in VLCApplication are read.
        assertTrue(waitFor(() -> ((ViewGroup) f.findViewById(R.id.files_list)).getChildCount() == 6, 3000));
        assertEquals(1, VLCApplication.dvrVideoList.size());
        assertEquals(1, VLCApplication.dvrPhotoList.size());
        assertEquals(1, VLCApplication.lockVideoList.size());
        // Both the flag and the no_files view must be off; either one being on fails the test.
        assertFalse(VLCApplication.noOneFile || shown(f, R.id.no_files));
        List<String> shown = new ArrayList<>();
        texts(f.findViewById(R.id.files_list), shown);
        // Headings carry the group's count in brackets, so one file per group gives "(1)"; videos,
        // photos and locked must appear in that order.
        int videos = shown.indexOf(app.getString(R.string.videoFiles) + " (1)");
        int photos = shown.indexOf(app.getString(R.string.photoFiles) + " (1)");
        int locked = shown.indexOf(app.getString(R.string.lockFiles) + " (1)");
        assertTrue(videos >= 0 && photos > videos && locked > photos);
        // The expected names follow the order of events: _001 is the first plain recording, _002
        // the locked second one and _003 the photo, so each group must list its own file and not a
        // neighbour's.
        assertTrue(shown.get(videos + 1).endsWith("_001.MP4"));
        assertTrue(shown.get(photos + 1).endsWith("_003.JPG"));
        assertTrue(shown.get(locked + 1).endsWith("_002.MP4"));
    }

    @Test
    public void emptyCardShowsNoFiles() throws Exception {
        FilesManager f = open(FilesManager.class);
        // Nothing is put on the card here, so both the no_files view and VLCApplication.noOneFile
        // must be on.
        assertTrue(waitFor(() -> shown(f, R.id.no_files), 3000));
        assertTrue(VLCApplication.noOneFile);
    }

    @Test
    public void failedRequestShowsItsToast() throws Exception {
        // With the recorder stopped the file request fails; the toast gets 5000 ms, and
        // closeFiles(null) must still finish the screen afterwards.
        dvr.stop();
        FilesManager f = open(FilesManager.class);
        assertTrue(toastShown(R.string.getFilesFail, 5000));
        f.closeFiles(null);
        assertTrue(f.isFinishing());
    }
}
