/*
 * Tests the review grid that MainActivity shows when launched with the name of a burst's first
 * file. It covers which captures are listed and in what order, selection by image or checkbox,
 * deletion of files and gallery rows, a file that cannot be decoded, selection across recreation,
 * and back returning to the first state. The @Before method writes three PNGs and gallery rows,
 * then launches. Each test reads items through item(), which needs the position to be laid out.
 */
package com.melvifen.screenshot;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvifen.screenshot.stubs.LegacyMediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * captures[0], [1] and [2] have names ending in 3, 2 and 1, so their name order is the reverse
     * of their index.
     */
    private final File[] captures = new File[3];
    private ActivityController<MainActivity> controller;

    /** Three captures in the folder and the gallery; the review opens from the second one. */
    @Before
    public void openReviewFromTheSecondCapture() throws Exception {
        LegacyMediaProvider.install();
        File folder = Drive.screenshotsFolder();
        folder.mkdirs();
        // A blank 40 × 60 bitmap is enough, since the tests check names, rows and selection rather
        // than image content.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < captures.length; i++) {
            // i = 0 gives the name ending 000003 and i = 2 the one ending 000001; the review
            // starts from captures[1], ending 000002.
            captures[i] = new File(folder, "SCREENSHOT_IMG_20260101_00000" + (3 - i) + ".png");
            try (FileOutputStream out = new FileOutputStream(captures[i])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, captures[i].getAbsolutePath());
            // Each gallery row holds only the path in DATA, which is what galleryPaths returns and
            // the assertions compare with.
            Drive.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        Intent intent = new Intent(Drive.app(), MainActivity.class)
                .putExtra(ScreenShotService.NAME_OF_FIRST_IMAGE_FILE_CREATED, captures[1].getName());
        controller = Drive.launch(intent);
    }

    private RecyclerView grid() {
        return controller.get().findViewById(R.id.captured_screenshots);
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out; with
        // two items, both fit.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    private String selectedText() {
        return ((TextView) controller.get().findViewById(R.id.no_selected)).getText().toString();
    }

    private ScreenshotsTakenAdapter adapter() {
        return (ScreenshotsTakenAdapter) grid().getAdapter();
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndTheirGalleryRows() {
        // Position 0 is captures[1], the first name in the grid.
        item(0).findViewById(R.id.screenshot).performClick();
        assertEquals("1 Selected", selectedText());
        shadowOf(controller.get()).clickMenuItem(R.id.action_delete);
        assertEquals("Selected screenshots deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(captures[1].exists());
        assertTrue(captures[0].exists() && captures[2].exists());
        // Only captures[1]'s gallery row is gone, and the other rows stay in the order they were
        // inserted.
        assertEquals(Arrays.asList(captures[0].getAbsolutePath(), captures[2].getAbsolutePath()), Drive.galleryPaths());
        assertEquals(1, adapter().getItemCount());
        assertEquals("0 Selected", selectedText());

        // With nothing selected, delete only shows a toast and removes nothing.
        shadowOf(controller.get()).clickMenuItem(R.id.action_delete);
        assertEquals("No screenshots selected", ShadowToast.getTextOfLatestToast());
        assertTrue(captures[0].exists());
    }

    @Test
    public void gridListsCapturesFromTheFirstNameOnInNameOrderAndTogglesByImageOrCheckbox() {
        // The grid lists names from the first file onward in name order: captures[1] (ending 2),
        // then captures[0] (ending 3). captures[2] (ending 1) sorts before the first file and is
        // left out.
        assertEquals(2, adapter().getItemCount());
        item(0).findViewById(R.id.selected).performClick();
        item(1).findViewById(R.id.screenshot).performClick();
        assertEquals("2 Selected", selectedText());
        // Both paths are in the selected list, position 0 first, whichever control was used on
        // each.
        assertEquals(Arrays.asList(captures[1].getAbsolutePath(), captures[0].getAbsolutePath()), adapter().getSelectedScreenshots());
        assertTrue(((CheckBox) item(1).findViewById(R.id.selected)).isChecked());

        item(0).findViewById(R.id.screenshot).performClick();
        // Each item is clicked again with the other control, and both clear, so image and checkbox
        // toggle the same state.
        item(1).findViewById(R.id.selected).performClick();
        assertEquals("0 Selected", selectedText());
        assertFalse(((CheckBox) item(0).findViewById(R.id.selected)).isChecked());
    }

    @Test
    public void anUnreadableCaptureIsListedWithoutAnImage() throws Exception {
        // Truncating captures[0] to zero bytes makes it undecodable; recreate() then rebuilds the
        // grid from the folder.
        new FileOutputStream(captures[0]).close();
        controller.recreate();
        assertEquals(2, adapter().getItemCount());
        // Position 1, captures[0], is still listed but has no image, while position 0 still shows
        // one.
        assertNull(((ImageView) item(1).findViewById(R.id.screenshot)).getDrawable());
        assertNotNull(((ImageView) item(0).findViewById(R.id.screenshot)).getDrawable());
    }

    @Test
    public void rotationKeepsTheSelection() {
        // Position 1 is captures[0]; its selection must survive the recreate.
        item(1).findViewById(R.id.screenshot).performClick();
        controller.recreate();
        assertEquals("1 Selected", selectedText());
        assertTrue(((CheckBox) item(1).findViewById(R.id.selected)).isChecked());
        assertEquals(Arrays.asList(captures[0].getAbsolutePath()), adapter().getSelectedScreenshots());
    }

    @Test
    public void backLeavesTheGridForTheFirstStateWhenTheServiceIsNotRunning() {
        // No running service is reported, so back leaves the grid for the first state and the
        // activity stays open.
        controller.get().onBackPressed();
        assertEquals(View.GONE, controller.get().findViewById(R.id.screenshots_linear_layout).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.request_permission).getVisibility());
        assertFalse(controller.get().isFinishing());
    }
}
