/*
 * Builds the NotesViewModel for GoogleDriveDialogFragment from the app database's files DAO
 * wrapped in a FilesRepository. It needs the fragment to be attached, because requireContext is
 * called.
 */
package calculated.mobile.notes.views.notes.dialogs

import androidx.lifecycle.viewmodel.CreationExtras
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

internal class GoogleDriveViewModelInitializer(private val fragment: GoogleDriveDialogFragment) {
    /**
     * The creation extras are accepted but not used.
     */
    fun createViewModel(extras: CreationExtras): NotesViewModel {
        val dao = AppDB.getDB(fragment.requireContext()).filesDao()
        val repository = FilesRepository(dao)
        return NotesViewModel(repository)
    }
}
