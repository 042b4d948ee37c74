/*
 * Builds the NotesViewModel for the DiscardChangesDialogFragment's factory: it opens AppDB with
 * the fragment's context, takes its files DAO and wraps that in a FilesRepository. Because it uses
 * requireContext, it may run only while the fragment is attached.
 */
package calculated.mobile.notes.views.notes.dialogs

import androidx.lifecycle.viewmodel.CreationExtras
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

internal class DiscardChangesViewModelInitializer(private val fragment: DiscardChangesDialogFragment) {
    fun createViewModel(extras: CreationExtras): NotesViewModel {
        val dao = AppDB.getDB(fragment.requireContext()).filesDao()
        return NotesViewModel(FilesRepository(dao))
    }
}
