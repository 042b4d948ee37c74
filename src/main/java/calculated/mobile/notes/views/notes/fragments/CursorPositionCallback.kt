/*
 * Receives the cursor coordinates that RichEditor reports, logs them at error level and stores
 * them on AddNoteFragment.
 */
package calculated.mobile.notes.views.notes.fragments

import android.util.Log
import calculated.mobile.notes.shared.utils.RichEditor

internal class CursorPositionCallback(private val fragment: AddNoteFragment) : RichEditor.Callback {
    override fun onResult(x: Double, y: Double) {
        Log.e(fragment.TAG, "cursor position x is $x and y is $y")
        // These fields are written whenever a result arrives, so they hold the last position
        // reported.
        fragment.cursorX = x
        fragment.cursorY = y
    }
}
