/*
 * Runs a burst capture from start to finish. MainActivity's consent produces the service intent,
 * and the service is started from it. Taps on its floating overlay then start and stop capture,
 * and the test checks the saved PNG files, their gallery rows and the review screen that stopping
 * opens. Every step goes through Drive, whose overlay lookup finds nothing until startService has
 * created the service's windows.
 */
package com.melvifen.screenshot;

import android.content.Intent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Test
    public void burstSavesEachCaptureAndOpensTheReview() throws Exception {
        Intent intent = Drive.serviceIntentFromMainActivity();
        // MainActivity's default burst size is 100; lowering it to 3 keeps the test to three
        // captures.
        assertEquals(100, intent.getIntExtra(MainActivity.MAX_NO_OF_IMAGES, 0));
        intent.putExtra(MainActivity.MAX_NO_OF_IMAGES, 3);
        ScreenShotService service = Drive.startService(intent);
        View button = Drive.overlay(R.id.screenshot_image_view);
        Drive.tap(button);
        assertEquals("Screenshot capturing started", ShadowToast.getTextOfLatestToast());
        // The tap only schedules capture. startBurst lets its one-second delay pass at the top of
        // a fresh second, so the three file names fall in different seconds.
        Drive.startBurst();
        // The counter reads "MAX" once the set number of captures is reached, and the button then
        // shows FULL.
        Drive.waitFor(() -> "MAX".equals(Drive.counter()));
        assertEquals(Drive.FULL, Drive.buttonColour());

        File[] files = Drive.screenshotsFolder().listFiles();
        // The timestamp in the name is fixed-width, so sorting by name sorts by time. files[0] is
        // therefore the first capture, the one the review intent must name.
        Arrays.sort(files);
        assertEquals(3, files.length);
        Point display = new Point();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(display);
        List<String> gallery = Drive.galleryPaths();
        for (File file : files) {
            assertTrue(file.getName(), file.getName().matches("SCREENSHOT_IMG_\\d{8}_\\d{6}\\.png"));
            // The time parsed from the name must lie within two seconds of the file's modification
            // time. For example, a name for 12:00:03 on a file written at 12:00:03.400 differs by
            // 400 ms.
            long named = new SimpleDateFormat("'SCREENSHOT_IMG_'yyyyMMdd_HHmmss'.png'", Locale.US).parse(file.getName()).getTime();
            assertTrue(file.getName(), Math.abs(file.lastModified() - named) < 2000);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, which gives the pixel size without loading the image;
            // each capture must match the display size.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            assertEquals(display.x, bounds.outWidth);
            assertEquals(display.y, bounds.outHeight);
            assertTrue(gallery.contains(file.getAbsolutePath()));
        }

        Drive.tap(button);
        assertEquals("Screenshot capturing stopped", ShadowToast.getTextOfLatestToast());
        Intent review = shadowOf(service).getNextStartedActivity();
        assertEquals(files[0].getName(), review.getStringExtra(ScreenShotService.NAME_OF_FIRST_IMAGE_FILE_CREATED));
        RecyclerView grid = Drive.launch(review).get().findViewById(R.id.captured_screenshots);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void aBurstStoppedBeforeAnyCaptureStopsTheService() throws Exception {
        // The second tap comes 400 ms of looper time after the first, before the one-second start
        // delay passes, so nothing is saved. The service must stop itself and open no review.
        ScreenShotService service = Drive.startService(Drive.serviceIntentFromMainActivity());
        View button = Drive.overlay(R.id.screenshot_image_view);
        Drive.tap(button);
        Drive.tap(button);
        assertEquals("Screenshot capturing stopped", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void leavingTheReviewClearsTheCountForANewBurst() throws Exception {
        Intent intent = Drive.serviceIntentFromMainActivity();
        intent.putExtra(MainActivity.MAX_NO_OF_IMAGES, 1);
        ScreenShotService service = Drive.startService(intent);
        View button = Drive.overlay(R.id.screenshot_image_view);
        Drive.tap(button);
        Drive.startBurst();
        Drive.waitFor(() -> "MAX".equals(Drive.counter()));
        Drive.tap(button);
        // Pausing the review activity is what clears the count: the counter is hidden, the button
        // returns to NOT_RECORDING, and a new tap starts a new burst.
        Drive.launch(shadowOf(service).getNextStartedActivity()).pause();
        assertEquals(View.GONE, Drive.overlay(R.id.count_text_view).findViewById(R.id.count_text_view).getVisibility());
        assertEquals(Drive.NOT_RECORDING, Drive.buttonColour());
        Drive.tap(button);
        assertEquals("Screenshot capturing started", ShadowToast.getTextOfLatestToast());
    }
}
