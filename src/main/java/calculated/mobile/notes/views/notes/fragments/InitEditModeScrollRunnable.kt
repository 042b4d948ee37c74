/*
 * Restores the editor's vertical scroll from the fragment's scrollY, read when run() is called
 * rather than when the Runnable is built.
 */
package calculated.mobile.notes.views.notes.fragments

import calculated.mobile.notes.databinding.FragmentAddNoteBinding

class InitEditModeScrollRunnable(private val binding: FragmentAddNoteBinding, private val fragment: AddNoteFragment) : Runnable {
    override fun run() {
        binding.editor.scrollY = fragment.scrollY
    }
}
