/*
 * Makes the allWindow view visible when run.
 */
package calculated.mobile.notes.views.notes.fragments

import android.view.View
import calculated.mobile.notes.databinding.FragmentAddNoteBinding

class SetListenersShowAllWindowRunnable(private val binding: FragmentAddNoteBinding) : Runnable {
    override fun run() {
            binding.allWindow.visibility = View.VISIBLE
    }
}
