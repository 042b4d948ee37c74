/*
 * Reads a Serializable from a Bundle. It uses the typed API on Android 13 and later, and the
 * deprecated untyped call before that.
 */
package calculated.mobile.notes.shared.utils

import android.os.Build
import android.os.Bundle
import java.io.Serializable

@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun <T : Serializable> Bundle.getSerializableArg(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, clazz)
    } else {
        // A value of another type yields null through the safe cast.
        getSerializable(key) as? T
    }
