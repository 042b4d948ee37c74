/*
 * Small view helpers for showing and hiding the soft keyboard, swapping fragments, debouncing
 * clicks and turning dp into pixels.
 */
package calculated.mobile.notes.shared.utils

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the view's window token, so any view in the window will do. Flags 0 hide the keyboard
    // however it was shown.
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

fun showKeyboard(view: View) {
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT is only a request, and it works when the view already holds focus, as
    // FilesAdapter.bind arranges by calling requestFocus first.
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Replaces the content of containerId, in the manager holding this fragment, with fragment.
 */
fun Fragment.openFragment(
    fragment: Fragment,
    containerId: Int,
    tag: String?,
    addToBackStack: Boolean,
) {
    // replace removes whatever fragments sit in containerId before adding this one.
    val transaction = parentFragmentManager.beginTransaction().replace(containerId, fragment, tag)
    if (addToBackStack) transaction.addToBackStack(tag)
    // commit runs asynchronously and throws if the manager's state has already been saved.
    transaction.commit()
}

/**
 * Ignores a click that follows the last handled one within 600 ms.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Each listener keeps its own timestamp, so every view debounces on its own. 0 means no click
    // has been handled yet.
    var lastClickTime = 0L
    setOnClickListener {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the 600 ms
        // window.
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < 600) return@setOnClickListener
        lastClickTime = now
        onSafeClick(it)
    }
}

/**
 * The result is truncated: 3 dp at density 2.625 gives 7.875, stored as 7 px. It uses the system
 * density, not the density of any one context.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
