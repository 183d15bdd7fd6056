/*
 * Covers the reader screen, opened online through Read and offline through Start. Online pages
 * come from the served folder, and each test waits for them to load. Offline pages are the red
 * images that AppRun.start stored encrypted, so a red page proves the reader decrypted its stored
 * file rather than fetching the server's blue one. shownColour and pageBackground look only at the
 * first page of the pager.
 */
package com.galmelia.taqdeer_ka_war;

import static com.galmelia.taqdeer_ka_war.AppRun.encrypted;
import static com.galmelia.taqdeer_ka_war.AppRun.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galmelia.taqdeer_ka_war.Activities.ShowingScreen;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The colour in the middle of the page that the reader shows first, each channel rounded to 0
     * or 255 to undo the JPEG's rounding.
     */
    private static Color shownColour(ShowingScreen reader) {
        // The cast assumes the image view holds a BitmapDrawable, so call this only once a page is
        // shown.
        Bitmap page = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.image)).getDrawable()).getBitmap();
        int pixel = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        // Each channel keeps only its top bit, then scales: 0x80 * 255 / 128 = 255 and anything
        // under 128 gives 0. A decoded blue of 250 with green of 3 still comes out as Color.BLUE.
        return new Color((pixel >> 16 & 0x80) * 255 / 128, (pixel >> 8 & 0x80) * 255 / 128, (pixel & 0x80) * 255 / 128);
    }

    @Test
    public void readOpensTheReaderOnTheServersPages() throws Exception {
        MainActivity home = AppRun.start();
        serve(7, Color.BLUE);
        // Only pages 7 and 8 are served blue; the reader shows page 7 first.
        serve(8, Color.BLUE);
        home.findViewById(R.id.readonline).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        // Right after opening, the page is still loading, so its progress text is visible.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.tv_progress).getVisibility());
        AppRun.waitFor(() -> AppRun.showsPage(reader));
        assertEquals(Color.BLUE, shownColour(reader));
        // Once the page shows, the whole progress area is hidden.
        assertEquals(View.GONE, reader.findViewById(R.id.rl_progress).getVisibility());
    }

    @Test
    public void aPageTheServerLacksShowsARetryButtonThatLoadsItAgain() throws Exception {
        MainActivity home = AppRun.start();
        // The served folder lasts between tests, so 7.jpg may exist; deleting it makes the server
        // answer 404 for the first page.
        new File(AppRun.SERVED, "7.jpg").delete();
        home.findViewById(R.id.readonline).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        View retry = reader.findViewById(R.id.btn_retry);
        AppRun.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // On failure the progress text is hidden and the retry button is shown in its place.
        assertEquals(View.GONE, reader.findViewById(R.id.tv_progress).getVisibility());

        // Serving page 7 before the click lets the retry succeed.
        serve(7, Color.BLUE);
        retry.performClick();
        AppRun.waitFor(() -> AppRun.showsPage(reader));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void readWithoutNetworkOrStoredPagesAsksForOne() throws Exception {
        MainActivity home = AppRun.start();
        AppRun.disconnect(home);
        home.findViewById(R.id.readonline).performClick();
        // Offline with nothing stored, Read starts nothing and explains why in a toast.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Required Internet Connection or Download Book.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOfflineReaderDecryptsStoredPagesOnWhiteOrBlack() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        // A blue page 7 on the server differs from the red stored one.
        serve(7, Color.BLUE);
        home.findViewById(R.id.start_btn).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        // The stored page, not the server's newer one.
        assertEquals(Color.RED, shownColour(reader));
        // With no colour chosen, the page background is white.
        assertEquals(android.graphics.Color.WHITE, pageBackground(reader));

        // Robolectric's canvas draws no colour filter, so the inversion itself is not seen here.
        new SessionManager(home).setColor("black");
        // A fresh reader is started so it picks up the black setting.
        home.findViewById(R.id.start_btn).performClick();
        assertEquals(android.graphics.Color.BLACK, pageBackground(AppRun.next(home, ShowingScreen.class)));
    }

    private static int pageBackground(ShowingScreen reader) {
        ViewGroup pager = reader.findViewById(R.id.myviewpager);
        // The pager's first child is the page view, whose background is a plain ColorDrawable.
        return ((ColorDrawable) pager.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void theReadersUpdateButtonFetchesTheShownPageAgainAndReopensIt() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        home.findViewById(R.id.start_btn).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        byte[] page7 = serve(7, Color.BLUE);
        // The update button refetches the page on screen, index 0 or page 7, and toasts before the
        // fetch finishes.
        reader.findViewById(R.id.pageupdate).performClick();
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        byte[] expected = encrypted(page7, new SessionManager(home));
        AppRun.waitFor(() -> Arrays.equals(expected, AppRun.storedBytes(7)));
        // After the stored file matches, the reader starts itself again after a delay; 3 s of
        // looper time covers it, and the new intent still points at index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(reader).getNextStartedActivity().getIntExtra("PageNo", -1));

        // Offline, the stored page stays.
        AppRun.disconnect(reader);
        // Offline, the click leaves stored page 7 in place.
        reader.findViewById(R.id.pageupdate).performClick();
        assertTrue(AppRun.stored(7).exists());
    }
}
