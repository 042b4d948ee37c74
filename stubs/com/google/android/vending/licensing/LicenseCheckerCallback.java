// Stand-in for the Google Play licensing library (LVL), which can't be had here: the callback a
// licence check answers. The reason codes are the checker's own.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int reason);
}
