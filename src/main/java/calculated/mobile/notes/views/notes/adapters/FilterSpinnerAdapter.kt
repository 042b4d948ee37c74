/*
 * Adapts the filter choices for a spinner. The closed spinner and every drop-down row show a
 * FilterType's title, and the row at the position last passed to setSelectedItem is drawn bold.
 * The adapter never tracks the spinner's own selection, so the highlight moves only when its owner
 * calls setSelectedItem.
 */
package calculated.mobile.notes.views.notes.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import calculated.mobile.notes.model.FilterType

/**
 * The filter spinner: each FilterType by its title, the chosen one bold in the drop-down.
 */
class FilterSpinnerAdapter(context: Context, values: List<FilterType>) :
    ArrayAdapter<FilterType>(context, android.R.layout.simple_spinner_item, values) {
    /**
     * Starts at 0, so the first row is bold until setSelectedItem is called.
     */
    private var selectedItem = 0

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun setSelectedItem(position: Int) {
        selectedItem = position
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            text = getItem(position)?.title
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            text = getItem(position)?.title
            typeface = if (position == selectedItem) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
}
