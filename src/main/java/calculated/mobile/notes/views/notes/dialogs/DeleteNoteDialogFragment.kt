/*
 * Shows a full-screen confirmation dialog for deleting a single note, with the note's name set in
 * a heavy font inside the message. The fragment reads its note id, display name and move flag from
 * the arguments built by newInstance. It asks the activity-scoped NotesViewModel for the matching
 * FileModel and caches it when deletableFileModelLiveData delivers it. Tapping delete passes the
 * cached model to removeNote, closes the dialog and signals noteOptionsCompletedLiveData to
 * whatever else observes the shared view model. The name shown comes from the arguments, not from
 * the loaded model.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogDeleteNoteBinding
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.shared.utils.FontSpan
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

class DeleteNoteDialogFragment : DialogFragment() {
    /**
     * Exists only between onCreateView and onDestroyView, so every access uses safe calls.
     */
    private var binding: DialogDeleteNoteBinding? = null

    /**
     * A null id given to newInstance is stored as a null Bundle entry, which getLong reads back as
     * -1, so this is null only when no arguments were set at all.
     */
    private val noteId: Long? by lazy { arguments?.getLong("noteId", -1) }
    private val moveMode: Boolean by lazy { arguments?.getBoolean("move_mode", false) ?: false }

    private val name: String? by lazy {
        arguments?.getString("name")
    }

    /**
     * Scoped to the activity, so this dialog shares one NotesViewModel with the other fragments
     * there; the factory runs only if none exists yet.
     */
    private val viewModel: NotesViewModel by activityViewModels {
        viewModelFactory {
            initializer {
                NotesViewModel(
                    FilesRepository(AppDB.getDB(requireContext()).filesDao())
                )
            }
        }
    }

    /**
     * Stays null until the view model delivers the model; until then the delete button removes
     * nothing.
     */
    private var file: FileModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogDeleteNoteBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not keep the destroyed view hierarchy alive.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent, full-size window lets the inflated layout draw its own backdrop and
        // placement instead of the default dialog frame.
        dialog?.window?.run {
            setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )

            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        binding?.cancelButton?.setOnClickListener {
            dismiss()
        }

        binding?.deleteButton?.setOnClickListener {
            // removeNote runs only if the model has already arrived; dismiss and the completion
            // signal follow either way.
            file?.let {
                viewModel.removeNote(it, moveMode)
            }

            dismiss()

            // postValue dispatches on a later main-thread pass, so observers of the shared view
            // model hear of it after the dismiss.
            viewModel.noteOptionsCompletedLiveData.postValue(Unit)
        }

        // The value is cleared once taken because LiveData replays its latest value to new
        // observers, and a later dialog on the same activity-scoped LiveData would otherwise get
        // this stale model.
        viewModel.deletableFileModelLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                file = it
                viewModel.deletableFileModelLiveData.value = null
            }
        }

        if (name.isNullOrEmpty()) {
            binding?.descDialog?.text =
                getString(R.string.desc_delete_empty_note)
        } else {
            name!!.let {
                // Names over 20 characters are cut to 17 plus "...", keeping the shown name at 20;
                // a 25-character name becomes its first 17 characters and an ellipsis.
                val name = if (it.length > 20) it.substring(0, 17) + "..." else it
                val str =
                    getString(
                        R.string.desc_delete_note,
                        name,
                        name
                    )

                binding?.descDialog?.text = str

                // The plain string set just above is replaced by this spanned copy once both spans
                // are applied.
                val ssb = SpannableStringBuilder(str)

                // Highlight the first and last occurrence of the name
                var index = str.indexOf(name)
                // When the string holds the name only once, both indices are equal and the same
                // range gets two identical spans.
                val lastIndex = str.lastIndexOf(name)

                ssb.setSpan(
                    FontSpan(
                        ResourcesCompat.getFont(
                            requireContext(),
                            R.font.avenir_heavy
                        )
                    ),
                    index,
                    index + name.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                index = lastIndex

                ssb.setSpan(
                    FontSpan(
                        ResourcesCompat.getFont(
                            requireContext(),
                            R.font.avenir_heavy
                        )
                    ),
                    index,
                    index + name.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                binding?.descDialog?.text = ssb
            }
        }

        // Requested after the observer is registered; the result reaches file through
        // deletableFileModelLiveData rather than a return value.
        noteId?.let {
            viewModel.getDeletableFileModel(it)
        }
    }

    companion object {
        /**
         * name defaults to null, which selects the generic empty-note message.
         */
        fun newInstance(noteId: Long?, name: String? = null, moveMode: Boolean) =
            DeleteNoteDialogFragment().apply {
                arguments = bundleOf(
                    "noteId" to noteId,
                    "name" to name,
                    "move_mode" to moveMode
                )
            }
    }
}
