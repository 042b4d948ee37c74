/*
 * Inflates the folder-name dialog and binds its description, its name field and its Cancel and
 * Save buttons. All lookups happen once, in the private constructor reached through inflate.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_folder_name.xml.
 */
class DialogFolderNameBinding private constructor(val root: View) {
    val descDialog: TextView = root.findViewById(R.id.descDialog)
    /**
     * The name field; callers read its text when Save is tapped.
     */
    val edtName: EditText = root.findViewById(R.id.edtName)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val saveButton: Button = root.findViewById(R.id.saveButton)

    companion object {
        // Passing the parent gives correct layout parameters; attaching is a separate addView,
        // done only when asked and only when a parent exists.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DialogFolderNameBinding {
            val view = inflater.inflate(R.layout.dialog_folder_name, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogFolderNameBinding(view)
        }
    }
}
