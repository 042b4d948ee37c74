/*
 * Sets the editor's scroll offset to 1000000 passed through toPx.
 */
package calculated.mobile.notes.views.notes.fragments

import calculated.mobile.notes.databinding.FragmentAddNoteBinding
import calculated.mobile.notes.shared.utils.toPx

class SetListenersScrollRunnable(private val binding: FragmentAddNoteBinding) : Runnable {
    override fun run() {
            binding.editor.scrollY = 1000000.toPx()
    }
}
