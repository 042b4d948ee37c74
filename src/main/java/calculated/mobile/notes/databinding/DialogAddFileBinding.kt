/*
 * Inflates the add-file dialog layout and looks up its two buttons once, so callers reach them as
 * fields instead of calling findViewById each time.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_add_file.xml.
 */
class DialogAddFileBinding private constructor(val root: View) {
    val addNoteButton: Button = root.findViewById(R.id.addNoteButton)
    val addFolderButton: Button = root.findViewById(R.id.addFolderButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DialogAddFileBinding {
            // The parent is passed only so the root gets layout parameters that fit it. Attaching
            // is done by hand on the next line, and a null parent with attachToParent true
            // attaches nothing.
            val view = inflater.inflate(R.layout.dialog_add_file, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogAddFileBinding(view)
        }
    }
}
