/*
 * Inflates the delete-note confirmation dialog and binds its description text and its Cancel and
 * Delete buttons. The binding is built once per inflation and holds no state beyond these views.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_delete_note.xml.
 */
class DialogDeleteNoteBinding private constructor(val root: View) {
    val descDialog: TextView = root.findViewById(R.id.descDialog)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val deleteButton: Button = root.findViewById(R.id.deleteButton)

    companion object {
        // The parent is used for layout parameters only. The view is added to it just when
        // attachToParent is true, and never when the parent is null.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DialogDeleteNoteBinding {
            val view = inflater.inflate(R.layout.dialog_delete_note, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogDeleteNoteBinding(view)
        }
    }
}
