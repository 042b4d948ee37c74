/*
 * Reads the root window insets on each global layout and reports whether the IME inset is visible.
 * Missing insets, as before the view is attached, count as hidden.
 */
package calculated.mobile.notes.shared.utils

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Reports on every layout of root whether the keyboard is shown.
 */
class KeyboardStateListener(
    private val root: View,
    private val onChanged: (Boolean) -> Unit,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        onChanged(ViewCompat.getRootWindowInsets(root)?.isVisible(WindowInsetsCompat.Type.ime()) == true)
    }
}
