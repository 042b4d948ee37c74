// Stand-in for the maker's billing library (com.zenvavo.inapppurchasemanager), which can't be had
// here. It buys and restores nothing: the purchase state is unpaid (no subscription, no legacy
// purchase or access, no expiration date) unless a test sets another state in data.Settings.
package com.zenvavo.inapppurchasemanager;

import android.content.Context;

import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.Date;

public final class InAppPurchaseHelper {

    private InAppPurchaseHelper() {
    }

    /**
     * The date the subscription ends or ended, or null without a subscription.
     */
    public static Date getExpirationDate(Context context) {
        return Settings.getInstance().getExpirationDate(context);
    }

    public static boolean hasValidSubscription(Context context) {
        Date expirationDate = getExpirationDate(context);
        return expirationDate != null && expirationDate.after(new Date());
    }

    public static boolean hasApplicationLegacyAccess(Context context) {
        return Settings.getInstance().getApplicationLegacyAccess(context) != null;
    }

    public static boolean hasApplicationAccess(Context context) {
        return hasValidSubscription(context) || hasApplicationLegacyAccess(context);
    }

    public static boolean hasLegacyInAppPurchase(Context context) {
        return false;
    }

    public static boolean isLegacyInstall(Context context) {
        return Settings.getInstance().isLegacyInstall(context);
    }

    public static boolean isLegacyUser(Context context) {
        return hasLegacyInAppPurchase(context) || isLegacyInstall(context);
    }
}
