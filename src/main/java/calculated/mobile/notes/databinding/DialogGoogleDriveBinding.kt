/*
 * Inflates the dialog_google_drive layout and binds its description text and its single Continue
 * button.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/dialog_google_drive.xml.
 */
class DialogGoogleDriveBinding private constructor(val root: View) {
    /**
     * Lookups run once at construction; a missing id fails there with a null check rather than
     * later.
     */
    val descDialog: TextView = root.findViewById(R.id.descDialog)
    val continueButton: Button = root.findViewById(R.id.continueButton)

    companion object {
        // The parent serves for layout parameters; the view joins it only when attachToParent is
        // true.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DialogGoogleDriveBinding {
            val view = inflater.inflate(R.layout.dialog_google_drive, parent, false)
            if (attachToParent) parent?.addView(view)
            return DialogGoogleDriveBinding(view)
        }
    }
}
