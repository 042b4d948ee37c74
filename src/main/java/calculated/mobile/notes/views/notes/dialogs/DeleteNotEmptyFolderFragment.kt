/*
 * Confirms deleting a folder that still has contents. It reuses the discard-changes layout with a
 * new title and button text. It asks the shared view model for the folder by the "id" argument and
 * fills in the description once the folder arrives on deletableFileModelLiveData. Delete passes
 * that folder and the move-mode flag to removeFolderTree, which deletes the whole tree and lists
 * the current folder again. Cancel only dismisses.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogDiscardChangesBinding
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

/**
 * Confirms deleting a folder that has contents; Delete removes the folder with everything under
 * it. It shares the confirm layout of DeleteOptionDialogFragment.
 */
class DeleteNotEmptyFolderFragment : DialogFragment() {
    private var binding: DialogDiscardChangesBinding? = null

    /**
     * getLong falls back to -1 when the key is absent; the value is null only when the fragment
     * has no arguments.
     */
    private val folderId: Long? by lazy { arguments?.getLong("id", -1) }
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
     * Stays null until the observer receives the folder, so a Delete tap before then only closes
     * the dialog.
     */
    private var folder: FileModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogDiscardChangesBinding.inflate(inflater, container, false)
        // binding was assigned on the line above, so the !! cannot fail here.
        binding!!.titleDeleteItem.setText(R.string.title_delete_folder)
        binding!!.discardButton.setText(R.string.btn_delete)
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        binding?.cancelButton?.setOnClickListener { dismiss() }
        binding?.discardButton?.setOnClickListener {
            folder?.let { viewModel.removeFolderTree(it, moveMode) }
            dismiss()
        }
        // Taken once and reset, so a later dialog does not pick up this folder.
        viewModel.deletableFileModelLiveData.observe(viewLifecycleOwner) {
            // Null is the reset value written a few lines below, so it is skipped rather than
            // shown.
            if (it != null) {
                folder = it
                binding?.descDialog?.text = getString(R.string.desc_delete_not_empty_folder, it.name.orEmpty())
                viewModel.deletableFileModelLiveData.value = null
            }
        }
        // The request comes after the observer is attached. The view model sets the LiveData
        // before returning, and the observer receives the value once the view's lifecycle is
        // started.
        folderId?.let { viewModel.getDeletableFileModel(it) }
    }

    companion object {
        fun newInstance(id: Long?, moveMode: Boolean) = DeleteNotEmptyFolderFragment().apply {
            arguments = bundleOf(
                "id" to id,
                "move_mode" to moveMode
            )
        }
    }
}
