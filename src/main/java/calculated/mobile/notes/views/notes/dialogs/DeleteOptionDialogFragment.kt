/*
 * Shows a full-screen confirmation dialog for deleting either a note or a folder, reusing the
 * discard-changes layout. Given an id, it asks the activity-scoped NotesViewModel for the item's
 * FileModel. When deletableFileModelLiveData delivers it, the model is cached and
 * updateDescription rewrites the title and message to match its type, its name and whether a
 * folder has children. Confirming sends notes to removeNote and every other type to
 * removeFolderTree, then closes the dialog and asks the view model to reload its current folder.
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
import calculated.mobile.notes.databinding.DialogDiscardChangesBinding
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.shared.utils.FontSpan
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

class DeleteOptionDialogFragment : DialogFragment() {
    private var binding: DialogDiscardChangesBinding? = null

    /**
     * Read under the key "id"; a null id from newInstance comes back as -1, so this is null only
     * when arguments are missing.
     */
    private val noteId: Long? by lazy { arguments?.getLong("id", -1) }
    private val moveMode: Boolean by lazy { arguments?.getBoolean("move_mode", false) ?: false }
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
     * Filled by observeDeletableFile; while null, confirming deletes nothing.
     */
    private var file: FileModel? = null

    private fun updateDescription() {
        // Returns early when the view is gone, since every write below goes through binding!!.
        if (binding == null)
            return

        if (file?.type == FileType.Folder) {
            binding!!.titleDeleteItem.setText(getString(R.string.title_delete_folder))
            binding!!.discardButton.setText(getString(R.string.btn_delete))
        } else {
            binding!!.titleDeleteItem.setText(getString(R.string.title_delete_item))
            binding!!.discardButton.setText(getString(R.string.btn_delete))
        }

        // Empty names become null so the message falls back to generic wording and no highlight is
        // applied.
        var name = file?.name.takeIf { !it.isNullOrEmpty() }
        if (name != null)
            // Cut to 17 characters plus "..." when over 20, so a 30-character name shows as 20
            // characters.
            name = if (name.length > 20) name.substring(0, 17) + "..." else name

        // Three cases: a folder with no children names itself twice, a folder with children names
        // itself once, and anything else is treated as a note with "this note"/"This note"
        // fallbacks when unnamed.
        val descText = if (file?.type == FileType.Folder) {
            if (file?.children.isNullOrEmpty()) {
                getString(R.string.desc_deletion_empty_folder, name.orEmpty(), name.orEmpty())
            } else {
                getString(R.string.desc_deletion_permanently, name.orEmpty())
            }
        } else {
            getString(R.string.desc_deletion_note, name ?: "this note", name ?: "This note")
        }

        binding!!.descDialog.text = descText

        // An unnamed folder gets empty-string arguments above and, like an unnamed note, skips
        // highlighting.
        name?.let {
            val ssb = SpannableStringBuilder(descText)

            // Highlight the first and last occurrence of the name
            var index = descText.indexOf(name)
            // With a single occurrence, as in the non-empty-folder message, the first and last
            // index coincide and the same range is spanned twice.
            val lastIndex = descText.lastIndexOf(name)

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


    private fun configureWindow() {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Method references route each click to the named handlers below.
     */
    private fun bindButtons() {
        binding?.let {
            it.cancelButton.setOnClickListener(::onCancelClicked)
            it.discardButton.setOnClickListener(::onDiscardClicked)
        }
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onDiscardClicked(view: View) {
        file?.let {
            // Any type other than Note, not only Folder, goes through removeFolderTree.
            if (it.type == FileType.Note)
                viewModel.removeNote(it, moveMode)
            else
                viewModel.removeFolderTree(it, moveMode)
        }

        dismiss()

        // Runs after the removal has been requested and the dialog dismissed, asking the view
        // model to reload the files of its current folder.
        viewModel.getFiles(viewModel.currentFolder, false)
    }

    private fun observeDeletableFile() {
        viewModel.deletableFileModelLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                file = it
                updateDescription()
                // Cleared after use so that another dialog sharing this activity-scoped LiveData
                // does not replay this model.
                viewModel.deletableFileModelLiveData.value = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogDiscardChangesBinding.inflate(inflater, container, false)
        // Note wording is shown until the model arrives, when updateDescription may switch it to
        // folder wording.
        binding!!.titleDeleteItem.setText(getString(R.string.title_delete_item))
        binding!!.discardButton.setText(getString(R.string.btn_delete))

        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureWindow()
        bindButtons()
        observeDeletableFile()

        // Requested after the observer is registered; the result comes back through
        // deletableFileModelLiveData and triggers updateDescription.
        noteId?.let {
            viewModel.getDeletableFileModel(it)
        }
    }

    companion object {
        fun newInstance(id: Long?, moveMode: Boolean) = DeleteOptionDialogFragment().apply {
            arguments = bundleOf(
                "id" to id,
                "move_mode" to moveMode
            )
        }
    }
}
