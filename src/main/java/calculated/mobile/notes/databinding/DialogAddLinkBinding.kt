/*
 * Inflates the add-link dialog and binds its title and URL fields and its Cancel and Add buttons,
 * each found once when the binding is built.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_add_link.xml.
 */
class DialogAddLinkBinding private constructor(val root: View) {
    /**
     * Each lookup runs in the constructor, and Kotlin checks the result against the non-null type,
     * so a layout lacking the id fails at once.
     */
    val linkTitleEdit: EditText = root.findViewById(R.id.linkTitleEdit)
    val linkUrlEdit: EditText = root.findViewById(R.id.linkUrlEdit)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val addButton: Button = root.findViewById(R.id.addButton)

    companion object {
        // Unlike most bindings here, parent and attachToParent have no defaults, so every caller
        // must give both.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogAddLinkBinding {
            val view = inflater.inflate(R.layout.dialog_add_link, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogAddLinkBinding(view)
        }
    }
}
