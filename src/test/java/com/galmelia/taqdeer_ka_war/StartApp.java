package com.galmelia.taqdeer_ka_war;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelia.taqdeer_ka_war.Activities.SplashActivity;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import bookserver.BookServer;

/**
 * The app's start here (README), not one of the tests: brings up the book server stand-in on the
 * page images of -Dbook.pages, launches SplashActivity under Robolectric on a phone with its
 * storage mounted, lets its 3 s pass, creates the home screen that it opens and prints what that
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BookServer.start(new File(System.getProperty("book.pages", "target/served-pages")),
                new SessionManager(splash).getEK());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println(home.getString(R.string.app_name) + ", home screen:");
        print(home.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
