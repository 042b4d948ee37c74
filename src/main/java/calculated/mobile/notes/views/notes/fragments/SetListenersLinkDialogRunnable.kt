/*
 * Prepares AddNoteFragment for the link dialog: it hides the tools bar, detaches and clears the
 * keyboard-state layout listener, and shows AddLinkDialogFragment with the given title and url.
 */
package calculated.mobile.notes.views.notes.fragments

import android.view.View
import calculated.mobile.notes.databinding.FragmentAddNoteBinding
import calculated.mobile.notes.views.notes.dialogs.AddLinkDialogFragment

class SetListenersLinkDialogRunnable(private val binding: FragmentAddNoteBinding, private val fragment: AddNoteFragment, private val title: String, private val url: String) : Runnable {
    override fun run() {
        binding.toolsLayout.visibility = View.GONE
        // The listener is removed before the field is nulled, because removal needs the reference.
        fragment.binding?.root?.viewTreeObserver?.removeOnGlobalLayoutListener(fragment.keyboardStateListener)
        fragment.keyboardStateListener = null
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        AddLinkDialogFragment.newInstance(title, url).show(fragment.childFragmentManager, null)
    }
}
