/*
 * Bottom sheet offering the two things Add can make. Each button sets a Unit event on the
 * activity-scoped NotesViewModel and then dismisses the sheet. The sheet creates nothing itself:
 * whatever observes those events does the work, so the sheet only has to get the event set before
 * it closes.
 */
package calculated.mobile.notes.views.notes.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import calculated.mobile.notes.databinding.DialogAddFileBinding
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Chooses what Add makes. NotesFragment observes both events on the shared view model: a note
 * opens the editor, a folder is created at the current level.
 */
class AddFileDialogFragment : BottomSheetDialogFragment() {
    private var binding: DialogAddFileBinding? = null

    /**
     * activityViewModels returns the activity's existing instance when there is one. The factory
     * runs only when none exists yet, and it then builds the model over the files table of the app
     * database.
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
        binding = DialogAddFileBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so the binding is dropped here to stop it holding on
        // to the destroyed views.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.addNoteButton?.setOnClickListener {
            viewModel.openAddNoteLiveData.value = Unit
            dismiss()
        }
        binding?.addFolderButton?.setOnClickListener {
            viewModel.openAddFolderLiveData.value = Unit
            dismiss()
        }
    }
}
