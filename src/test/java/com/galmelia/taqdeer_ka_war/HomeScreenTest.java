/*
 * Checks the path from launch to the home screen, and the home screen's outside links and exit
 * prompt. The first test drives SplashActivity itself to time its hand-off. The others begin from
 * AppRun.start, which has already let those 3 s pass, and read the intent each button started from
 * the Robolectric shadow.
 */
package com.galmelia.taqdeer_ka_war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.galmelia.taqdeer_ka_war.Activities.SplashActivity;
import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launchStoresTheBookAndOpensTheHomeScreenAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SessionManager session = new SessionManager(splash);
        // The splash writes the book's key and base path into the session, where any later
        // SessionManager reads them.
        assertEquals("YOUR_AES_KEY_16B", session.getEK());
        assertEquals("http://books.example/library/taqdeer_ka_waar/", session.getBP());

        // At 2.9 s nothing has started yet; the further 0.1 s below reaches the 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By the time the home screen is started, the folder path is set under the cache
        // directory.
        assertEquals(splash.getCacheDir() + "/muqadas/", AppController.folderPath);
        AppRun.next(splash, MainActivity.class);
        // The splash finishes once it hands over to the home screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rateUsAndPrivacyOpenTheirPages() throws Exception {
        MainActivity home = AppRun.start();
        home.findViewById(R.id.rateus_btn).performClick();
        // getNextStartedActivity also removes the intent it returns, so the second check sees only
        // the privacy link's intent.
        assertEquals(Uri.parse("market://details?id=com.galmelia.taqdeer_ka_war"),
                shadowOf(home).getNextStartedActivity().getData());
        home.findViewById(R.id.priv).performClick();
        assertEquals(Uri.parse("https://policy.example/privacy.html"),
                shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void moreAppsOpensTheStoreOrElseTheWebPage() throws Exception {
        MainActivity home = AppRun.start();
        home.findViewById(R.id.moreapps).performClick();
        // Robolectric resolves every intent by default, so the store link is the one started.
        assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());

        // No store app: only a browser answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only intents that have a registered ResolveInfo resolve.
        // Registering just this web intent leaves the market link unresolved, so the button falls
        // back to the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        home.findViewById(R.id.moreapps).performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        MainActivity home = AppRun.start();
        // Back does not leave at once; it shows a confirmation dialog.
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the positive button posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
