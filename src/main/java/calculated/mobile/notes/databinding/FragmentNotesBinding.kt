/*
 * Inflates the notes screen and binds every view it uses: the toolbar with back, menu, title and
 * subtitle, the add button, the search field with its clear icon, the folder count, the order
 * spinner, the grid and list toggles, the file list, the empty-state and empty-search views, and
 * the move bar with its Cancel and Move buttons. All lookups run once in the private constructor,
 * and each result is checked against its non-null type, so a layout missing any of these ids fails
 * when the binding is created.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/fragment_notes.xml.
 */
class FragmentNotesBinding private constructor(val root: View) {
    val icBack: ImageView = root.findViewById(R.id.icBack)
    val icMenu: ImageView = root.findViewById(R.id.icMenu)
    val txtTitle: TextView = root.findViewById(R.id.txtTitle)
    val txtSubtitle: TextView = root.findViewById(R.id.txtSubtitle)
    val invisibleToolbarView: View = root.findViewById(R.id.invisibleToolbarView)
    val btnAdd: Button = root.findViewById(R.id.btnAdd)
    val edtSearch: EditText = root.findViewById(R.id.edtSearch)
    val clearSearch: ImageView = root.findViewById(R.id.clearSearch)
    val foldersCount: TextView = root.findViewById(R.id.foldersCount)
    /**
     * Its positions follow the FilterType entries, read back with FilterType.fromIndex.
     */
    val notesSpinner: Spinner = root.findViewById(R.id.notesSpinner)
    val btnGridView: ImageView = root.findViewById(R.id.btnGridView)
    val btnListView: ImageView = root.findViewById(R.id.btnListView)
    val contentDivider: View = root.findViewById(R.id.contentDivider)
    val filesRecycler: RecyclerView = root.findViewById(R.id.filesRecycler)
    val emptyLayout: View = root.findViewById(R.id.emptyLayout)
    val getStarted: View = root.findViewById(R.id.getStarted)
    val addNoteBtn: Button = root.findViewById(R.id.addNoteBtn)
    val emptyFolder: TextView = root.findViewById(R.id.emptyFolder)
    val emptySearchLayout: View = root.findViewById(R.id.emptySearchLayout)
    /**
     * The bar with Cancel and Move, holding the two buttons found just below.
     */
    val moveLayout: View = root.findViewById(R.id.moveLayout)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val moveButton: Button = root.findViewById(R.id.moveButton)

    companion object {
        // The parent is used for layout parameters; addView runs only when attachToParent is true
        // and a parent exists.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): FragmentNotesBinding {
            val view = inflater.inflate(R.layout.fragment_notes, parent, false)
            if (attachToParent) parent?.addView(view)
            return FragmentNotesBinding(view)
        }
    }
}
