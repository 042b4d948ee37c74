// Stand-in for the maker's billing library (com.zenvavo.inapppurchasemanager), which can't be had
// here: the purchase state it keeps. Nothing is bought or signed in, so there is no legacy access
// and no expiration date; only a test's own call to setExpirationDate sets one.
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Settings {

    private static Settings instance;

    private Date expirationDate;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("inapppurchasemanager", Context.MODE_PRIVATE);
    }

    /**
     * The account the legacy access was signed in with, or null without legacy access.
     */
    public ApplicationLegacyAccess getApplicationLegacyAccess(Context context) {
        return null;
    }

    public Date getExpirationDate(Context context) {
        return expirationDate;
    }

    /**
     * Kept in memory only, so that no stored setting can make the state paid.
     */
    public void setExpirationDate(Context context, Date value) {
        expirationDate = value;
    }

    public boolean isLegacyInstall(Context context) {
        return getPreferences(context).getBoolean("IsLegacyInstall", false);
    }

    public void setIsLegacyInstall(Context context, boolean value) {
        getPreferences(context).edit().putBoolean("IsLegacyInstall", value).apply();
    }
}
