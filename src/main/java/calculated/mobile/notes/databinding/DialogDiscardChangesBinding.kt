/*
 * Inflates the discard-changes dialog and binds its title, its description and its Cancel and
 * Discard buttons. Callers can change the texts through these fields before the dialog is shown.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_discard_changes.xml.
 */
class DialogDiscardChangesBinding private constructor(val root: View) {
    /**
     * Uses the id titleDeleteItem as it stands. The lookup is checked against the non-null type,
     * so the layout must contain that id.
     */
    val titleDeleteItem: TextView = root.findViewById(R.id.titleDeleteItem)
    val descDialog: TextView = root.findViewById(R.id.descDialog)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val discardButton: Button = root.findViewById(R.id.discardButton)

    companion object {
        // Inflates without attaching, then adds the view to the parent only on request.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DialogDiscardChangesBinding {
            val view = inflater.inflate(R.layout.dialog_discard_changes, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogDiscardChangesBinding(view)
        }
    }
}
