/*
 * Each test stores some of pages 7 to 9, enters a number through enter, then checks the started
 * reader's PageNo extra, a toast or the stored file. PageNo is an index into the book, so page 7
 * is 0 and page 9 is 2. The update tests wait for a background fetch that rewrites the stored file
 * encrypted.
 */
package com.galmelia.taqdeer_ka_war;

import static com.galmelia.taqdeer_ka_war.AppRun.encrypted;
import static com.galmelia.taqdeer_ka_war.AppRun.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.galmelia.taqdeer_ka_war.Activities.ShowingScreen;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.Arrays;

/**
 * Last read, Go to page and Update page of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Types the number into the dialog that the button opens and presses its first button.
     */
    private static EditText enter(MainActivity home, int button, String number) {
        home.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is cast straight to EditText, so this holds only while the dialog's
        // custom view is the bare field.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's toasts and started work run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is returned so a caller can see whether the dialog cleared it.
        return field;
    }

    @Test
    public void lastReadReopensThePageShownWhenTheReaderWasLeft() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        // Offline, the reopened reader can only show a page read from disk, so showsPage below
        // proves the stored page was used.
        AppRun.disconnect(home);
        home.findViewById(R.id.start_btn).performClick();
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        ViewPager pager = reader.findViewById(R.id.myviewpager);
        pager.setCurrentItem(2, false);
        // The page left behind is taken off the pager.
        assertEquals(2, pager.getChildCount());
        // Moving back to index 1 leaves it as the page shown when Back closes the reader.
        pager.setCurrentItem(1, false);
        reader.onBackPressed();

        home.findViewById(R.id.lastread_btn).performClick();
        ShowingScreen again = AppRun.next(home, ShowingScreen.class);
        // Index 1 is page 8, the page left on screen.
        assertEquals(1, again.getIntent().getIntExtra("PageNo", -1));
        assertTrue(AppRun.showsPage(again));
    }

    @Test
    public void goToPageRejectsAnEmptyOrTooLowNumber() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        // An empty entry gives a toast asking for a number.
        enter(home, R.id.go_btn, "");
        assertEquals("Please enter page Number", ShadowToast.getTextOfLatestToast());
        // Page 6 is below the book's first page 7; the field comes back empty and no reader is
        // started.
        assertEquals("", enter(home, R.id.go_btn, "6").getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void goToPageOpensAStoredPageFromDiskAndAMissingOneOnline() throws Exception {
        MainActivity home = AppRun.start(7);
        enter(home, R.id.go_btn, "7");
        ShowingScreen reader = AppRun.next(home, ShowingScreen.class);
        // Page 7 is index 0 and stored, so the reader shows it at once.
        assertEquals(0, reader.getIntent().getIntExtra("PageNo", -1));
        assertTrue(AppRun.showsPage(reader));

        enter(home, R.id.go_btn, "9");
        reader = AppRun.next(home, ShowingScreen.class);
        assertEquals(2, reader.getIntent().getIntExtra("PageNo", -1));
        // Page 9 is index 2 and not stored, so the reader loads it from the network and shows its
        // progress text.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.tv_progress).getVisibility());
    }

    @Test
    public void updatePageFetchesAStoredPageAgain() throws Exception {
        MainActivity home = AppRun.start(7, 8, 9);
        // The expected bytes come from a blue page 8, unlike the red stored one, so the file
        // matches only after a real fetch.
        byte[] expected = encrypted(serve(8, Color.BLUE), new SessionManager(home));
        enter(home, R.id.update, "8");
        // The toast comes before the fetch completes; waitFor then idles until the file matches.
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        AppRun.waitFor(() -> Arrays.equals(expected, AppRun.storedBytes(8)));
    }

    @Test
    public void updatePageNeedsAStoredPageANumberAndANetwork() throws Exception {
        MainActivity home = AppRun.start(7);
        enter(home, R.id.update, "9");
        // Page 9 is not stored in this run, so update refuses it.
        assertEquals("Page 9 not Exist", ShadowToast.getTextOfLatestToast());
        enter(home, R.id.update, "");
        assertEquals("Give the page number", ShadowToast.getTextOfLatestToast());
        AppRun.disconnect(home);
        enter(home, R.id.update, "7");
        // Offline, update gives the internet toast and leaves stored page 7 in place.
        assertEquals("Please Check your Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.stored(7).exists());
    }
}
