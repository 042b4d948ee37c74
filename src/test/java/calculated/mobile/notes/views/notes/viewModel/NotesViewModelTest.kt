/*
 * Runs NotesViewModel against a FilesRepository on a fresh in-memory Room database and reads its
 * LiveData values directly after each call, with no observers. The helpers insert rows through the
 * repository, so each test builds its own tree of folders and notes before it creates the view
 * model. Each test then reads allFilesLiveData for the current listing. The database is closed
 * after every test.
 */
package calculated.mobile.notes.views.notes.viewModel

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.model.FilterType
import calculated.mobile.notes.model.MoveRequest
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives the view model on an in-memory database, in a plain Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesViewModelTest {
    /**
     * JUnit creates a new test object for each test method, so every test gets its own empty
     * database. Without allowMainThreadQueries, Room rejects queries on the main thread, and that
     * is the thread Robolectric runs the test on.
     */
    private val db =
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDB::class.java)
            .allowMainThreadQueries()
            .build()
    private val repository = FilesRepository(db.filesDao())

    @After
    fun close() = db.close()

    /**
     * updatedAt defaults to createdAt, so a row sorts the same by either time unless a test sets
     * updated. The returned id is used as a parent or for lookups.
     */
    private fun add(name: String, type: FileType = FileType.Note, parent: Long? = null, created: Long = 0, content: String? = null, updated: Long = created): Long =
        repository.insert(FileModel(name = name, content = content, type = type, parentId = parent, createdAt = created, updatedAt = updated))

    /**
     * The !! fails a test at once if no listing has been posted yet.
     */
    private fun NotesViewModel.names() = allFilesLiveData.value!!.map { it.name }

    /**
     * first throws when no listed item has the name, so this also checks that the item is visible
     * in the current listing.
     */
    private fun NotesViewModel.item(name: String) = allFilesLiveData.value!!.first { it.name == name }

    @Test
    fun listingAppliesFolderSearchFilterAndMoveMode() {
        val work = add("Work", FileType.Folder, created = 1)
        add("Beams", created = 3, content = "<p>steel <b>joist</b></p>")
        add("Cladding", created = 2, updated = 9)
        add("Anchors", created = 1)
        add("Joist spans", parent = work, created = 5)
        add("Rafters", parent = work, created = 6)
        val viewModel = NotesViewModel(repository)

        // Folders stay on top in every order. The default order puts Cladding first because its
        // updated time, 9, is the largest. Newest then follows created 3, 2, 1, Oldest reverses
        // that, and Alphabetical goes by name.
        assertEquals(listOf("Work", "Cladding", "Beams", "Anchors"), viewModel.names())
        viewModel.changeFilterType(FilterType.Newest, false)
        assertEquals(listOf("Work", "Beams", "Cladding", "Anchors"), viewModel.names())
        viewModel.changeFilterType(FilterType.Oldest, false)
        assertEquals(listOf("Work", "Anchors", "Cladding", "Beams"), viewModel.names())
        viewModel.changeFilterType(FilterType.Alphabetical, false)
        assertEquals(listOf("Work", "Anchors", "Beams", "Cladding"), viewModel.names())
        // The count covers every row, not just the listed ones: Work, three root notes and two
        // notes inside Work make 6.
        assertEquals(6, viewModel.allFilesCountLiveData.value)
        assertEquals(1, viewModel.allFoldersCountLiveData.value)

        // At the root a search lists all notes, in any folder, by title or text.
        viewModel.setSearchKey("JOIST", false)
        // Case is ignored. JOIST matches Beams through its content and Joist spans through its
        // title, and the list keeps the Alphabetical order set above.
        assertEquals(listOf("Beams", "Joist spans"), viewModel.names())
        assertEquals(work, viewModel.item("Joist spans").parent?.id)
        // Inside a folder only that folder's items.
        viewModel.getFiles(viewModel.item("Joist spans").parent, false)
        assertEquals(listOf("Joist spans"), viewModel.names())
        assertTrue(viewModel.checkHashBackButton())
        viewModel.setSearchKey("", false)
        assertEquals(listOf("Joist spans", "Rafters"), viewModel.names())

        viewModel.doBack(false)
        assertNull(viewModel.currentFolder)
        // With true for move mode, the root lists only its folder Work and not the root notes.
        viewModel.getFiles(null, true)
        assertEquals(listOf("Work"), viewModel.names())
        // At the root, back in move mode emits cancelMoveLiveData, and back outside move mode
        // emits closeNotesLiveData. Both carry Unit as a bare event.
        viewModel.doBack(true)
        assertEquals(Unit, viewModel.cancelMoveLiveData.value)
        viewModel.doBack(false)
        assertEquals(Unit, viewModel.closeNotesLiveData.value)
    }

    @Test
    fun newFolderIsFlaggedAndItsNameIsStored() {
        val viewModel = NotesViewModel(repository)
        // The search key "nothing" matches no name, yet the new folder is still listed.
        viewModel.search = "nothing"
        viewModel.createEmptyFolder()
        val folder = viewModel.allFilesLiveData.value!!.single()
        // needToEdit 1 marks the folder as waiting for its name. updateFolder below stores the
        // name and sets the flag back to 0.
        assertEquals(1, folder.needToEdit)
        assertEquals(Unit, viewModel.emptyFolderCreatedLiveData.value)

        viewModel.updateEditedFolder(listOf(folder))
        folder.name = "Site"
        viewModel.updateFolder(folder, false)
        assertEquals("Site", repository.getById(folder.id)!!.name)
        assertEquals(0, repository.getById(folder.id)!!.needToEdit)
    }

    @Test
    fun duplicateCopiesFolderTreeAndRemoveFolderTreeDeletesIt() {
        val work = add("Work", FileType.Folder)
        val inner = add("Inner", FileType.Folder, work)
        add("Deck", parent = work, content = "boards")
        add("Stairs", parent = inner)
        val viewModel = NotesViewModel(repository)

        viewModel.duplicate(viewModel.item("Work"), false, false)
        // The event carries the type of what was copied.
        assertEquals(FileType.Folder, viewModel.duplicateEventLiveData.value)
        val copy = viewModel.item("Work copy")
        // The names are sorted because the repository's order isn't asserted. The copy has its own
        // Inner holding its own Stairs, so the whole tree is copied, not only the first level.
        assertEquals(listOf("Deck", "Inner"), repository.getChildren(copy.id).mapNotNull { it.name }.sorted())
        val innerCopy = repository.getChildren(copy.id).first { it.name == "Inner" }
        assertEquals(listOf("Stairs"), repository.getChildren(innerCopy.id).map { it.name })
        // Four original rows (Work, Inner, Deck, Stairs) plus four copies make 8.
        assertEquals(8, viewModel.allFilesCountLiveData.value)

        // Removing the original takes its whole tree: 8 minus 4 leaves 4, and Inner is deleted
        // rather than just detached.
        viewModel.removeFolderTree(viewModel.item("Work"), false)
        assertEquals(listOf("Work copy"), viewModel.names())
        assertEquals(4, repository.countAll())
        assertNull(repository.getById(inner))
    }

    @Test
    fun moveOntoSameNameWaitsForNewNameAndDepthRuleHolds() {
        val site = add("Site", FileType.Folder)
        add("Plan", parent = site)
        val plan = add("Plan")
        val viewModel = NotesViewModel(repository)

        // moveFile holds the note to move. Opening Site in move mode makes it currentFolder, which
        // is the target of moveFile().
        viewModel.moveFile = viewModel.item("Plan")
        viewModel.getFiles(viewModel.item("Site"), true)
        viewModel.moveFile()
        // A name clash doesn't move the note. The request carries the clashing name and the
        // target, the note's parent stays null, and no completion is emitted.
        val request = viewModel.unableToMoveLiveData.value!!
        assertEquals(MoveRequest("Plan", viewModel.currentFolder), request)
        assertNull(repository.getById(plan)!!.parentId)
        assertNull(viewModel.moveCompletedLiveData.value)

        // continueMove renames the note and finishes the move into request.parent.
        viewModel.continueMove("Plan 2", request.parent)
        assertEquals(Unit, viewModel.moveCompletedLiveData.value)
        assertEquals(site, repository.getById(plan)!!.parentId)
        assertEquals("Plan 2", repository.getById(plan)!!.name)
        assertEquals(listOf("Plan 2", "Plan"), viewModel.names())

        // Depth: a folder holding a folder goes nowhere, an empty one one level down only.
        val outer = add("Outer", FileType.Folder)
        val sub = add("Sub", FileType.Folder, outer)
        val empty = add("Empty", FileType.Folder)
        viewModel.getFiles(null, false)
        val folderAt = { id: Long -> viewModel.getFile(id)!! }
        // Sub sits inside Outer, so Empty would end up a second level down there. A note has no
        // such limit.
        assertFalse(viewModel.checkIfMoveAvailable(folderAt(outer), folderAt(site)))
        assertTrue(viewModel.checkIfMoveAvailable(folderAt(empty), folderAt(site)))
        assertFalse(viewModel.checkIfMoveAvailable(folderAt(empty), folderAt(sub)))
        assertTrue(viewModel.checkIfMoveAvailable(folderAt(plan), folderAt(sub)))

        // After the move, Empty is gone from the root. Plan already moved into Site, which leaves
        // only the two folders.
        viewModel.moveTo(folderAt(empty), folderAt(site))
        assertEquals(site, repository.getById(empty)!!.parentId)
        assertEquals(listOf("Outer", "Site"), viewModel.names())
    }

    @Test
    fun shareAndExportWritePlainText() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The shared text is the title, a blank line, then the text of each paragraph with its
        // tags removed, with a blank line between paragraphs.
        add("Deck", content = "<p>Boards <b>2x6</b></p><p>Joists</p>", created = 1)
        add("Stairs", content = "Rise 7", created = 2)
        val viewModel = NotesViewModel(repository)

        viewModel.createTxtFile(context, viewModel.item("Deck"))
        val file = viewModel.shareFileLiveData.value!!
        assertEquals(context.cacheDir, file.parentFile)
        assertEquals("Deck\n\nBoards 2x6\n\nJoists", file.readText())

        viewModel.exportAllNotes(context)
        // The export joins each note's text with a blank line, and Deck, created first, comes
        // first.
        assertEquals("Deck\n\nBoards 2x6\n\nJoists\n\nStairs\n\nRise 7", viewModel.shareFileLiveData.value!!.readText())
    }

    @Test
    fun saveNoteDropsEmptyNewNoteAndStoresOthers() {
        val site = add("Site", FileType.Folder)
        val viewModel = NotesViewModel(repository)
        // The notes are saved while Site is open, so the listings below are Site's.
        viewModel.getFiles(viewModel.item("Site"), false)

        // A blank title with an empty paragraph counts as an empty new note: saveNote returns null
        // and stores nothing, as the final count of 2 confirms.
        assertNull(viewModel.saveNote(FileModel(name = " ", content = "<p></p>", parentId = site)))
        val saved = viewModel.saveNote(FileModel(name = "Deck", content = "<p>Boards</p>", parentId = site))!!
        assertEquals(listOf("Deck"), viewModel.names())
        // The returned note gets its parent object resolved from parentId.
        assertEquals(site, saved.parent?.id)

        // Saving a copy with the same id updates the row in place, so only Site and Deck exist at
        // the end.
        viewModel.saveNote(saved.copy(content = "<p>Boards, joists</p>"))
        assertEquals("<p>Boards, joists</p>", repository.getById(saved.id)!!.content)
        assertEquals(2, repository.countAll())
    }
}
