// Stand-in for the crash-reporting service (Firebase Crashlytics), which can't be had here:
// each recorded exception is only written to the log through Timber.
package com.google.firebase.crashlytics;

import timber.log.Timber;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Nothing is queued, whereas Crashlytics stores a non-fatal report for upload.
        Timber.e(throwable, "Recorded exception");
    }
}
