/*
 * Inflates the note-moved dialog and binds its title, its description and its Done button, all
 * found once when the binding is built.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_note_moved.xml.
 */
class DialogNoteMovedBinding private constructor(val root: View) {
    val dialogTitle: TextView = root.findViewById(R.id.dialogTitle)
    val dialogDesc: TextView = root.findViewById(R.id.dialogDesc)
    val doneButton: Button = root.findViewById(R.id.doneButton)

    companion object {
        // Parent and attachToParent have no defaults here, so callers pass both; a null parent
        // simply leaves the view unattached.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogNoteMovedBinding {
            val view = inflater.inflate(R.layout.dialog_note_moved, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogNoteMovedBinding(view)
        }
    }
}
