/*
 * Logs a named Firebase Analytics event with no parameters, through the shared FirebaseAnalytics
 * instance.
 */
package calculated.mobile.notes.shared.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseEventBuilder {
    fun onEvent(context: Context, name: String) {
        FirebaseAnalytics.getInstance(context).logEvent(name, Bundle())
    }
}
