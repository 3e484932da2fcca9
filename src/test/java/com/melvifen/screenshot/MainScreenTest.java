/*
 * Tests MainActivity before any capture. It covers the welcome screen, the overlay screen and
 * storage request asked in that order and again after a refusal, and consent that starts the
 * service and finishes. It also covers a running service found at launch, a setting saved for the
 * next start, a promotion hidden after one click, and a rating prompt after five days and five
 * launches. Robolectric shows no system dialogs, so the helpers answer them by setting shadow
 * state and delivering the results themselves.
 */
package com.melvifen.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the overlay-permission screen that the activity opened last. */
    private static void answerOverlayScreen(MainActivity activity, boolean grant) {
        // The newest startActivityForResult must be the overlay-permission settings screen for
        // this package.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.getAction());
        assertEquals("package:com.melvifen.screenshot", screen.intent.getDataString());
        // The setting is changed before the result arrives, so it already matches the result code
        // when the activity handles it.
        ShadowSettings.setCanDrawOverlays(grant);
        shadowOf(activity).receiveResult(screen.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private static void answerStoragePermission(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // On a grant, the app also holds the permission, so later permission checks agree with the
        // result array.
        if (grant) shadowOf(Drive.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivers the answer directly with the request's own code and permission list, as the
        // system would after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void welcomeLeadsThroughBothPermissionsToTheFloatingIcon() {
        MainActivity activity = Drive.launch().get();
        assertTrue(message(activity).startsWith("Hi there, Welcome"));
        assertTrue(shown(activity, R.id.logo) && shown(activity, R.id.request_permission));
        assertFalse(shown(activity, R.id.create_floating_icon));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));

        // One click drives both steps: the overlay screen first, then, once overlays are granted,
        // the storage request.
        activity.findViewById(R.id.request_permission).performClick();
        answerOverlayScreen(activity, true);
        answerStoragePermission(activity, true);
        assertTrue(message(activity).startsWith("All set!"));
        assertTrue(shown(activity, R.id.create_floating_icon));
        assertFalse(shown(activity, R.id.request_permission));
    }

    private static void userMayBeAskedAgain(boolean mayBeAsked) {
        // Sets what shouldShowRequestPermissionRationale returns; false after a denial is how
        // Android reports "don't ask again".
        shadowOf(Drive.app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, mayBeAsked);
    }

    @Test
    public void eachRefusedPermissionIsAskedForAgainUnlessTheUserSaidNotToAsk() {
        MainActivity activity = Drive.launch().get();
        activity.findViewById(R.id.request_permission).performClick();
        answerOverlayScreen(activity, false);
        assertEquals("Permission required", ShadowToast.getTextOfLatestToast());
        // The refusal opened the overlay screen again, and this answers the new one.
        answerOverlayScreen(activity, true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        userMayBeAskedAgain(true);
        answerStoragePermission(activity, false);
        assertEquals("Permission required", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // The objects are compared by identity, so this holds only if a new request was made after
        // the refusal.
        assertTrue(first != second);

        // "Don't ask again": a new request would be refused at once, so none is made until Go.
        userMayBeAskedAgain(false);
        answerStoragePermission(activity, false);
        assertEquals("Permission required", ShadowToast.getTextOfLatestToast());
        // The same object is still last, so no new request was made.
        assertTrue(second == shadowOf(activity).getLastRequestedPermission());
        // Pressing the button again asks anew, which is when the user can still be asked.
        activity.findViewById(R.id.request_permission).performClick();
        answerStoragePermission(activity, true);
        assertTrue(message(activity).startsWith("All set!"));
    }

    @Test
    public void consentStartsTheServiceAndFinishes() {
        Intent intent = Drive.serviceIntentFromMainActivity();
        // These are the extras the service is started with: the consent's result code and data,
        // the storage grant, and the burst size, which defaults to 100.
        assertEquals(ScreenShotService.class.getName(), intent.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, intent.getIntExtra(MainActivity.RESULT_CODE, 0));
        assertNotNull(intent.getParcelableExtra(MainActivity.RESULT_INTENT));
        assertTrue(intent.getBooleanExtra(MainActivity.RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION, false));
        assertEquals(100, intent.getIntExtra(MainActivity.MAX_NO_OF_IMAGES, 0));
    }

    @Test
    public void refusedConsentGoesBackAndARunningServiceIsNotStartedTwice() {
        Drive.grantPermissions();
        MainActivity activity = Drive.launch().get();
        activity.findViewById(R.id.create_floating_icon).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled consent shows a toast, keeps the activity open and starts no service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission required", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());

        Drive.serviceRunning();
        // With the service reported running, a new launch finishes at once instead of starting it
        // again.
        assertTrue(Drive.launch().get().isFinishing());
        assertEquals("Service already running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChosenInSettingsActivityApplyToTheNextServiceStart() {
        Drive.grantPermissions();
        MainActivity activity = Drive.launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        ((ListPreference) settings.get().findPreference("max_no_images")).setValue("10");
        // The ListPreference has already stored the value as the string "10"; the full lifecycle
        // is run to leave settings as a user would.
        settings.pause().stop().destroy();
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(Drive.app()).getString("max_no_images", null));
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

        // The next consent passes the stored string as the int 10.
        assertEquals(10, Drive.serviceIntentFrom(activity).getIntExtra(MainActivity.MAX_NO_OF_IMAGES, 0));
    }

    @Test
    public void promotionShowsUntilClickedOnce() {
        MainActivity activity = Drive.launch().get();
        View promotion = activity.findViewById(R.id.adLinLa);
        assertEquals(View.VISIBLE, promotion.getVisibility());
        promotion.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The click opens an ACTION_VIEW on a store listing. A later launch keeps the view hidden,
        // so the click is remembered beyond this activity instance.
        assertTrue(store.getDataString().contains("store/apps/details?id="));
        assertEquals(View.GONE, Drive.launch().get().findViewById(R.id.adLinLa).getVisibility());
    }

    @Test
    public void ratingPromptWaitsForFiveDaysAndFiveLaunchesAndShowsOnce() {
        // Four launches with the first-launch time left as it is show no prompt.
        for (int launch = 1; launch <= 4; launch++) Drive.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which is five days.
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L;
        // Moving first_launch five days back meets the time condition, and the fifth launch meets
        // the count.
        Drive.app().getSharedPreferences("two_stage_rate", Context.MODE_PRIVATE).edit().putLong("first_launch", fiveDaysAgo).commit();

        Drive.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the dismissal that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the record of the last dialog, so the check after the next launch sees only new
        // dialogs.
        ShadowAlertDialog.reset();
        Drive.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
