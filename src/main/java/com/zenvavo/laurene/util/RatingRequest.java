/*
 * Decides when to show a rating dialog, keeping all of its state in Settings as a prompt count and
 * a start date. A date of zero means the timer never started, and showRatingRequestIfEligible then
 * returns early. So startRatingRequestTimerIfNeeded has to have run before any request can appear.
 * Each shown dialog raises the count and resets the date, which spaces the requests by the waiting
 * time.
 */
package com.zenvavo.laurene.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating once the waiting time has passed since the timer started or since the last
 * request, at most rating_request_max_prompts times. The count and the date are kept in Settings.
 */
public final class RatingRequest {

    private RatingRequest() {
    }

    /**
     * Starts the waiting time on the first run; later calls leave it running.
     */
    public static void startRatingRequestTimerIfNeeded(@NonNull Context context) {
        final Settings settingsHelper = Settings.getInstance();

        if (settingsHelper.getRatingPromptDate(context).getTime() == 0L) {
            settingsHelper.setRatingPromptDate(context, new Date());
        }
    }

    public static void showRatingRequestIfEligible(@NonNull Activity activity) {
        final Settings settingsHelper = Settings.getInstance();
        final int count = settingsHelper.getRatingPromptCount(activity);
        // The configured day count becomes milliseconds; 7 days, for example, adds 604,800,000 ms
        // to the stored start time.
        final long waitingTime = TimeUnit.DAYS.toMillis(activity.getResources().getInteger(R.integer.rating_request_waiting_days));
        final long startTime = settingsHelper.getRatingPromptDate(activity).getTime();

        // All three checks read values taken before any write, so a dialog already shown this
        // period blocks the next call until the new date plus the waiting time has passed.
        if (startTime == 0L || count >= activity.getResources().getInteger(R.integer.rating_request_max_prompts) ||
                System.currentTimeMillis() < startTime + waitingTime) {
            return;
        }

        // The next request waits again from now.
        settingsHelper.setRatingPromptCount(activity, count + 1);
        settingsHelper.setRatingPromptDate(activity, new Date());

        // The count and date are saved before the dialog appears, so dismissing it with the later
        // button still uses up one request.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rating_request_title, activity.getString(R.string.app_name)))
                .setMessage(R.string.rating_request_message)
                .setPositiveButton(R.string.rating_request_rate_button, (dialog, which) -> Helper.openStorePage(activity))
                .setNegativeButton(R.string.rating_request_later_button, null)
                .show();
    }
}
