/*
 * Holds the notes screen's state and performs every file operation over FilesRepository. That
 * state covers the listed folder, the search text, the sort order, the move in progress and the
 * one-shot events kept as LiveData, which observers reset to null once handled. Almost every
 * change ends in getFiles, which rebuilds the list for currentFolder, so callers pass their
 * move-mode flag through to keep a folders-only listing. A move either completes, or parks the
 * item in heldMoveFile and asks for a new name through unableToMoveLiveData; continueMove then
 * resumes it.
 */
package calculated.mobile.notes.views.notes.viewModel

import android.content.Context
import androidx.core.text.HtmlCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.model.FilterType
import calculated.mobile.notes.model.MoveRequest
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import java.io.File

/**
 * Shared by the notes screen, the note editor and their dialogs (activity-scoped). The repository
 * answers on the calling thread, so every LiveData is set before a call returns.
 */
class NotesViewModel(private val repository: FilesRepository) : ViewModel() {
    /**
     * The folder being listed, with its parent chain; null at the root.
     */
    var currentFolder: FileModel? = null
        private set
    var search: String? = null
    /**
     * Starts at the first available filter until changeFilterType replaces it.
     */
    private var filterType = FilterType.availableValues[0]

    /**
     * The item that moveFile() places; the editor's move button sets it.
     */
    var moveFile: FileModel? = null
    val cancelMoveLevel = MutableLiveData<FileModel?>()
    /**
     * The id of the note that started move mode; cancelling from doBack or from the name dialog
     * clears it.
     */
    var moveModeFromNote: Long? = null
    var newNoteToMove: FileModel? = null

    /**
     * The item whose move waits for a new name after unableToMoveLiveData.
     */
    private var heldMoveFile: FileModel? = null

    val allFilesLiveData = MutableLiveData<List<FileModel>>()
    val allFilesCountLiveData = MutableLiveData<Int>()
    val allFoldersCountLiveData = MutableLiveData<Int>()

    val openAddNoteLiveData = MutableLiveData<Unit?>()
    val openAddFolderLiveData = MutableLiveData<Unit?>()
    val openAddNoteDialogLiveData = MutableLiveData<Unit?>()
    val emptyFolderCreatedLiveData = MutableLiveData<Unit?>()
    val closeNotesLiveData = MutableLiveData<Unit?>()
    val duplicateEventLiveData = MutableLiveData<FileType?>()
    val deletableFileModelLiveData = MutableLiveData<FileModel?>()
    val shareFileLiveData = MutableLiveData<File?>()

    val openMoveModeLiveData = MutableLiveData<Unit?>()
    val moveCompletedLiveData = MutableLiveData<Unit?>()
    val unableToMoveLiveData = MutableLiveData<MoveRequest?>()
    val continueMoveLiveData = MutableLiveData<MoveRequest?>()
    val cancelMoveLiveData = MutableLiveData<Unit?>()

    val discardChangesLiveData = MutableLiveData<Unit?>()
    val noteOptionsCompletedLiveData = MutableLiveData<Unit?>()

    init {
        // Lists the root at creation, so observers get a list before any other call.
        getFiles(null, false)
    }

    /**
     * Lists folder (the root when null). A search at the root lists all notes, wherever they are;
     * inside a folder it lists that folder's own items. Move mode lists folders only.
     */
    fun getFiles(folder: FileModel?, moveMode: Boolean) {
        // Reloaded by id, so the folder and its parent chain come from the store. A folder that is
        // no longer stored turns into the root.
        currentFolder = getFile(folder?.id)
        val key = search.orEmpty()
        var files =
            if (key.isNotEmpty() && currentFolder == null) {
                repository.getNotes()
            } else {
                repository.getChildren(currentFolder?.id)
            }
        if (moveMode) files = files.filter { it.type == FileType.Folder }
        if (key.isNotEmpty()) {
            // Matches ignore case and look in the name or in the body's plain text, so HTML tags
            // never match.
            files = files.filter { it.name.orEmpty().contains(key, true) || plainText(it).contains(key, true) }
        }
        val order =
            when (filterType) {
                // Ties fall back to the id, which keeps the order stable; reversed flips both
                // keys, so the higher id comes first.
                FilterType.LastEdited -> compareBy<FileModel>({ it.updatedAt }, { it.id }).reversed()
                FilterType.Newest -> compareBy<FileModel>({ it.createdAt }, { it.id }).reversed()
                FilterType.Oldest -> compareBy({ it.createdAt }, { it.id })
                FilterType.Alphabetical -> compareBy({ it.name.orEmpty().lowercase() }, { it.id })
            }
        // Parents are cached by id for this pass, seeded with currentFolder, so items sharing a
        // parent cost one lookup.
        val parents = mutableMapOf<Long?, FileModel?>(currentFolder?.id to currentFolder)
        allFilesLiveData.value =
            files.sortedWith(compareBy<FileModel> { it.type != FileType.Folder }.then(order)).onEach {
                it.parent = parents.getOrPut(it.parentId) { getFile(it.parentId) }
                // Each listed folder also gets its direct children, at one query per folder.
                if (it.type == FileType.Folder) it.children = repository.getChildren(it.id)
            }
        allFilesCountLiveData.value = repository.countAll()
        allFoldersCountLiveData.value = repository.countFoldersAtRoot()
    }

    /**
     * The stored item with its parent chain and, for a folder, its children.
     */
    fun getFile(id: Long?): FileModel? =
        repository.getById(id)?.also {
            // Recurses up the parent ids until getById returns null, so each ancestor costs its
            // own query.
            it.parent = getFile(it.parentId)
            if (it.type == FileType.Folder) it.children = repository.getChildren(it.id)
        }

    fun checkHashBackButton(): Boolean = currentFolder != null

    /**
     * Up one folder; at the root, move mode is cancelled or the notes screen closes.
     */
    fun doBack(moveMode: Boolean) {
        val folder = currentFolder
        when {
            // folder.parent comes from getFile's chain, so this lists the parent, or the root when
            // that parent is null.
            folder != null -> getFiles(folder.parent, moveMode)
            moveMode -> {
                moveModeFromNote = null
                cancelMoveLiveData.value = Unit
            }
            else -> closeNotesLiveData.value = Unit
        }
    }

    fun setSearchKey(key: String, moveMode: Boolean) {
        search = key
        getFiles(currentFolder, moveMode)
    }

    fun changeFilterType(type: FilterType, moveMode: Boolean) {
        filterType = type
        getFiles(currentFolder, moveMode)
    }

    /**
     * The new folder is flagged so its name opens for editing. The search is dropped so it shows.
     */
    fun createEmptyFolder() {
        // needToEdit = 1 marks the row so its name opens for editing; updateFolder and
        // updateEditedFolder clear it.
        repository.insert(FileModel(name = "New Folder", type = FileType.Folder, parentId = currentFolder?.id, needToEdit = 1))
        search = null
        getFiles(currentFolder, false)
        emptyFolderCreatedLiveData.value = Unit
    }

    /**
     * Stores an edited name.
     */
    fun updateFolder(file: FileModel, moveMode: Boolean) {
        repository.getById(file.id)?.let {
            // The stored row is the base, so only the name, the flag and the time change. An id
            // that is no longer stored is skipped, but the list is still refreshed.
            repository.update(it.copy(name = file.name, needToEdit = 0, updatedAt = System.currentTimeMillis()))
        }
        getFiles(currentFolder, moveMode)
    }

    /**
     * The listed rows flagged for name editing have opened for it, so the stored flag is cleared.
     */
    fun updateEditedFolder(files: List<FileModel>) {
        files.forEach { file -> file.id?.let { repository.clearNeedToEdit(it) } }
    }

    fun duplicate(file: FileModel, moveMode: Boolean, needToEdit: Boolean) {
        // "Report" becomes "Report copy"; a null name gives just "copy" after the trim.
        copy(file, file.parentId, "${file.name.orEmpty()} copy".trim(), if (needToEdit) 1 else 0)
        duplicateEventLiveData.value = file.type
        getFiles(currentFolder, moveMode)
    }

    private fun copy(file: FileModel, parentId: Long?, name: String?, needToEdit: Int) {
        val now = System.currentTimeMillis()
        // The copy gets a new id and fresh times. For a folder, each child is copied under that
        // new id, recursively, keeping its name and clearing the edit flag.
        val id = repository.insert(file.copy(id = null, name = name, parentId = parentId, createdAt = now, updatedAt = now, needToEdit = needToEdit))
        if (file.type == FileType.Folder) repository.getChildren(file.id).forEach { copy(it, id, it.name, 0) }
    }

    fun removeNote(file: FileModel, moveMode: Boolean) {
        repository.deleteTree(file)
        getFiles(currentFolder, moveMode)
    }

    fun removeFolderTree(file: FileModel, moveMode: Boolean) {
        repository.deleteTree(file)
        getFiles(currentFolder, moveMode)
    }

    fun getDeletableFileModel(id: Long) {
        deletableFileModelLiveData.value = getFile(id)
    }

    /**
     * NotesFragment.canMoveTo's rule for a drop onto a folder: the moved folder's levels (2 when it
     * holds a folder, else 1) plus the destination and its ancestors must stay below 3.
     */
    fun checkIfMoveAvailable(from: FileModel, to: FileModel): Boolean {
        // Notes never add depth, and a drop onto itself passes here for moveTo to handle.
        if (from.type == FileType.Note || from.id == to.id) return true
        // Folder A holding folder B, dropped on a root-level folder C, gives 2 + 1 = 3, which is
        // refused. Without B it gives 2, which is allowed.
        var depth = if (repository.getChildren(from.id).any { it.type == FileType.Folder }) 2 else 1
        var folder = repository.getById(to.id)
        while (folder != null) {
            depth++
            folder = repository.getById(folder.parentId)
        }
        return depth < 3
    }

    /**
     * A drop onto a folder. A clash sends Cancel back to this folder.
     */
    fun moveTo(from: FileModel, to: FileModel) {
        // A drop onto itself only refreshes the list.
        if (from.id == to.id) {
            getFiles(currentFolder, false)
            return
        }
        if (!move(from, to, from.name.orEmpty())) cancelMoveLevel.value = currentFolder
    }

    /**
     * Move mode: puts moveFile into the current folder.
     */
    fun moveFile() {
        moveFile?.let { move(it, currentFolder, it.name.orEmpty()) }
    }

    fun continueMove(newName: String, parent: FileModel?) {
        heldMoveFile?.let { move(it, parent, newName) }
    }

    /**
     * Where the destination holds an item of that name the move waits for a new one and false is
     * returned. Otherwise moveCompletedLiveData is set and the current folder listed again.
     */
    private fun move(file: FileModel, parent: FileModel?, name: String): Boolean {
        // Names compare exactly, so "Ideas" and "ideas" do not clash. The item itself is excluded,
        // so moving it into its own folder under its own name succeeds.
        if (repository.getChildren(parent?.id).any { it.id != file.id && it.name == name }) {
            // Held until continueMove reuses it with the new name and the same destination.
            heldMoveFile = file
            unableToMoveLiveData.value = MoveRequest(name, parent)
            return false
        }
        heldMoveFile = null
        // The name and parent from the arguments are laid over the stored row.
        repository.getById(file.id)?.let { repository.update(it.copy(name = name, parentId = parent?.id)) }
        moveCompletedLiveData.value = Unit
        getFiles(currentFolder, false)
        return true
    }

    /**
     * Writes the note as plain text (title, a blank line, the text) into the app's cache folder.
     */
    fun createTxtFile(context: Context, file: FileModel) {
        val note = repository.getById(file.id) ?: file
        // A blank title names the file "Note.txt".
        shareFileLiveData.value = writeTxt(context, note.name.orEmpty().ifBlank { "Note" }, noteText(note))
    }

    /**
     * Every note in one plain-text file, shared like a single note.
     */
    fun exportAllNotes(context: Context) {
        // Each note is its title, a blank line and its text, and notes are separated by a blank
        // line.
        shareFileLiveData.value = writeTxt(context, "Notes", repository.getNotes().joinToString("\n\n") { noteText(it) })
    }

    private fun writeTxt(context: Context, name: String, text: String): File =
        File(context.cacheDir, name.replace(Regex("[\\\\/:*?\"<>|\\n]"), "_") + ".txt").apply { writeText(text) }

    private fun noteText(note: FileModel) = "${note.name.orEmpty()}\n\n${plainText(note)}"

    private fun plainText(file: FileModel) =
        HtmlCompat.fromHtml(file.content.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * Stores the editor's note: a new one (id null) into note.parentId, unless its title and text
     * are both blank; an existing one with its new title and body. Returns the stored note.
     */
    fun saveNote(note: FileModel): FileModel? {
        val now = System.currentTimeMillis()
        val id =
            if (note.id == null) {
                // A new note whose title is blank and whose body has no text is not stored; a body
                // of only "<br>" counts as having no text.
                if (note.name.isNullOrBlank() && plainText(note).isEmpty()) return null
                repository.insert(note.copy(type = FileType.Note, createdAt = now, updatedAt = now))
            } else {
                // An id that is no longer stored is not updated, but it is still passed to
                // getFile, which then returns null.
                repository.getById(note.id)?.let { repository.update(it.copy(name = note.name, content = note.content, updatedAt = now)) }
                note.id
            }
        getFiles(currentFolder, false)
        // Reloaded, so the caller gets the stored times and the parent chain.
        return getFile(id)
    }
}
