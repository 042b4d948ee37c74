/*
 * Reads and writes the app's persisted user settings and bookkeeping values through the default
 * SharedPreferences of a given Context. Each getter and setter pair uses the same key, taken
 * either from a string resource or from a literal, and getters fall back to a resource default or
 * to zero when nothing is stored. Setters use apply(), so the in-memory value changes at once and
 * the disk write happens in the background. A few getters return a resource or fixed value without
 * reading preferences at all.
 */
package com.zenvavo.laurene.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.R;

import java.util.Date;

public class Settings {

    /**
     * Lazily created shared instance; the object has no fields of its own, so every call reads the
     * preference store afresh.
     */
    private static Settings instance;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Resolves the app-wide default preference file each time it is called, so any Context of the
     * same app reaches the same store.
     */
    private SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the constant named by the default string resource; valueOf throws
     * IllegalArgumentException if that string matches no ApiForcedError constant exactly. No
     * stored preference is read.
     */
    public Const.ApiForcedError getApiForcedError(@NonNull Context context) {
        return Const.ApiForcedError.valueOf(context.getString(R.string.pref_api_forced_error_default));
    }

    public Date getExpirationDateForLastShownExpirationWarning(@NonNull Context context) {
        String key = context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning);
        // A missing key yields 0L, so the returned Date is time zero, earlier than any real
        // expiration date.
        long expirationDate = getDefaultPreferences(context).getLong(key, 0L);
        return new Date(expirationDate);
    }

    public void setExpirationDateForLastShownExpirationWarning(@NonNull Context context, @NonNull Date value) {
        String key = context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning);
        // Stores milliseconds since the epoch; the matching getter rebuilds an equal Date from
        // them.
        getDefaultPreferences(context).edit().putLong(key, value.getTime()).apply();
    }

    public Date getExpirationDateForLastShownGracePeriodWarning(@NonNull Context context) {
        String key = context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning);
        long expirationDate = getDefaultPreferences(context).getLong(key, 0L);
        return new Date(expirationDate);
    }

    public void setExpirationDateForLastShownGracePeriodWarning(@NonNull Context context, @NonNull Date value) {
        String key = context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning);
        getDefaultPreferences(context).edit().putLong(key, value.getTime()).apply();
    }


    public boolean hasHapticFeedback(@NonNull Context context) {
        // Uses a literal key rather than a resource key, so the getter and setter must keep the
        // same spelling or writes are not read back. An unset key falls back to the bool resource
        // default.
        return getDefaultPreferences(context).getBoolean("HapticFeedback", context.getResources().getBoolean(R.bool.pref_haptic_feedback_default));
    }

    public void setHapticFeedback(@NonNull Context context, boolean newValue) {
        getDefaultPreferences(context).edit().putBoolean("HapticFeedback", newValue).apply();
    }

    public boolean isLegacyMode(@NonNull Context context) {
        return getDefaultPreferences(context).getBoolean("LegacyMode", context.getResources().getBoolean(R.bool.pref_legacy_mode_default));
    }

    public void setLegacyMode(@NonNull Context context, boolean newValue) {
        getDefaultPreferences(context).edit().putBoolean("LegacyMode", newValue).apply();
    }

    public boolean isFastFractionsMode(@NonNull Context context) {
        return getDefaultPreferences(context).getBoolean("FastFractionsMode", context.getResources().getBoolean(R.bool.pref_fast_fractions_mode_default));
    }

    public void setFastFractionsMode(@NonNull Context context, boolean newValue) {
        getDefaultPreferences(context).edit().putBoolean("FastFractionsMode", newValue).apply();
    }

    public boolean isTrigMode(@NonNull Context context) {
        return getDefaultPreferences(context).getBoolean("TrigMode", context.getResources().getBoolean(R.bool.pref_trig_mode_default));
    }

    public void setTrigMode(@NonNull Context context, boolean newValue) {
        getDefaultPreferences(context).edit().putBoolean("TrigMode", newValue).apply();
    }

    public boolean hasResetPreferencesForThisVersion(@NonNull Context context) {
        // The key is built by formatting a fixed version string into a format resource, so
        // changing that string produces a fresh key that reads false until it is set again.
        return getDefaultPreferences(context).getBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.16.7"), false);
    }

    public void setHasResetPreferencesForThisVersion(@NonNull Context context, boolean hasReset) {
        getDefaultPreferences(context).edit().putBoolean(context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, "10.16.7"), hasReset).apply();
    }

    public long getLegacyAccessSignUpTimeOut(@NonNull Context context) {
        // Value comes from an integer resource and is widened to long.
        return context.getResources().getInteger(R.integer.pref_legacy_access_sign_up_time_out_default);
    }

    public void setLegacyAccessSignUpTimeOut(@NonNull Context context, long newDateValue) {
        getDefaultPreferences(context).edit().putLong(context.getString(R.string.pref_legacy_access_sign_up_time_out), newDateValue).apply();
    }

    public int getRatingPromptCount(@NonNull Context context) {
        // Returns 0 when no count has been stored; the setter overwrites rather than increments,
        // so callers must read, add and write back.
        return getDefaultPreferences(context).getInt(context.getString(R.string.pref_rating_request_prompt_count), 0);
    }

    public void setRatingPromptCount(@NonNull Context context, int count) {
        getDefaultPreferences(context).edit().putInt(context.getString(R.string.pref_rating_request_prompt_count), count).apply();
    }

    public Date getRatingPromptDate(@NonNull Context context) {
        // As with the expiration dates, an unset key gives a Date at time zero.
        long ratingPromptDate = getDefaultPreferences(context).getLong(context.getString(R.string.pref_rating_request_prompt_date), 0L);
        return new Date(ratingPromptDate);
    }

    public void setRatingPromptDate(@NonNull Context context, @NonNull Date ratingPromptDate) {
        getDefaultPreferences(context).edit().putLong(context.getString(R.string.pref_rating_request_prompt_date), ratingPromptDate.getTime()).apply();
    }

    public long getTipsNotificationLastModifiedDate(@NonNull Context context) {
        // Raw millisecond value, 0 if never stored; unlike the date pairs above, this one stays a
        // long.
        return getDefaultPreferences(context).getLong(context.getString(R.string.pref_last_tips_date_shown), 0L);
    }

    public void setTipsNotificationLastModifiedDate(@NonNull Context context, long lastModifiedDate) {
        getDefaultPreferences(context).edit().putLong(context.getString(R.string.pref_last_tips_date_shown), lastModifiedDate).apply();
    }

    public long getWelcomeNotificationLastModifiedDate(@NonNull Context context) {
        return getDefaultPreferences(context).getLong(context.getString(R.string.pref_last_welcome_date_shown), 0L);
    }

    public void setWelcomeNotificationLastModifiedDate(@NonNull Context context, long lastModifiedDate) {
        getDefaultPreferences(context).edit().putLong(context.getString(R.string.pref_last_welcome_date_shown), lastModifiedDate).apply();
    }

    public Const.SubscriptionMigrationPhase getSubscriptionMigrationPhase(@NonNull Context context) {
        // Returns Default regardless of context or stored values.
        return Const.SubscriptionMigrationPhase.Default;
    }
}
