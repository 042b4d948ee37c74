// Stand-in for the maker's billing library (com.zenvavo.inapppurchasemanager), which can't be had
// here: the account a legacy access was signed in with.
package com.zenvavo.inapppurchasemanager.data;

public interface ApplicationLegacyAccess {

    String getEmail();
}
