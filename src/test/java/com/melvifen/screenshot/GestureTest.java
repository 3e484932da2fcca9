/*
 * Tests the floating button's gestures. A drag moves its window by the finger's offset, and a
 * release snaps it to the nearer side edge, which is recomputed after rotation. A long press shows
 * the remove and settings targets: releasing over remove stops the service with a review, and
 * releasing over settings pauses capture until SettingsActivity pauses. The service and button
 * fields are set by startCapturing, or at the start of the drag test, and must be set before
 * longPress or settledX is used.
 */
package com.melvifen.screenshot;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private ScreenShotService service;
    private View button;

    /**
     * Starts a default-size burst and waits until at least one capture is saved, so a first file
     * name exists for the review. The "0" prefix lets a blank counter parse as zero.
     */
    private void startCapturing() throws Exception {
        service = Drive.startService(Drive.serviceIntentFromMainActivity());
        button = Drive.overlay(R.id.screenshot_image_view);
        Drive.tap(button);
        Drive.startBurst();
        // The counter shows the number of the capture under way: from 2 on, one is saved.
        Drive.waitFor(() -> Integer.parseInt("0" + Drive.counter()) >= 2);
    }

    /** Presses the button and holds it past the long press; returns the press's down time. */
    private long longPress() {
        long downTime = SystemClock.uptimeMillis();
        Drive.touch(button, downTime, MotionEvent.ACTION_DOWN, 10, 110);
        // The finger stays down while 700 ms of looper time pass, enough for the long-press
        // callback to fire and show the targets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return downTime;
    }

    private int settledX() {
        // 600 ms of looper time lets the snap to the edge finish before x is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ((WindowManager.LayoutParams) button.getLayoutParams()).x;
    }

    @Test
    public void dragMovesTheButtonAReleaseSnapsItToTheNearerEdgeAndARotationRepositionsIt() throws Exception {
        service = Drive.startService(Drive.serviceIntentFromMainActivity());
        button = Drive.overlay(R.id.screenshot_image_view);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        long downTime = SystemClock.uptimeMillis();
        Drive.touch(button, downTime, MotionEvent.ACTION_DOWN, 10, 110);
        Drive.touch(button, downTime, MotionEvent.ACTION_MOVE, 100, 150);
        // The finger moved 90 right and 40 down from the press, and the window moved by the same
        // offset, landing at x 90 and y 140.
        assertEquals(90, params.x);
        assertEquals(140, params.y);
        Drive.touch(button, downTime, MotionEvent.ACTION_UP, 100, 150);
        // Released on the left side of the screen, the button snaps to x 0.
        assertEquals(0, settledX());

        downTime = SystemClock.uptimeMillis();
        Drive.touch(button, downTime, MotionEvent.ACTION_DOWN, 100, 150);
        // A further 150 to the right takes the button past the middle, so on release it snaps to
        // the right edge at x = width - button width.
        Drive.touch(button, downTime, MotionEvent.ACTION_MOVE, 250, 190);
        Drive.touch(button, downTime, MotionEvent.ACTION_UP, 250, 190);
        int width = service.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width - button.getWidth(), settledX());

        // "+land" switches the resources to landscape. onConfigurationChanged is called by hand so
        // the service places the button against the new, wider right edge.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        int landscapeWidth = service.getResources().getDisplayMetrics().widthPixels;
        assertTrue(landscapeWidth > width);
        assertEquals(landscapeWidth - button.getWidth(), settledX());
    }

    @Test
    public void longPressShowsTheTargetsAndAReleaseOverRemoveStopsTheService() throws Exception {
        startCapturing();
        long downTime = longPress();
        assertEquals(View.VISIBLE, Drive.overlay(R.id.remove_img).getVisibility());
        assertEquals(View.VISIBLE, Drive.overlay(R.id.settings_image).getVisibility());
        int height = service.getResources().getDisplayMetrics().heightPixels;
        int width = service.getResources().getDisplayMetrics().widthPixels;
        // Releasing at the bottom centre lands on the remove target.
        Drive.touch(button, downTime, MotionEvent.ACTION_MOVE, width / 2, height - 10);
        Drive.touch(button, downTime, MotionEvent.ACTION_UP, width / 2, height - 10);

        // Remove opens MainActivity with the burst's first file name for review and stops the
        // service.
        Intent review = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.hasExtra(ScreenShotService.NAME_OF_FIRST_IMAGE_FILE_CREATED));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void releaseOverSettingsPausesCaptureUntilSettingsIsLeftThenResumesWithTheCountKept() throws Exception {
        startCapturing();
        int width = service.getResources().getDisplayMetrics().widthPixels;
        long downTime = longPress();
        Drive.touch(button, downTime, MotionEvent.ACTION_MOVE, width / 2, 300);
        // The last move, to y 100 at the horizontal centre, ends over the settings target.
        Drive.touch(button, downTime, MotionEvent.ACTION_MOVE, width / 2, 100);
        Drive.touch(button, downTime, MotionEvent.ACTION_UP, width / 2, 100);
        Intent settingsIntent = shadowOf(service).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // While settings is open, the button shows FULL and a tap only shows a toast.
        assertEquals(Drive.FULL, Drive.buttonColour());
        Drive.tap(button);
        assertEquals("Exit activity to resume service", ShadowToast.getTextOfLatestToast());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        ((ListPreference) settings.get().findPreference("max_no_images")).setValue("10");
        Thread.sleep(1000);
        // The real sleep and the alignment put the resumed captures in later seconds than those
        // before the pause, so no new file name repeats an old one.
        Drive.alignToSecond();
        // pause() runs SettingsActivity.onPause, whose flag brings the service back to RECORDING.
        settings.pause();
        assertEquals(Drive.RECORDING, Drive.buttonColour());
        Drive.waitFor(() -> "MAX".equals(Drive.counter()));
        // Ten files in total means the count from before the pause was kept and the new maximum of
        // 10 was applied.
        assertEquals(10, Drive.screenshotsFolder().list().length);
    }
}
