/*
 * Stand-in for the rating-prompt library com.morsebyte.shailesh.twostagerating, which no
 * registry serves. Written from MainActivity's calls only: it counts launches and the days since
 * the first one in SharedPreferences and shows a plain rating prompt once the thresholds are met.
 */
package com.morsebyte.shailesh.twostagerating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Unlike the library, which first asks for a star rating and then offers the store or a feedback
 * form depending on that rating, this stub shows a single dialog and counts no events, so with
 * eventsTimes at zero or below it prompts on every launch until answered.
 */
public class TwoStageRate {
    private static final String PREFERENCES = "two_stage_rate";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /* The app reports no events. */
    private static final int EVENTS = 0;

    private final Context context;
    private final SharedPreferences preferences;
    private int installDays;
    private int launchTimes;
    private int eventsTimes;

    private TwoStageRate(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static TwoStageRate with(Context context) {
        return new TwoStageRate(context);
    }

    public TwoStageRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public TwoStageRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public TwoStageRate setEventsTimes(int eventsTimes) {
        this.eventsTimes = eventsTimes;
        return this;
    }

    /* Counts this launch, then shows the prompt when the thresholds are met and it was never answered. */
    public void showIfMeetsConditions() {
        long now = System.currentTimeMillis();
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, now);
        int launches = preferences.getInt(LAUNCHES, 0) + 1;
        preferences.edit().putLong(FIRST_LAUNCH, firstLaunch).putInt(LAUNCHES, launches).commit();
        if (preferences.getBoolean(ANSWERED, false)) return;
        boolean usedLongEnough = (now - firstLaunch) / DAY_MILLIS >= installDays && launches >= launchTimes;
        if (usedLongEnough || EVENTS >= eventsTimes) {
            new AlertDialog.Builder(context)
                    .setMessage("Enjoying the app? Please rate it.")
                    .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answered();
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        }
                    })
                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answered();
                        }
                    })
                    .show();
        }
    }

    private void answered() {
        preferences.edit().putBoolean(ANSWERED, true).commit();
    }
}
