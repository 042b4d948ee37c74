/*
 * Focuses the note title field and then shows the keyboard for it.
 */
package calculated.mobile.notes.views.notes.fragments

import calculated.mobile.notes.databinding.FragmentAddNoteBinding
import calculated.mobile.notes.shared.utils.showKeyboard

class InitEditModeFocusRunnable(private val binding: FragmentAddNoteBinding) : Runnable {
    override fun run() {
        // Focus comes first so the keyboard opens for the title field.
        binding.noteTitleEdit.requestFocus()
        showKeyboard(binding.noteTitleEdit)
    }
}
