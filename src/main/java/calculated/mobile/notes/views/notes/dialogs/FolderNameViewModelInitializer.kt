/*
 * Creates a NotesViewModel backed by a FilesRepository over AppDB's files DAO, using the context
 * of the given FolderNameDialogFragment; that fragment must be attached, or requireContext throws.
 */
package calculated.mobile.notes.views.notes.dialogs

import androidx.lifecycle.viewmodel.CreationExtras
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

internal class FolderNameViewModelInitializer(private val fragment: FolderNameDialogFragment) {
    fun createViewModel(extras: CreationExtras): NotesViewModel {
        val dao = AppDB.getDB(fragment.requireContext()).filesDao()
        return NotesViewModel(FilesRepository(dao))
    }
}
