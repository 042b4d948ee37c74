/*
 * Builds the NotesViewModel for AddNoteFragment in the same way as the dialog's initializer: the
 * files DAO from AppDB, wrapped in a FilesRepository. The fragment must be attached when
 * createViewModel runs.
 */
package calculated.mobile.notes.views.notes.fragments

import androidx.lifecycle.viewmodel.CreationExtras
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

internal class AddNoteViewModelInitializer(private val fragment: AddNoteFragment) {
    /**
     * The creation extras are not read.
     */
    fun createViewModel(creationExtras: CreationExtras): NotesViewModel {
        val filesDao = AppDB.getDB(fragment.requireContext()).filesDao()
        val filesRepository = FilesRepository(filesDao)
        return NotesViewModel(filesRepository)
    }
}
