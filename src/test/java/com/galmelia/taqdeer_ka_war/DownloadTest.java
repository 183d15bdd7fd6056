/*
 * Exercises the home screen's Start button and the download it offers, against page images that
 * each test puts in the served folder. Every test begins with AppRun.start, which fixes the book
 * at pages 7 to 9 and may store some of them first. clickStart returns the dialog that Start
 * opens, and download confirms it, checks for the progress dialog and waits for the restarted home
 * screen. Stored files are compared byte for byte with AppRun.encrypted, so they must match the
 * app's AES encryption under the session key.
 */
package com.galmelia.taqdeer_ka_war;

import static com.galmelia.taqdeer_ka_war.AppRun.encrypted;
import static com.galmelia.taqdeer_ka_war.AppRun.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.galmelia.taqdeer_ka_war.Activities.ShowingScreen;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static AlertDialog clickStart(MainActivity home) {
        home.findViewById(R.id.start_btn).performClick();
        // Only valid while Start opens a dialog; with the whole book stored it opens the reader
        // instead, as the last test shows.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void download(AlertDialog dialog, MainActivity home) throws Exception {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work show the progress dialog before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The home screen finishing marks the end of the download; waitFor keeps idling the main
        // looper so the background task's callbacks run, and fails after 20 s.
        AppRun.waitFor(home::isFinishing);
        // Also asserts that the finishing home screen started a fresh MainActivity.
        AppRun.next(home, MainActivity.class);
    }

    @Test
    public void downloadStoresEveryPageEncryptedThenRestartsTheHomeScreen() throws Exception {
        MainActivity home = AppRun.start();
        // Distinct colours make the three stored files differ, so a page saved under the wrong
        // number would fail.
        byte[][] pages = {serve(7, Color.RED), serve(8, Color.GREEN), serve(9, Color.BLUE)};
        AlertDialog dialog = clickStart(home);
        // With nothing stored, the dialog is titled Download Required.
        assertEquals("Download Required", shadowOf(dialog).getTitle().toString());
        download(dialog, home);
        SessionManager session = new SessionManager(home);
        for (int page = 7; page <= 9; page++) {
            // pages[page - 7] maps page 7 to index 0, 8 to 1 and 9 to 2.
            assertArrayEquals(encrypted(pages[page - 7], session), AppRun.storedBytes(page));
        }
    }

    @Test
    public void downloadFinishesAPartialBook() throws Exception {
        MainActivity home = AppRun.start(8);
        // Page 8 was stored from a red image, and a green page 8 is served below, so an unchanged
        // file shows the download skipped it.
        byte[] kept = AppRun.storedBytes(8);
        byte[] page7 = serve(7, Color.RED);
        byte[] page9 = serve(9, Color.BLUE);
        serve(8, Color.GREEN);
        AlertDialog dialog = clickStart(home);
        // One stored page of three gives the count 1 out of 3.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1 pages are already downloaded out of 3 pages"));
        download(dialog, home);
        SessionManager session = new SessionManager(home);
        assertArrayEquals(encrypted(page7, session), AppRun.storedBytes(7));
        assertArrayEquals(kept, AppRun.storedBytes(8));
        assertArrayEquals(encrypted(page9, session), AppRun.storedBytes(9));
    }

    @Test
    public void aPageTheServerLacksStopsTheDownloadWithTheInternetDialog() throws Exception {
        MainActivity home = AppRun.start();
        serve(7, Color.RED);
        // Without 8.jpg the server answers 404 for page 8.
        new File(AppRun.SERVED, "8.jpg").delete();
        serve(9, Color.BLUE);
        // download is not used here, since this run stops before the home screen finishes.
        clickStart(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "Internet Required".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(AppRun.stored(7).exists());
        // Page 7 came before the missing page and stays stored; page 9 is never fetched and the
        // home screen stays open.
        assertFalse(AppRun.stored(8).exists() || AppRun.stored(9).exists() || home.isFinishing());
    }

    @Test
    public void startWithTheWholeBookStoredReadsItFromDisk() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        // With all three pages stored, Start opens the reader directly, and showsPage right away
        // proves the page came from disk.
        home.findViewById(R.id.start_btn).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        assertTrue(AppRun.showsPage(reader));
    }
}
