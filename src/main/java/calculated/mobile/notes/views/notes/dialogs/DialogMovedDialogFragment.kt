/*
 * Shows a full-screen notice that a note or folder was moved, with the destination name set in a
 * heavy font inside the description. newInstance puts the name and FileType into the arguments
 * bundle, and the lazy properties read them back with fallbacks, so missing values give the Note
 * text and "Root". The binding exists only between onCreateView and onDestroyView, and every
 * access uses ?., so calls made after the view is gone do nothing.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogNoteMovedBinding
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.shared.utils.FontSpan
import calculated.mobile.notes.shared.utils.getSerializableArg

class DialogMovedDialogFragment : DialogFragment() {
    private var binding: DialogNoteMovedBinding? = null

    private val folderName: String by lazy {
        arguments?.getString("folder_name") ?: "Root"
    }

    /**
     * newInstance accepts a null FileType, which is stored as a null entry and so resolves to
     * FileType.Note here.
     */
    private val fileType: FileType by lazy {
        arguments?.getSerializableArg("file_type", FileType::class.java) ?: FileType.Note
    }

    // Inflate the layout for the dialog
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.binding = DialogNoteMovedBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment keeps no reference to the destroyed view hierarchy.
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialogWindow()
        setupListeners()

        // The when is used as a value without an else, so Note and Folder cover every FileType;
        // each branch sets the matching title and returns the formatted description.
        val descString = when (fileType) {
            FileType.Note -> {
                binding?.dialogTitle?.setText(R.string.title_note_moved)
                getString(R.string.desc_move_file, folderName)
            }
            FileType.Folder -> {
                binding?.dialogTitle?.setText(R.string.title_folder_moved)
                getString(R.string.desc_move_folder, folderName)
            }
        }

        binding?.dialogDesc?.text = descString

        // Render the folder name in the description with the heavy font
        val spannableBuilder = SpannableStringBuilder(descString)
        // lastIndexOf takes the last match, so the inserted name is found even if the same text
        // also appears earlier in the template; for example, in "Moved to Work" with name "Work"
        // the span runs from 9 to 13.
        val startIndex = descString.lastIndexOf(folderName)
        val endIndex = startIndex + folderName.length

        val customTypeface = ResourcesCompat.getFont(requireContext(), R.font.avenir_heavy)
        spannableBuilder.setSpan(
            FontSpan(customTypeface),
            startIndex,
            endIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        binding?.dialogDesc?.text = spannableBuilder
    }

    private fun configureDialogWindow() {
        dialog?.window?.apply {
            // A transparent background and a full-size layout mean only the inflated layout's own
            // drawing shows, and it spans the whole window.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun setupListeners() {
        binding?.apply {
            doneButton.setOnClickListener(::onDoneClicked)
        }
    }

    private fun onDoneClicked(view: View) {
        dismiss()
    }

    companion object {
        fun newInstance(name: String, fileType: FileType?): DialogMovedDialogFragment {
            val fragment = DialogMovedDialogFragment()
            fragment.arguments = bundleOf("folder_name" to name, "file_type" to fileType)
            return fragment
        }
    }
}
