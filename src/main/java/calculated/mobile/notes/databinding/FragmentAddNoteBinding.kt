/*
 * Inflates the note-editing screen and binds its toolbar buttons (back, move, discard, delete,
 * link), the title field, the RichEditor body and the surrounding layouts. Every view is found
 * once in the private constructor, so later code touches fields and never searches the tree.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import calculated.mobile.notes.R
import calculated.mobile.notes.shared.utils.RichEditor

/**
 * View binding of res/layout/fragment_add_note.xml.
 */
class FragmentAddNoteBinding private constructor(val root: View) {
    val backButton: Button = root.findViewById(R.id.backButton)
    val moveButton: Button = root.findViewById(R.id.moveButton)
    val discardButton: Button = root.findViewById(R.id.discardButton)
    val deleteButton: Button = root.findViewById(R.id.deleteButton)
    val noteTitleEdit: EditText = root.findViewById(R.id.noteTitleEdit)
    /**
     * The layout must declare this id as the RichEditor class. A plain WebView would fail the cast
     * when the binding is built.
     */
    val editor: RichEditor = root.findViewById(R.id.editor)
    val allWindow: View = root.findViewById(R.id.allWindow)
    /**
     * Holds the editing tools, such as the link button below.
     */
    val toolsLayout: LinearLayout = root.findViewById(R.id.toolsLayout)
    val linkButton: Button = root.findViewById(R.id.linkButton)

    companion object {
        // No default arguments here, so both parent and attachToParent must be given. The view is
        // attached by hand only when asked.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAddNoteBinding {
            val view = inflater.inflate(R.layout.fragment_add_note, parent, false)
            if (attachToParent) parent?.addView(view)
            return FragmentAddNoteBinding(view)
        }
    }
}
