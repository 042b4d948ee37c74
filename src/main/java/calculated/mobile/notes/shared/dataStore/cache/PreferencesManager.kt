/*
 * Keeps a few app flags in one private SharedPreferences file, opened anew on every call. Writes
 * use apply, so they reach disk asynchronously, while later reads in the same process already see
 * the new values.
 */
package calculated.mobile.notes.shared.dataStore.cache

import android.content.Context
import android.content.SharedPreferences

object PreferencesManager {
    private const val PREFERENCES_NAME = "notes_preferences"
    private const val KEY_SHOWN_IMPORTANT = "shown_important"
    private const val KEY_FIRST_LAUNCH = "first_launch"
    private const val KEY_VERSION = "version"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun setShownImportant(context: Context, shown: Boolean) {
        preferences(context).edit().putBoolean(KEY_SHOWN_IMPORTANT, shown).apply()
    }

    /**
     * False until setShownImportant(true) is stored.
     */
    fun isShownImportant(context: Context): Boolean = preferences(context).getBoolean(KEY_SHOWN_IMPORTANT, false)

    /**
     * Stores false, so firstLaunch answers false from then on.
     */
    fun setFirstLaunched(context: Context) {
        preferences(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }

    /**
     * True until setFirstLaunched is called.
     */
    fun firstLaunch(context: Context): Boolean = preferences(context).getBoolean(KEY_FIRST_LAUNCH, true)

    /**
     * -1 means no version has been stored yet.
     */
    fun getVersion(context: Context): Int = preferences(context).getInt(KEY_VERSION, -1)

    fun updateVersion(context: Context, version: Int) {
        preferences(context).edit().putInt(KEY_VERSION, version).apply()
    }
}
