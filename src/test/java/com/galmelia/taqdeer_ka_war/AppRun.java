package com.galmelia.taqdeer_ka_war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galmelia.taqdeer_ka_war.Activities.ShowingScreen;
import com.galmelia.taqdeer_ka_war.Activities.SplashActivity;
import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import bookserver.BookServer;

/**
 * Starts the app the way a user does, on a phone with its storage mounted, with the book server
 * stand-in serving the pages that the tests make.
 */
class AppRun {

    static final File SERVED = new File("target/served-pages");

    /**
     * The launcher activity, its 3 s, then the home screen that it opens on a book of three pages
     * (7 to 9), the given ones of which are already stored.
     */
    static MainActivity start(int... storedPages) throws Exception {
        AppController.pagesSize = AppController.starter + 2;
        Glide.tearDown();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SessionManager session = new SessionManager(splash);
        SERVED.mkdirs();
        BookServer.start(SERVED, session.getEK());
        new File(AppController.folderPath).mkdirs();
        for (int page : storedPages) {
            Files.write(stored(page).toPath(), encrypted(serve(page, Color.RED), session));
        }
        return next(splash, MainActivity.class);
    }

    /**
     * Creates the activity that the given one started last.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper until done, while background threads work.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Puts a page image of the given colour on the server and returns its bytes.
     */
    static byte[] serve(int page, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 30, 40);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        Files.write(new File(SERVED, page + ".jpg").toPath(), jpg.toByteArray());
        return jpg.toByteArray();
    }

    /**
     * The page as the app stores it: encrypted under the key that the splash stored.
     */
    static byte[] encrypted(byte[] page, SessionManager session) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session.getEK().getBytes(), "AES"));
        return cipher.doFinal(page);
    }

    static File stored(int page) {
        return new File(AppController.folderPath + page + ".jpg");
    }

    /**
     * The stored page's bytes, none while it is missing.
     */
    static byte[] storedBytes(int page) {
        try {
            return Files.readAllBytes(stored(page).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Whether the reader shows its first page. Right after it opens, only a page read from disk
     * does; one from the network is still loading.
     */
    static boolean showsPage(ShowingScreen reader) {
        return ((ImageView) reader.findViewById(R.id.image)).getDrawable() != null;
    }

    static void disconnect(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }
}
