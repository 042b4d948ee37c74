/*
 * A Runnable that asks the editor for its cursor position and routes the answer into the fragment
 * through a new CursorPositionCallback.
 */
package calculated.mobile.notes.views.notes.fragments

import calculated.mobile.notes.shared.utils.RichEditor

class CursorPositionRunnable(private val editor: RichEditor, private val fragment: AddNoteFragment) : Runnable {
    override fun run() {
        editor.getCursorPosition(CursorPositionCallback(fragment))
    }
}
