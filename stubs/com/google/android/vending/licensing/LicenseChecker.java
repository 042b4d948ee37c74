// Stand-in for the Google Play licensing library (LVL) and its licence server, which can't be had
// here. No licence can be confirmed, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * The reason given with every refusal.
     */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Answers synchronously here; LVL calls back later from another thread.
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
