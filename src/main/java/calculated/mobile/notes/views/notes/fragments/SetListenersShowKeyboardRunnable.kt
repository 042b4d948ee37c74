/*
 * Marks the fragment's tools as visible and then shows the keyboard for the rich editor.
 */
package calculated.mobile.notes.views.notes.fragments

import calculated.mobile.notes.databinding.FragmentAddNoteBinding
import calculated.mobile.notes.shared.utils.showKeyboard

class SetListenersShowKeyboardRunnable(private val fragment: AddNoteFragment, private val binding: FragmentAddNoteBinding) : Runnable {
    override fun run() {
        // The flag is set before the keyboard opens, so it is already true when the keyboard
        // appears.
        fragment.toolsVisible = true
        showKeyboard(binding.editor)
    }
}
