/*
 * Collects static helpers the activities call for dialogs, store navigation, licence and
 * subscription status, notification targeting and key vibration. Subscription facts come from
 * InAppPurchaseHelper and app resources; the haptic choice comes from Settings. checkLicense
 * starts an asynchronous licence check, and createLicenseFailureDialog builds a blocking dialog
 * that ends the activity whichever button is pressed.
 */
package com.zenvavo.laurene.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.annotation.NonNull;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.data.Settings;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for the alerts, the licence and subscription checks and the haptic feedback.
 */
public final class Helper {

    private Helper() {
    }

    public static boolean hasSubscriptions(@NonNull Context context) {
        // Read from a boolean resource, so it follows the build's resources, not any runtime
        // state.
        return context.getResources().getBoolean(R.bool.has_subscriptions);
    }

    /**
     * Builds for automated build testing are not made here, so this is always false and the
     * licence and subscription checks always run.
     */
    public static boolean isBuildAutomationTesting() {
        return false;
    }

    /**
     * Starts the licence check. The callback is answered by the licence server; the returned
     * checker must be released with onDestroy.
     */
    public static LicenseChecker checkLicense(@NonNull Context context, @NonNull LicenseCheckerCallback callback) {
        LicenseChecker checker = new LicenseChecker(context);
        // checkAccess returns before any answer arrives, so the check outlives this call.
        checker.checkAccess(callback);
        return checker;
    }

    /**
     * The dialog can't be cancelled: Buy opens the store page, and both buttons close the app.
     */
    public static AlertDialog createLicenseFailureDialog(@NonNull Activity activity) {
        // Buy runs openStorePage before finish, so the store opens as the screen closes.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.license_failure_title)
                .setMessage(activity.getString(R.string.license_failure_message, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.license_failure_buy_button, (dialog, which) -> {
                    openStorePage(activity);
                    activity.finish();
                })
                .setNegativeButton(R.string.license_failure_exit_button, (dialog, which) -> activity.finish())
                .setCancelable(false)
                .create();
    }

    /**
     * Opens the app's store page, or the same page in a browser where no store app answers.
     */
    public static void openStorePage(@NonNull Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void showAlert(@NonNull Context context, String title, String message) {
        // Cancelable, with no listener: OK only closes the dialog.
        showAlert(context, title, message, true, null);
    }

    /**
     * Shows a message with a single OK button, which runs the listener when one is given.
     */
    public static void showAlert(@NonNull Context context, String title, String message, boolean cancelable,
                                 DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(cancelable)
                .show();
    }

    public static void showErrorAlert(@NonNull Context context, @NonNull Exception e) {
        // The body is the exception's localized message under the generic error title.
        showAlert(context, context.getString(R.string.general_alert_title_error), e.getLocalizedMessage());
    }

    /**
     * True while the installed version is the first one installed, i.e. the app was never updated.
     */
    public static boolean isFirstInstall(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Equal install and update times mean no update was ever installed; once updated,
            // lastUpdateTime moves past firstInstallTime and this is false.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package counts as a first install.
            return true;
        }
    }

    /**
     * True when the subscription has expired no longer ago than the grace period, during which the
     * app stays usable.
     */
    public static boolean isInGracePeriod(@NonNull Context context) {
        Date expirationDate = InAppPurchaseHelper.getExpirationDate(context);
        // No stored expiration date means no grace period.
        if (expirationDate == null) return false;

        long now = System.currentTimeMillis();
        long gracePeriod = TimeUnit.DAYS.toMillis(context.getResources().getInteger(R.integer.subscription_grace_period_days));
        // With a grace of 3 days, for example, this is true from the expiry instant up to just
        // before three days later, and false while the subscription has not yet expired.
        return expirationDate.getTime() <= now && now < expirationDate.getTime() + gracePeriod;
    }

    /**
     * The notification groups the user belongs to: everyone, subscribers or non-subscribers, and
     * legacy users.
     */
    public static ArrayList<String> getNotificationGroups(@NonNull Context context) {
        ArrayList<String> groups = new ArrayList<>();
        // The all group is always first, then exactly one of subscribers or non-subscribers, so
        // the list holds two or three names.
        groups.add(context.getString(R.string.notification_group_all));
        groups.add(context.getString(InAppPurchaseHelper.hasValidSubscription(context) ?
                R.string.notification_group_subscribers : R.string.notification_group_non_subscribers));
        if (InAppPurchaseHelper.isLegacyUser(context)) {
            groups.add(context.getString(R.string.notification_group_legacy_users));
        }
        return groups;
    }

    public static void vibrateIfNeeded(@NonNull Context context) {
        if (Settings.getInstance().hasHapticFeedback(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A fixed 60 ms buzz, given only when the haptic feedback setting is on.
            vibrator.vibrate(60);
        }
    }
}
