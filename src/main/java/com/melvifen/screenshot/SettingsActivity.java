/*
 * Shows the preference screen loaded from R.xml.preferences. On every pause it writes
 * "activity_quit" = "1" into the default shared preferences, which is how a running capture
 * service learns that settings was left.
 */
package com.melvifen.screenshot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen: the maximum number of screenshots in one burst, stored as the string
 * preference "max_no_images". Leaving it tells a running ScreenShotService to resume.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        /*Tell ScreenShotService that the activity has quit, so that it resumes with its count*/
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("activity_quit","1");
        // commit() writes synchronously, so the flag is stored before super.onPause runs.
        editor.commit();
        super.onPause();
    }
}
