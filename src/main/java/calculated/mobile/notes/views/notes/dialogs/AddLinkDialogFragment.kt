/*
 * Dialog for inserting a link into the note editor. It opens prefilled from the "title" and "url"
 * arguments that newInstance stores. Every way of closing it goes through handBack, which passes
 * the text and the address to the parent AddNoteFragment's insertLink. Cancel, back and a tap
 * outside pass two empty strings. If the dialog's parent is not an AddNoteFragment, nothing is
 * handed back.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import calculated.mobile.notes.databinding.DialogAddLinkBinding
import calculated.mobile.notes.views.notes.fragments.AddNoteFragment

/**
 * Edits a link's text and address and hands them to the note editor that opened it, which inserts
 * the link. Cancel hands back an empty address, so nothing is inserted.
 */
class AddLinkDialogFragment : DialogFragment() {
    private var binding: DialogAddLinkBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogAddLinkBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transparent background and full-screen size mean only the layout's own drawing
        // shows, across the whole screen.
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        binding?.run {
            linkTitleEdit.setText(arguments?.getString("title"))
            linkUrlEdit.setText(arguments?.getString("url"))
            cancelButton.setOnClickListener {
                handBack("", "")
                // dismiss does not call onCancel, so handBack runs only once for this button.
                dismiss()
            }
            addButton.setOnClickListener {
                // Only the address is trimmed; the text goes as typed, so " docs " keeps its
                // spaces.
                handBack(linkTitleEdit.text.toString(), linkUrlEdit.text.toString().trim())
                dismiss()
            }
        }
    }

    /**
     * Back and a tap outside close the dialog like Cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        handBack("", "")
    }

    private fun handBack(title: String, url: String) {
        (parentFragment as? AddNoteFragment)?.insertLink(title, url)
    }

    companion object {
        fun newInstance(title: String, url: String) = AddLinkDialogFragment().apply {
            arguments = bundleOf("title" to title, "url" to url)
        }
    }
}
