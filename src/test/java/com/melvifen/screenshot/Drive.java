/*
 * Static helpers that act as the system around the app under Robolectric. They grant the overlay
 * and storage permissions, launch MainActivity and take it through consent to get the service
 * intent. They also start ScreenShotService with the stub media provider and one shared external
 * storage, report it as running, find its overlay windows and send touches. Touch and delay
 * helpers advance the main looper's clock, while waitFor and alignToSecond use real time and real
 * sleeps. The usual order is serviceIntentFromMainActivity, startService, overlay, tap,
 * startBurst, waitFor.
 */
package com.melvifen.screenshot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melvifen.screenshot.stubs.LegacyMediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.Callable;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part around the app: permissions, the launcher, running services, touches. */
final class Drive {
    private Drive() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        // These are the two grants MainActivity checks before showing the floating-icon button:
        // drawing overlays and writing external storage.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and menus
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        // makeMainActivity builds the launcher's ACTION_MAIN intent for MainActivity, the same as
        // a launch from the home screen.
        return launch(Intent.makeMainActivity(new ComponentName(app(), MainActivity.class)));
    }

    static File screenshotsFolder() {
        // This is where the tests expect captures; its location follows the directory that
        // useOneExternalStorage sets.
        return new File(Environment.getExternalStorageDirectory(), "PrivateScreenshots");
    }

    /** Reports ScreenShotService as running, as ActivityManager would. */
    static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), ScreenShotService.class);
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the shadow's list of running services with this single entry; MainActivity
        // reads that list to decide that the service is already running.
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    /**
     * Grants both permissions, asks for the floating icon and consents; returns the intent that
     * starts the service, once MainActivity has finished.
     */
    static Intent serviceIntentFromMainActivity() {
        grantPermissions();
        return serviceIntentFrom(launch().get());
    }

    /** Asks the activity, in its second state, for the floating icon and consents. */
    static Intent serviceIntentFrom(MainActivity activity) {
        // The click asks for screen-capture consent through startActivityForResult. The next lines
        // answer it with RESULT_OK and an empty data intent.
        activity.findViewById(R.id.create_floating_icon).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        // Clears the consent intent from the record, so a test's later getNextStartedActivity
        // calls see only what follows.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(activity.isFinishing());
        // This is the intent the activity passed to startService; tests read its extras or hand it
        // to startService below.
        return shadowOf(activity).getNextStartedService();
    }

    /**
     * Static, so one temporary directory lasts for the whole JVM and is reused by every test that
     * starts the service.
     */
    private static Path externalStorage;

    /**
     * A phone keeps one external storage, and FileProvider keeps the roots that it first finds,
     * while Robolectric gives each test its own: the service's tests share one, emptied first.
     */
    private static void useOneExternalStorage() throws IOException {
        if (externalStorage == null) externalStorage = Files.createTempDirectory("external-storage");
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        File[] captures = screenshotsFolder().listFiles();
        // listFiles returns null until the folder exists, so the first test skips the loop. Only
        // the captures are deleted, one by one, and the folder itself stays.
        if (captures != null) for (File capture : captures) capture.delete();
    }

    /** Starts ScreenShotService from the intent that MainActivity started, reported as running. */
    static ScreenShotService startService(Intent intent) throws IOException {
        // Installed before the service is built, so the gallery rows the service inserts reach the
        // stub provider that galleryPaths queries.
        LegacyMediaProvider.install();
        useOneExternalStorage();
        serviceRunning();
        // create() runs before startCommand, with flags 0 and startId 1; get() hands back the
        // running service instance.
        return Robolectric.buildService(ScreenShotService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Files are named to the second: waits for the top of a fresh second, so that captures one
     * second apart from here fall in separate seconds whatever the first capture's warm-up costs.
     */
    static void alignToSecond() throws InterruptedException {
        while (System.currentTimeMillis() % 1000 <= 50) Thread.sleep(1);
        while (System.currentTimeMillis() % 1000 > 50) Thread.sleep(1);
    }

    /** Lets the tap's one-second delay pass, which starts the capture thread. */
    static void startBurst() throws InterruptedException {
        alignToSecond();
        // idleFor advances Robolectric's looper clock by one second and runs the delayed work the
        // tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String counter() {
        // The count window is found by the id of its own text view, so findViewById returns that
        // view.
        return ((TextView) overlay(R.id.count_text_view).findViewById(R.id.count_text_view)).getText().toString();
    }

    /** The centre colour of the floating button's image: NOT_RECORDING, RECORDING or FULL. */
    static int buttonColour() {
        ImageView image = overlay(R.id.screenshot_image_view).findViewById(R.id.screenshot_image_view);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Samples the centre pixel, so the result depends on the colour of the icon's body and not
        // on its edges or transparency.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * ARGB values that the pixel sampled by buttonColour is compared with.
     */
    static final int NOT_RECORDING = 0xFF2E7D32, RECORDING = 0xFFC62828, FULL = 0xFF616161;

    /** The file paths of the gallery's image rows. */
    static List<String> galleryPaths() {
        List<String> paths = new ArrayList<>();
        // Queries only the DATA column of the external images table; try-with-resources closes the
        // cursor even if reading fails.
        try (Cursor cursor = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            while (cursor.moveToNext()) paths.add(cursor.getString(0));
        }
        return paths;
    }

    /**
     * The service's overlay (the floating button, remove or settings target) that holds the view;
     * the newest, since the window manager keeps the overlays of earlier tests' services.
     */
    static View overlay(int viewId) {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // The loop does not stop at the first match, so the last-added window holding the view
            // wins. If no window holds it, null is returned.
            if (view.findViewById(viewId) != null) overlay = view;
        }
        return overlay;
    }

    static boolean touch(View view, long downTime, int action, int x, int y) {
        // The event time is now and metaState is 0. The x and y are view-relative, since the event
        // goes straight to the view's dispatchTouchEvent.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        return view.dispatchTouchEvent(event);
    }

    /** A tap, a moment after the last one so that the two make no double tap. */
    static void tap(View view) {
        // 400 ms of looper time passes before each tap, so two taps in a row are not a double tap;
        // any delayed work due in that time also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, 10, 10);
        // Down and up share one downTime with no idling between, so the gesture ends long before
        // any long-press delay.
        touch(view, downTime, MotionEvent.ACTION_UP, 10, 10);
    }

    /** Lets the main looper run until the condition holds, while the capture threads run. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 30 s of wall-clock time. Each pass runs the main thread's posted work and
        // then sleeps 20 ms of real time, so background threads can advance.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
