package com.zenvavo.laurene.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.LaureneApplication;
import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.data.Settings;
import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.ui.view.CalculatorKeyButton;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.util.CalculatorHelper;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.laurene.util.LanguageStrings;
import com.zenvavo.laurene.util.RatingRequest;
import com.zenvavo.util.Util;
import com.zenvavo.util.volley.RequestQueue;
import com.zenvavo.util.volley.ResponseListener;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("squid:S110") // Inheritance tree too deep
public abstract class BaseMainActivity extends BaseActivity {
    protected DrawerLayout _drawer;
    protected ScreenView _screenView;

    //region Private member variables
    private NotificationSet welcomeNotifications;
    private NotificationSet tipsNotifications;
    //endregion

    //region Miscellaneous protected member variables
    protected final Map<Integer, CalculatorKeyButton> _buttonMap = new HashMap<>();
    /**
     * The handler is bound to the looper of the thread that constructs the activity.
     */
    protected final Handler _handler = new Handler();
    private final Runnable _refreshDisplay = this::refreshDisplay;
    /**
     * This starts true so that checks run before the first onResume are not blocked.
     */
    protected boolean _isResumed = true;
    //endregion

    //region Notification callback stuff
    private interface NotificationCallback {
        void onResult(NotificationSet set, Exception ex);
    }

    // Private class to wrap notification page responses from the server before passing it to the
    // UI for display.
    private class NotificationSet {
        /**
         * This holds the page URL strings. They are passed on as a string list extra.
         */
        public final ArrayList<String> pages;
        public Date modifiedDate;

        NotificationSet(Date modifiedDate, ArrayList<String> pages) {
            this.modifiedDate = modifiedDate;
            this.pages = pages;
        }
    }
    //endregion

    //region Activity request responses
    protected static final class RequestCode {
        /**
         * These codes are kept apart from the codes 1 to 4 used for the other screens.
         */
        public static final int WELCOME_SCREEN = 9001;
        public static final int SUBSCRIPTION_SCREEN = 9002;
    }
    //endregion

    private boolean subscriptionScreenOpen = false;

    /**
     * The checker is kept so that onDestroy can release it.
     */
    private LicenseChecker licenseChecker = null;

    //region Screen completion flags
    protected boolean _isWelcomeScreenComplete = false;
    protected boolean _isReceiptValidationComplete = false;
    //endregion

    private boolean legacyAccessWarningShown = false;

    //region Key button listeners
    protected final View.OnTouchListener _touchListener = createTouchListener();
    protected final View.OnClickListener _clickListener = createClickListener();
    protected final View.OnLongClickListener _longClickListener = createLongClickListener();
    //endregion

    private void openHelpPage(String url) {
        Intent p = new Intent(getBaseContext(), HelpActivity.class);
        p.putExtra("URL", url);
        // Only URLs containing "app/video" are opened as videos.
        p.putExtra("IS_VIDEO", url.contains("app/video"));
        startActivity(p);

        closeDrawerMenu();
    }

    public void closeDrawerMenu() {
        _drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Code 1 only refreshes the display. Codes 2 and 3 clear and save the main context before
        // the calculator and menu are updated.
        switch (requestCode) {
            case 1:    // TapeActivity
            case 2:    // SettingsActivity
            case 3:
                CalcCore.resetTapeorPref();
                if (requestCode == 1) {
                    CalcCore.updateDisplay();
                    RatingRequest.showRatingRequestIfEligible(this);
                } else {
                    ((LaureneApplication) this.getApplicationContext()).getMainCCContext().clear();
                    ((LaureneApplication) this.getApplicationContext()).getMainCCContext().save();
                    updateCalculator();
                    updateMenuItemsForLegacyOrSubscriber();
                }
                break;

            case 4:    // HelpActivity
                RatingRequest.showRatingRequestIfEligible(this);
                break;

            case RequestCode.WELCOME_SCREEN:
                markWelcomeComplete();
                break;

            case RequestCode.SUBSCRIPTION_SCREEN:
                // Set the flag that the subscription screen has completed.
                subscriptionScreenOpen = false;
                updateMenuItemsForLegacyOrSubscriber();

                // Clear the notification objects and force a refetch the next time.
                welcomeNotifications = null;
                tipsNotifications = null;
                break;
        }

        // The screen is redrawn after every result, including unknown request codes.
        _screenView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCalculatorState();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.navigation_bar);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.button_bg)));
        }

        // Start the timer for rating requests if needed.
        RatingRequest.startRatingRequestTimerIfNeeded(getBaseContext());

        // Without subscriptions (and outside automated testing) the license is checked first.
        if (Helper.hasSubscriptions(this) || Helper.isBuildAutomationTesting()) {
            onLicenseCheckPassed();
        } else {
            checkLicense();
        }
    }

    @Override
    protected void onDestroy() {
        // Save off the context stack when the app is closing.
        SettingsActivity.saveContext(this.getBaseContext());
        ((LaureneApplication) this.getApplicationContext()).popCCContext();

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        _isResumed = false;
        SettingsActivity.saveContext(this.getBaseContext());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isResumed = true;
        checkSubscriptionStatus();
    }

    public void openDrawerMenu() {
        _drawer.openDrawer(Gravity.LEFT);
    }

    public void pressedAbout(View view) {
        Intent p = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(p);

        closeDrawerMenu();
    }

    protected void pressedBackspace() {
        CalcCore.KeyPress(getResources().getInteger(R.integer.calculator_key_backspace), false);
        _screenView.invalidate();
    }

    public void pressedCalculatedCom(View view) {
        openHelpPage("https://www.vendor.example");
        closeDrawerMenu();
    }

    public void pressedContactUs(View view) {
        openHelpPage("https://www.vendor.example/contactus.asp");
        closeDrawerMenu();
    }

    public void pressedDemoVideos(View view) {
        openHelpPage(getString(R.string.youtube_playlist_link));
        closeDrawerMenu();
    }

    public void pressedHelp(View view) {
        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_HELP);
        Intent p = new Intent(getBaseContext(), HelpActivity.class);
        startActivityForResult(p, 4);

        closeDrawerMenu();
    }

    public void pressedLikeUs(View view) {
        try {
            // If no app handles the market scheme, the same page opens in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    // The onClick for the menu button on the main screen.
    public void pressedMenu(View view) {
        // Open/Close the Navigation Drawer
        if (_drawer.isOpen()) closeDrawerMenu();
        else openDrawerMenu();
    }

    public void pressedMySubscriptions(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_subscriptions_url))));

        closeDrawerMenu();
    }

    public void pressedNotes(View view) {
        closeDrawerMenu();

        // Notes open 500 ms after the drawer starts closing.
        new Handler(Looper.getMainLooper()).postDelayed(this::openNotes, 500);
    }

    public void pressedOtherCIApps(View view) {
        openHelpPage("https://www.vendor.example/apps");
        closeDrawerMenu();
    }

    public void pressedPreferences(View view) {
        openSettings();
        closeDrawerMenu();
    }

    public void pressedSavedFiles(View view) {
        Intent p = new Intent(getBaseContext(), TapeListActivity.class);
        startActivity(p);

        closeDrawerMenu();
    }

    // Tips and welcome notification handlers.
    public void pressedTips(@NonNull View view) {
        if (tipsNotifications != null) {
            showTipsScreen();

            closeDrawerMenu();
            return;
        }

        final Context context = view.getContext();
        // A cached set is shown at once. Otherwise it is fetched and shown in the callback, and
        // the drawer closes without waiting.
        fetchNotifications(Const.NotificationType.Tips, (set, ex) -> onTipsFetchResult(context, set, ex));
        closeDrawerMenu();
    }

    @SuppressLint("MissingPermission")
    public void pressedWelcome(@NonNull View view) {
        if (welcomeNotifications != null) {
            showWelcomeScreen();

            closeDrawerMenu();
            return;
        }

        final Context context = view.getContext();
        // A cached set is shown at once. Otherwise it is fetched and shown in the callback, and
        // the drawer closes without waiting.
        fetchNotifications(Const.NotificationType.Welcome, (set, ex) -> onWelcomeFetchResult(context, set, ex));
        closeDrawerMenu();
    }

    // Performs a one-time reset of the calculator and preferences after an update.
    protected void resetPreferencesIfNeeded() {
        final Settings settingsHelper = Settings.getInstance();

        // The reset runs at most once per version and never on a first install.
        if (!Helper.isFirstInstall(this) && !settingsHelper.hasResetPreferencesForThisVersion(this)) {
            factoryResetAfterUpdate();

            // Reset the Preferences to their defaults.
            settingsHelper.setHapticFeedback(this, getResources().getBoolean(R.bool.pref_haptic_feedback_default));
            settingsHelper.setFastFractionsMode(this, getResources().getBoolean(R.bool.pref_fast_fractions_mode_default));
            settingsHelper.setTrigMode(this, getResources().getBoolean(R.bool.pref_trig_mode_default));
            settingsHelper.setLegacyMode(this, getResources().getBoolean(R.bool.pref_legacy_mode_default));

            // Mark the reset as done for this version.
            settingsHelper.setHasResetPreferencesForThisVersion(this, true);
        }
    }

    protected void showTipsScreen() {
        // A missing set or page list is treated as empty.
        ArrayList<String> pages = (tipsNotifications != null && tipsNotifications.pages != null)
                ? tipsNotifications.pages
                : new ArrayList<>();

        // If there is no content, just show the Demo Videos.
        if (pages.isEmpty()) {
            // getCurrentFocus() may return null. pressedDemoVideos does not use its view argument.
            pressedDemoVideos(getCurrentFocus());
        } else {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putStringArrayListExtra("WELCOME_PAGES", pages);
            intent.putExtra("WELCOME_TITLE", getString(R.string.pro_tips_screen_header));
            // The tips screen reuses the WELCOME_SCREEN request code, so closing it also runs
            // markWelcomeComplete.
            startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
        }
    }

    protected boolean showTipsScreenIfNeeded() {
        final Settings settingsHelper = Settings.getInstance();
        long savedDate = settingsHelper.getTipsNotificationLastModifiedDate(this);

        // Callers must set tipsNotifications first, since it is read here without a null check.
        // The saved date is written before the screen opens, so a set is shown only when its
        // modifiedDate is strictly newer. A saved value of 5000 against a modifiedDate of 5000
        // shows nothing.
        if (tipsNotifications.modifiedDate.getTime() > savedDate && !tipsNotifications.pages.isEmpty()) {
            // Set this before showing the screen.
            settingsHelper.setTipsNotificationLastModifiedDate(this, tipsNotifications.modifiedDate.getTime());

            showTipsScreen();

            return true;
        }

        return false;
    }

    protected void showWelcomeScreen() {
        ArrayList<String> pages = (welcomeNotifications != null && welcomeNotifications.pages != null)
                ? welcomeNotifications.pages
                : new ArrayList<>();

        // If there is no content, just show the app info.
        if (pages.isEmpty()) {
            // getCurrentFocus() may return null. pressedAbout does not use its view argument.
            pressedAbout(getCurrentFocus());
        } else {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putStringArrayListExtra("WELCOME_PAGES", pages);
            intent.putExtra("WELCOME_TITLE", getString(R.string.welcome_screen_header));
            startActivityForResult(intent, RequestCode.WELCOME_SCREEN);
        }
    }

    protected boolean showWelcomeScreenIfNeeded() {
        final Settings settingsHelper = Settings.getInstance();
        long savedDate = settingsHelper.getWelcomeNotificationLastModifiedDate(this);

        // Callers must set welcomeNotifications first, since it is read here without a null check.
        // Only a strictly newer modifiedDate with at least one page shows the screen, and the date
        // is saved first so the same set is not shown again.
        if (welcomeNotifications.modifiedDate.getTime() > savedDate && !welcomeNotifications.pages.isEmpty()) {

            // Set this before showing the screen.
            settingsHelper.setWelcomeNotificationLastModifiedDate(this, welcomeNotifications.modifiedDate.getTime());

            showWelcomeScreen();

            return true;
        }

        return false;
    }

    // Called after a new context is initialized so that the current
    // calculator module can initialize itself.
    protected void updateCalculator() {
        // Do nothing unless overridden by the actual calculator module.
    }

    protected void updateMenuItemsForLegacyOrSubscriber() {
        final boolean isLegacyUser = InAppPurchaseHelper.isLegacyUser(this);
        final boolean hasValidSubscription = InAppPurchaseHelper.hasValidSubscription(this);
        final boolean hasNotesResource = getResources().getBoolean(R.bool.has_notes);

        // My Subscriptions is hidden for legacy users. Notes is shown only with a valid
        // subscription on builds that have notes.
        findViewById(R.id.mysubscription).setVisibility(isLegacyUser ? View.GONE : View.VISIBLE);
        findViewById(R.id.notes).setVisibility(hasValidSubscription && hasNotesResource ? View.VISIBLE : View.GONE);
    }

    //region Private methods
    private void checkLicense() {
        licenseChecker = Helper.checkLicense(this, new LicenseCallback());
    }

    private String getGracePeriodMessage(@NonNull Date expirationDate) {
        return getString(R.string.warning_subscription_in_grace_period_format, DateFormat.getDateInstance().format(expirationDate));
    }

    private View.OnClickListener createClickListener() {
        return this::onKeyButtonClick;
    }

    private View.OnLongClickListener createLongClickListener() {
        return this::onKeyButtonLongClick;
    }

    private View.OnTouchListener createTouchListener() {
        return this::onKeyButtonTouch;
    }

    private void openNotes() {
        launchNotes();
    }

    /**
     * Handle results from the onClick event for TIPS.
     *
     * @param context      Context used for network call.
     * @param notification The fetched Notification object.
     * @param ex           Exception that occurred during the fetch operation.
     */
    private void onTipsFetchResult(@NonNull Context context, final NotificationSet notification, final Exception ex) {
        if (ex != null) {
            Exception error = ex;

            // Replace the error with the offline message when there is no network.
            if (!Util.isNetworkAvailable(context)) {
                String message = getString(R.string.alert_message_network_offline_base);
                error = new Exception(message);
            }

            Helper.showErrorAlert(this, error);
        } else {
            tipsNotifications = notification;
            showTipsScreen();
        }
    }

    private void onTipsNotificationsLoaded(NotificationSet notifications, Exception ex) {
        // A failed tips fetch still marks welcome complete, so the subscription checks go ahead.
        if (ex != null) {
            ex.printStackTrace();

            // Continue on initialize the remainder of the flags.
            markWelcomeComplete();
        } else {
            tipsNotifications = notifications;

            if (!showTipsScreenIfNeeded()) {
                markWelcomeComplete();
            }
        }
    }

    /**
     * Handle results from the onClick event for WELCOME.
     *
     * @param context      Context used for network call.
     * @param notification The fetched Notification object.
     * @param ex           Exception that occurred during the fetch operation.
     */
    private void onWelcomeFetchResult(@NonNull Context context, final NotificationSet notification, final Exception ex) {
        if (ex != null) {
            Exception error = ex;

            // Replace the error with the offline message when there is no network.
            if (!Util.isNetworkAvailable(context)) {
                String message = getString(R.string.alert_message_network_offline_base);
                error = new Exception(message);
            }

            Helper.showErrorAlert(this, error);
        } else {
            welcomeNotifications = notification;
            showWelcomeScreen();
        }
    }

    private void onWelcomeNotificationsLoaded(NotificationSet notifications, Exception ex) {
        // If the fetch failed, just mark the welcome screen complete.
        if (ex != null) {
            ex.printStackTrace();

            // Continue on initialize the remainder of the flags.
            markWelcomeComplete();
        } else {
            welcomeNotifications = notifications;

            // Show the welcome screen if it wasn't just completed and if it is needed.
            if (!_isWelcomeScreenComplete && !showWelcomeScreenIfNeeded()) {

                fetchNotifications(Const.NotificationType.Tips, this::onTipsNotificationsLoaded);

                // Continue on initialize the remainder of the flags.
                markWelcomeComplete();
            }
        }
    }

    private void onReceiptValidationChanged(Boolean isComplete) {
        Timber.d("isReceiptValidationComplete == %s", isComplete);

        _isReceiptValidationComplete = isComplete;

        // If receipt validation is complete or there are no subscriptions, and the notifications have not yet been loaded...
        if ((_isReceiptValidationComplete || !Helper.hasSubscriptions(this)) && (welcomeNotifications == null || tipsNotifications == null)) {
            fetchNotifications(Const.NotificationType.Welcome, this::onWelcomeNotificationsLoaded);
        }

        checkSubscriptionStatus();

        // Menu items are refreshed only once validation is complete.
        if (_isReceiptValidationComplete) {
            updateMenuItemsForLegacyOrSubscriber();
        }
    }

    // Opens the notes screen.
    private void launchNotes() {
        FirebaseHelper.logButtonPressEvent(this, FirebaseHelper.FirebaseEvent.Name.PRESSED_NOTES);

        Intent intent = new Intent(this, NotesActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        this.startActivity(intent);
    }

    private void openSettings() {
        CalcCore.KeyPress(CalcCore.KEY_EQUALS, false);
        CalcCore.KeyPress(CalcCore.KEY_PREFERENCES, false);

        Intent p = new Intent(getBaseContext(), SettingsActivity.class);
        startActivityForResult(p, 2);

        closeDrawerMenu();
    }


    //region Notification code
    private void fetchNotifications(Const.NotificationType type, BaseMainActivity.NotificationCallback callback) {
        // Accept: application/json
        // Content-Type: application/json
        final String typeName = getString(type == Const.NotificationType.Tips ? R.string.notification_type_name_tips : R.string.notification_type_name_welcome);
        final String notificationUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("NotificationBaseUrl", "https://api.vendor.example")
                + String.format("/platforms/android/applications/%s/notifications/%s/device-types/phone",
                "YOUR_APPLICATION_ID", typeName);

        ResponseListener l = new ResponseListener() {
            /**
             * Parses result from the fetch operation for a notification set.
             *
             * @param object JSONObject containing result object (key "result").
             * @param error  VolleyError containing error, if any.
             */
            private void handleResponse(JSONObject object, VolleyError error) {
                // If there is an error, run the callback with it.
                if (error != null) {
                    // A VolleyError is passed through unchanged, with a null set.
                    callback.onResult(null, error);
                    return;
                }

                ArrayList<String> userGroups = Helper.getNotificationGroups(BaseMainActivity.this);
                ArrayList<String> pages = new ArrayList<>();

                try {
                    JSONObject result = object.getJSONObject("result");
                    JSONObject jsonResult = result.getJSONObject(getString(R.string.welcome_screen_notification_set_key));
                    JSONArray jsonPages = jsonResult.getJSONArray(getString(R.string.welcome_screen_notifications_key));
                    // modifiedDate must be an ISO-8601 instant. Any other format throws and is
                    // reported through the catch below as a failed fetch.
                    Date jsonModifiedDate = Date.from(Instant.parse(jsonResult.getString("modifiedDate")));

                    for (int i = 0; i < jsonPages.length(); i++) {
                        JSONObject obj = jsonPages.getJSONObject(i);
                        String url = obj.getString(getString(R.string.welcome_screen_page_url_key));
                        String group = obj.getString(getString(R.string.welcome_screen_notification_group_key));

                        // Only pages of the user's notification groups are displayed.
                        if (userGroups.contains(group)) pages.add(url);
                    }

                    NotificationSet notifications = new NotificationSet(jsonModifiedDate, pages);
                    callback.onResult(notifications, null);
                } catch (Exception e) {
                    // Return with the exception so the callback can proceed.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Parse failures reach the callback with a null set, like network errors. The
                    // startup callbacks then still mark welcome complete.
                    callback.onResult(null, e);
                }
            }

            @Override
            public void onResponse(Object object, VolleyError error) {
                handleResponse((JSONObject) object, error);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, notificationUrl, null, l, l) {
            @Override
            public Map<String, String> getHeaders() {
                // TreeMap keeps the header names in sorted order.
                Map<String, String> headers = new TreeMap<>();

                // Add basic auth header.
                final String apiUsername = getBaseContext().getString(R.string.api_username);
                final String apiPassword = getBaseContext().getString(R.string.api_password);
                final String authHeader = Util.getBasicAuthorizationHeader(apiUsername, apiPassword);

                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Authorization", authHeader);

                return headers;
            }
        };

        RequestQueue.getInstance(this).add(request);
    }
    //endregion

    /**
     * Resets the calculator and its preferences to the defaults and informs the user.
     */
    private void factoryResetAfterUpdate() {
        // The core is initialised for this build's model before being fully reset.
        CalcCore.Init(this.getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();

        SettingsActivity.setDefaultPrefs(this, false);

        // Save the reset state.
        SettingsActivity.saveContext(this);

        Helper.showAlert(this,
                getString(R.string.factory_reset_during_update_dialog_title),
                getString(R.string.factory_reset_during_update_dialog_text, getString(R.string.app_name)));
    }

    private void initCalculatorState() {
        CalcCore.Init(this.getResources().getInteger(R.integer.calculator_model));
        CalcCore.TotalReset();
        ((LaureneApplication) this.getApplicationContext()).pushContext().clear();
        // The context is restored once before the defaults are applied and again after them. The
        // restored state is therefore the last thing written.
        SettingsActivity.restoreContext(getBaseContext());
        SettingsActivity.setDefaultPrefs(getBaseContext(), false);
        SettingsActivity.restoreContext(getBaseContext());
        CalcCore.clearConvert();
        CalcCore.clearRecall();
        CalcCore.clearStore();
    }

    private void onLegacyAccessAccepted(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
        startLegacyAccessSignIn();
    }

    private void showLegacyAccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_add_legacy_access_title))
                .setMessage(getString(R.string.alert_add_legacy_access_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button,
                        (dialog, whichButton) -> onLegacyAccessAccepted(dialog, whichButton))
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false)
                .show();
    }

    private void startLegacyAccessSignIn() {
        Intent intent = new Intent(this, ApplicationLegacyAccessSignInActivity.class);
        this.startActivity(intent);
    }

    private void startSubscription() {
        // This is set before the screen starts, so the onResume that follows skips the
        // subscription checks. onActivityResult clears it.
        subscriptionScreenOpen = true;
        final Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivityForResult(intent, RequestCode.SUBSCRIPTION_SCREEN);
    }

    private void onSubscriptionExpiredConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
        startSubscription();
    }

    private void checkSubscriptionStatus() {
        // All three gates must be true. This method is called from onResume, markWelcomeComplete
        // and onReceiptValidationChanged, so the check runs when the last gate opens.
        if (!_isResumed || !_isWelcomeScreenComplete || !_isReceiptValidationComplete) return;

        // Legacy users without legacy access are asked to add it.
        if (InAppPurchaseHelper.isLegacyUser(this) &&
                !InAppPurchaseHelper.hasApplicationLegacyAccess(this) &&
                getResources().getBoolean(R.bool.has_legacy_users) &&
                !legacyAccessWarningShown) {

            // Display the dialog only once while in this activity.
            legacyAccessWarningShown = true;

            showLegacyAccessDialog();
        }

        // The remaining checks only apply to subscription users.
        if (!Helper.hasSubscriptions(this) || Helper.isBuildAutomationTesting()) return;

        // Don't process subscription status if the subscription screen is open.
        if (subscriptionScreenOpen) return;

        Settings settingsHelper = Settings.getInstance();
        final boolean hasApplicationAccess = InAppPurchaseHelper.hasApplicationAccess(this);
        final boolean isInGracePeriod = Helper.isInGracePeriod(this);

        if (hasApplicationAccess || isInGracePeriod) {
            // If the user is in grace period mode, let them know only if there isn't a network connection.
            if (isInGracePeriod) {
                // Show the message only once per subscription expiration cycle.
                try {
                    Date lastExpirationDate = settingsHelper.getExpirationDateForLastShownGracePeriodWarning(this);
                    Date newExpirationDate = InAppPurchaseHelper.getExpirationDate(this);

                    // A null date from either getter throws here and is caught below. The grace
                    // warning then stays hidden and access is kept.
                    if (lastExpirationDate.before(newExpirationDate)) {
                        // Don't show the warning message if the network is available
                        if (!Util.isNetworkAvailable(this)) {
                            settingsHelper.setExpirationDateForLastShownGracePeriodWarning(this, newExpirationDate);
                            final String message = getGracePeriodMessage(newExpirationDate);

                            final DialogInterface.OnClickListener clickListener = null;

                            // Just throw up an alert but don't use it as a gate - let them keep using the app.
                            Helper.showAlert(this, getString(R.string.general_alert_title_warning), message, true, clickListener);
                        }
                    }
                } catch (Exception e) {
                    // Record the exception but allow continued operation under the grace period.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            // Allow the app to continue.
            return;
        }

        boolean success = false;

        // If the last shown subscription expiration warning is before the new expiration date,
        // show the warning dialog.
        try {
            Date lastExpirationDate = settingsHelper.getExpirationDateForLastShownExpirationWarning(this);
            Date newExpirationDate = InAppPurchaseHelper.getExpirationDate(this);

            // Any error, or a date not later than the last one warned about, leaves success false.
            // That opens the subscription screen directly without a warning.
            if (lastExpirationDate.before(newExpirationDate)) {
                // Only mark this once so we don't continually show the message.
                settingsHelper.setExpirationDateForLastShownExpirationWarning(this, newExpirationDate);

                final String message = getString(R.string.alert_message_network_offline, getString(R.string.warning_subscription_expired));
                Helper.showAlert(this, getString(R.string.general_alert_title_warning), message, false,
                        (dialog, whichButton) -> onSubscriptionExpiredConfirmed(dialog, whichButton));

                success = true;
            }
        } catch (Exception e) {
            // Record the exception and open the subscription screen.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // When the warning was shown, the subscription screen opens from its button instead.
        if (!success) startSubscription();
    }

    private void pressFastFraction(int keyCode) {
        CalcCore.clearConvert();
        pressKey(getResources().getInteger(R.integer.calculator_key_fraction));

        // Fast fraction keys enter their denominator after the fraction key.
        switch (keyCode) {
            // After the fraction key, 66 enters 2, 67 enters 4, 68 enters 8, and 69 enters 16 as
            // the keys 1 then 6.
            case 66:
                pressKey(2);
                break;

            case 67:
                pressKey(4);
                break;

            case 68:
                pressKey(8);
                break;

            case 69:
                pressKey(1);
                pressKey(6);
                break;
        }
    }

    private void pressKey(int calculatorKey) {
        CalcCore.KeyPress(calculatorKey, true);

        // Refresh the screen after the message display.
        if (CalcCore.is1sMessage()) {
            _handler.removeCallbacks(_refreshDisplay);
            // While a one-second message is displayed, the display is refreshed 1000 ms later.
            _handler.postDelayed(_refreshDisplay, 1000); // Runs it after one second (1000 milliseconds)
        }

        if (CalcCore.isPreferences()) {
            openSettings();
        } else if (CalcCore.isTape()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><title>").append(getString(R.string.app_name)).append(" Tape</title>");
            sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
            sb.append("<style>");
            sb.append("table, td, th {border-collapse:separate;border-spacing: 0px} ");
            sb.append("tr:nth-child(even) {background: #CCC}tr:nth-child(odd) {background: #FFF} ");
            sb.append("th{background-color:#000000;color:#ffffff;font-weight:bold} ");
            sb.append("table{width:100%} ");
            sb.append("body { font-family: Arial,Helvetica,sans-serif; } ");
            sb.append("td{vertical-align:bottom;width:50%;height:40px;border-left:1px solid #000000;border-bottom:1px solid #000000}");
            sb.append("td:nth-child(even){border-right:1px solid #000000;}");
            sb.append("</style>");
            sb.append("</head><body><table>");
            sb.append(String.format("<tr><th style='text-align:left'>%s</th><th style='text-align:right'>%s</th></tr>",
                    getString(R.string.saved_tape_step_heading), getString(R.string.saved_tape_value_heading)));

            // The loop stops at the first entry that readTape cannot read, so later entries are
            // not listed.
            for (int i = 0; i < CalcCore.numEntriesTape(); i++) {
                if (CalcCore.readTape(i)) {
                    UnitModel calculatorEntry = new UnitModel(true);
                    String annunc = LanguageStrings.LANGUAGE_STRINGS.getMessage(CalcCore.tapeUAnnunc(i));
                    sb.append("<tr><td>").append(annunc).append("</td><td align=right>").append(calculatorEntry.numberWithUnitString(0)).append("</td></tr>");
                } else {
                    break;
                }
            }

            sb.append("</table></body></html>");

            Intent p = new Intent(this, TapeActivity.class);
            p.putExtra("HTML", sb.toString());
            p.putExtra("TITLE", getString(R.string.saved_tape_filename_base_string));
            startActivityForResult(p, 1);
        } else {
            _screenView.invalidate();

            if (calculatorKey == getResources().getInteger(R.integer.calculator_key_clear) ||
                    calculatorKey == getResources().getInteger(R.integer.calculator_key_legacy_clear)) {
                RatingRequest.showRatingRequestIfEligible(this);
            }
        }
    }

    private boolean isFastFractionKey(int keyCode) {
        // Key codes 66 to 69 inclusive are the four fast fraction keys.
        return keyCode >= 66 && keyCode <= 69;
    }

    //region Button listeners
    private void onKeyButtonClick(@NonNull View b) {
        // Detect fast fractions switch.
        final Settings settingsHelper = Settings.getInstance();

        // Make sure to clear the copying state.
        _screenView.setIsCopying(false);

        int id = b.getId();
        CalculatorKeyButton keyButton = _buttonMap.get(id);
        int keyCode = keyButton.getKeyCode();

        // Log the button press.
        logKeyPress(keyCode);

        // Fast fraction handling applies only in fast fractions mode. Otherwise these keys are
        // sent as ordinary key presses.
        if (settingsHelper.isFastFractionsMode(this) && isFastFractionKey(keyCode))
            pressFastFraction(keyCode);
        else
            pressKey(keyCode);
    }

    private boolean onKeyButtonLongClick(@NonNull View b) {
        int id = b.getId();
        CalculatorKeyButton keyButton = _buttonMap.get(id);
        int keyCode = keyButton.getKeyCode();

        // Only key codes from 0 up to calculator_max_key_id inclusive open a help file. For other
        // keys the long click is not consumed.
        if (keyCode >= 0 && keyCode <= getResources().getInteger(R.integer.calculator_max_key_id)) {
            String helpFileName = CalculatorHelper.getHelpFileName(this, keyCode);

            Intent i = new Intent(this, HelpActivity.class);
            i.putExtra("FILE_NAME", helpFileName);
            startActivityForResult(i, 4);

            return true;
        }

        return false;
    }

    private boolean onKeyButtonTouch(@NonNull View b, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Helper.vibrateIfNeeded(getBaseContext());
        }

        // Returning false leaves the event to the click and long-click listeners. This listener
        // only adds feedback on touch down.
        return false;
    }
    //endregion

    private void refreshDisplay() {
        CalcCore.updateDisplay();
        _screenView.invalidate();
    }

    private void logKeyPress(int keyCode) {
        Const.CalculatorKey key = CalculatorHelper.calculatorKeyForKeyCode(this, keyCode);

        if (key != null) {
            Timber.d("Pressed %d (%s)", keyCode, key.toString());

            // Log the key press.
            FirebaseHelper.logButtonPressEvent(this, key);
        }
    }

    private void markWelcomeComplete() {
        // The welcome flag is set before the subscription check, which requires it.
        _isWelcomeScreenComplete = true;
        checkSubscriptionStatus();
    }

    private void onLicenseCheckPassed() {
        Timber.d("onLicenseCheckPassed()");

        // Don't fetch anything or show the welcome screen if doing automated build testing.
        if (Helper.isBuildAutomationTesting()) return;

        // Without subscriptions, mark this as a legacy install.
        if (!Helper.hasSubscriptions(this)) {
            try {
                com.zenvavo.inapppurchasemanager.data.Settings.getInstance().setIsLegacyInstall(this, true);
            } catch (Exception e) {
                // Record the exception if it occurs and continue.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        // Watch the receipt validation result so that these steps aren't completed before the web
        // service results have been loaded.
        ((LaureneApplication) getApplicationContext()).getIsReceiptValidationComplete().observe(this, this::onReceiptValidationChanged);
    }
    //endregion

    //region LicenseCheckerCallback
    private class LicenseCallback implements LicenseCheckerCallback {
        private static void onLicensePassed(BaseMainActivity activity) {
            activity.onLicenseCheckPassed();
        }

        private void showLicenseFailureDialog() {
            Helper.createLicenseFailureDialog(BaseMainActivity.this).show();
        }

        @Override
        public void allow(int reason) {
            // The callback is forwarded to the UI thread because the steps that follow observe
            // lifecycle state and update the UI.
            runOnUiThread(() -> onLicensePassed(BaseMainActivity.this));
        }

        @Override
        public void dontAllow(int reason) {
            // No dialog is shown once the activity is finishing.
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Access denied: show the license failure dialog.
            runOnUiThread(this::showLicenseFailureDialog);
        }

        @Override
        public void applicationError(int reason) {
            // An application error is handled the same way as a denied license.
            dontAllow(reason);
        }
    }
    //endregion
}
