/*
 * Makes the allWindow view visible when run; its body is the same as
 * SetListenersShowAllWindowRunnable's.
 */
package calculated.mobile.notes.views.notes.fragments

import android.view.View
import calculated.mobile.notes.databinding.FragmentAddNoteBinding

class SetListenersShowAllWindowLaterRunnable(private val binding: FragmentAddNoteBinding) : Runnable {
    override fun run() {
        binding.allWindow.visibility = View.VISIBLE
    }
}
