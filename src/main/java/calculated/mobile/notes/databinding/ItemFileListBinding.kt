/*
 * Inflates one list row of the file list and binds the same three views as the grid cell, so
 * FilesAdapter can drive both layouts with one holder class.
 */
package calculated.mobile.notes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import calculated.mobile.notes.R

/**
 * View binding of res/layout/item_file_list.xml.
 */
class ItemFileListBinding private constructor(val root: View) {
    val icon: ImageView = root.findViewById(R.id.icon)
    val txtName: TextView = root.findViewById(R.id.txtName)
    /**
     * The rename field, toggled against txtName by the adapter.
     */
    val edtName: EditText = root.findViewById(R.id.edtName)

    companion object {
        // The parent is for layout parameters; the view is only added to it on request.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemFileListBinding {
            val view = inflater.inflate(R.layout.item_file_list, parent, false)
            if (attachToParent) parent?.addView(view)
            return ItemFileListBinding(view)
        }
    }
}
