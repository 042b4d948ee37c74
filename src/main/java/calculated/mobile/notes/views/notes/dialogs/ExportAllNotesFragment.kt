/*
 * Confirms exporting all notes. It reuses the discard-changes layout, replacing its title,
 * description and main button text. The main button asks the shared view model to write every note
 * into one text file in the cache folder and publish it on shareFileLiveData; whatever observes
 * that LiveData then shares the file. Cancel only dismisses.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.DialogDiscardChangesBinding
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

/**
 * Confirms exporting: every note goes into one text file, which NotesFragment shares as it
 * shares a single note. It shares the confirm layout of DeleteOptionDialogFragment.
 */
class ExportAllNotesFragment : DialogFragment() {
    private var binding: DialogDiscardChangesBinding? = null

    /**
     * Same factory as the other dialogs: it runs only when the activity has no NotesViewModel yet.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogDiscardChangesBinding.inflate(inflater, container, false)
        binding!!.titleDeleteItem.setText(R.string.title_export_all)
        binding!!.descDialog.setText(R.string.desc_export_all)
        binding!!.discardButton.setText(R.string.btn_export)
        return binding!!.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transparent background and full-screen size leave only the layout's own drawing
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        binding?.cancelButton?.setOnClickListener { dismiss() }
        binding?.discardButton?.setOnClickListener {
            // The view model writes the file before returning, so the export finishes here, while
            // the fragment still has its context, and only then is the dialog dismissed.
            viewModel.exportAllNotes(requireContext())
            dismiss()
        }
    }
}
