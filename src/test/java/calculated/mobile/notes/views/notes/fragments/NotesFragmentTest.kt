/*
 * Robolectric tests for the notes list screen. Files are seeded straight into the repository, then
 * NotesActivity starts and the tests act through the views, context menus, dialogs and share
 * intents a user reaches. Helpers wrap each action with a one-second main-looper idle, find rows
 * by name in the adapter's current list, and read results back from the repository or the view
 * model. Because open() builds a fresh activity each time, reopening shows what was persisted
 * rather than what was held in memory. Preferences decide which first-run screens appear, so
 * open() marks the user as returning unless told otherwise.
 */
package calculated.mobile.notes.views.notes.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import calculated.mobile.notes.R
import calculated.mobile.notes.model.FileDrawType
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.model.FilterType
import calculated.mobile.notes.shared.dataStore.cache.PreferencesManager
import calculated.mobile.notes.shared.dataStore.local.AppDB
import calculated.mobile.notes.shared.dataStore.local.repository.FilesRepository
import calculated.mobile.notes.views.notes.adapters.FilesAdapter
import calculated.mobile.notes.views.notes.dialogs.AddFileDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DeleteNotEmptyFolderFragment
import calculated.mobile.notes.views.notes.dialogs.DeleteOptionDialogFragment
import calculated.mobile.notes.views.notes.dialogs.ExportAllNotesFragment
import calculated.mobile.notes.views.notes.dialogs.FolderNameDialogFragment
import calculated.mobile.notes.views.notes.dialogs.GoogleDriveDialogFragment
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel
import com.android.internal.view.menu.ContextMenuBuilder
import com.zenvavo.laurene.ui.activity.NotesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotesFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = FilesRepository(AppDB.getDB(context).filesDao())
    private lateinit var activity: NotesActivity

    /**
     * Inserts straight into the repository and returns what insert gives back. Tests use that
     * value as the file's id and as the parent for nested adds. edited defaults to time, so only a
     * test that wants the two to differ passes both.
     */
    private fun add(name: String, parent: Long? = null, type: FileType = FileType.Note, time: Long = 0, edited: Long = time, content: String? = null) =
        repository.insert(FileModel(name = name, content = content, type = type, parentId = parent, createdAt = time, updatedAt = edited))

    /** Opens the notes screen; a returning user has seen get-started and this version's Drive notice. */
    private fun open(returning: Boolean = true) {
        if (returning) {
            // Together these skip get-started and the Drive notice. A stored version of 1 counts
            // as this version's notice seen, as the first test shows by setting 0 to bring the
            // notice back.
            PreferencesManager.setFirstLaunched(context)
            PreferencesManager.setShownImportant(context, true)
            PreferencesManager.updateVersion(context, 1)
        }
        activity = Robolectric.buildActivity(NotesActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View> v(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = v<TextView>(id).text.toString()

    private fun click(id: Int) {
        v<View>(id).performClick()
        idle()
    }

    /**
     * Getters rather than stored values, so each use sees the activity that the latest open()
     * created.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<NotesFragment>().single()
    private val recycler get() = v<RecyclerView>(R.id.filesRecycler)
    private val viewModel get() = ViewModelProvider(activity)[NotesViewModel::class.java]

    private fun names(): List<String?> {
        idle()
        return (recycler.adapter as FilesAdapter).currentList.map { it.name }
    }

    /**
     * Scrolls first because RecyclerView only has view holders for rows that were laid out. A
     * missing name gives -1, and the cast then fails.
     */
    private fun row(name: String): FilesAdapter.BaseVH {
        val position = names().indexOf(name)
        recycler.scrollToPosition(position)
        idle()
        return recycler.findViewHolderForAdapterPosition(position) as FilesAdapter.BaseVH
    }

    private fun openRow(name: String) {
        row(name).itemView.performClick()
        idle()
    }

    private fun rename(name: String, newName: String) {
        // A new or renamed row enters name editing with focus, so focus is checked before typing.
        // The Done action commits the name.
        row(name).getEditText()!!.apply {
            assertTrue(isFocused)
            setText(newName)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        idle()
    }

    /** Picks a row's context-menu item as the platform does; false when the row doesn't offer it. */
    private fun menu(name: String, id: Int): Boolean {
        // The row's own context-menu code fills this menu, and selecting the item through the
        // activity takes the same route as a long press.
        val menu = ContextMenuBuilder(activity)
        row(name).itemView.createContextMenu(menu)
        val item = menu.findItem(id) ?: return false
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item)
        idle()
        return true
    }

    /**
     * A dialog may come from the activity's manager or the fragment's child manager, so both are
     * searched; single() fails on none or several.
     */
    private inline fun <reified T : DialogFragment> dialog(): T =
        (activity.supportFragmentManager.fragments + fragment.childFragmentManager.fragments).filterIsInstance<T>().single()

    private fun DialogFragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Walks the view tree depth first and is true when any TextView shows exactly that text, so
     * messages anywhere in the window count.
     */
    private fun shown(text: String, view: View = activity.window.decorView): Boolean =
        (view as? TextView)?.text?.toString() == text ||
            (view is ViewGroup && (0 until view.childCount).any { shown(text, view.getChildAt(it)) })

    private fun search(key: String) {
        v<EditText>(R.id.edtSearch).apply {
            setText(key)
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        idle()
    }

    /** The text of the file last shared through a chooser and the app's FileProvider. */
    private fun shared(): String {
        // Takes the next started activity off the queue, so each call consumes one share.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent, whose stream extra is the file's content URI.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zenvavo.laurene.file_provider", uri.authority)
        return activity.contentResolver.openInputStream(uri)!!.reader().readText()
    }

    @Test
    fun firstOpenShowsGetStartedAndTheDriveNoticeOncePerVersion() {
        open(returning = false)
        assertEquals(View.VISIBLE, v<View>(R.id.getStarted).visibility)
        assertEquals(View.GONE, v<View>(R.id.btnAdd).visibility)
        click(R.id.addNoteBtn)
        dialog<GoogleDriveDialogFragment>().tap(R.id.continueButton)
        assertTrue(activity.supportFragmentManager.fragments.any { it is AddNoteFragment })

        // A second launch without the returning preferences still hides get-started, so the first
        // run recorded it. The Drive notice also stays away, and Add goes straight to the add
        // dialog.
        open(returning = false)
        assertEquals(View.GONE, v<View>(R.id.getStarted).visibility)
        click(R.id.btnAdd)
        dialog<AddFileDialogFragment>()

        // Lowering the stored version to 0 makes the Drive notice come back once before the add
        // dialog.
        PreferencesManager.updateVersion(context, 0)
        open(returning = false)
        click(R.id.btnAdd)
        dialog<GoogleDriveDialogFragment>().tap(R.id.continueButton)
        dialog<AddFileDialogFragment>()
    }

    @Test
    fun addFolderOpensItsNameForEditingAndKeepsTheTypedName() {
        open()
        // A visit to the editor pauses the list first.
        click(R.id.btnAdd)
        dialog<AddFileDialogFragment>().tap(R.id.addNoteButton)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click(R.id.btnAdd)
        dialog<AddFileDialogFragment>().tap(R.id.addFolderButton)
        // The new folder starts named New Folder and already in name editing.
        rename("New Folder", "Beams")
        assertEquals("1 folder, 0 notes", text(R.id.foldersCount))
        // Added behind the screen's back, this note shows up only after reopening, because the new
        // activity reads the repository again.
        add("Joists")
        open()
        assertEquals(listOf("Beams", "Joists"), names())
        assertEquals("1 folder, 1 note", text(R.id.foldersCount))
    }

    @Test
    fun aNewFolderIsScrolledToAfterTheFilterChanged() {
        // Forty folders make the list longer than the screen, so the new folder's row has a view
        // holder only if the list scrolled to it.
        repeat(40) { add("Folder $it", type = FileType.Folder, time = it + 1L) }
        open()
        // With oldest first, the just-created folder sorts to the end, far below the visible rows.
        v<Spinner>(R.id.notesSpinner).setSelection(FilterType.availableValues.indexOf(FilterType.Oldest))
        idle()
        click(R.id.btnAdd)
        dialog<AddFileDialogFragment>().tap(R.id.addFolderButton)
        assertTrue(recycler.findViewHolderForAdapterPosition(names().indexOf("New Folder")) != null)
    }

    @Test
    fun foldersOpenUnderTheirNameAndBackGoesUpThenLeaves() {
        // add returns the folder's id, so Site is created inside Work.
        add("Site", add("Work", type = FileType.Folder), FileType.Folder)
        open()
        openRow("Work")
        assertEquals("Work", text(R.id.txtSubtitle))
        assertEquals(View.VISIBLE, v<View>(R.id.icBack).visibility)
        // The add button's label changes with depth: Add one level down, Add Note two levels down.
        assertEquals("Add", text(R.id.btnAdd))
        openRow("Site")
        assertEquals("Work", text(R.id.txtTitle))
        assertEquals("Add Note", text(R.id.btnAdd))
        click(R.id.icBack)
        assertEquals("Work", text(R.id.txtSubtitle))
        // The first back goes up to the root, and only a back at the root finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, v<View>(R.id.icBack).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchListsMatchesAndAnEmptySearchListsAll() {
        val work = add("Work", type = FileType.Folder)
        add("Beam load", work)
        // A match in the body counts too, and a search from the root also finds notes inside
        // folders.
        add("Rafters", work, content = "<p>beam seats</p>")
        add("Beam sizes")
        open()
        search("beam")
        assertEquals(setOf("Beam load", "Rafters", "Beam sizes"), names().toSet())
        search("zzz")
        assertEquals(View.VISIBLE, v<View>(R.id.emptySearchLayout).visibility)
        click(R.id.clearSearch)
        // An empty search lists the current folder again, and from inside Work the search covers
        // only Work.
        search("")
        assertEquals(View.GONE, v<View>(R.id.emptySearchLayout).visibility)
        assertEquals(listOf("Work", "Beam sizes"), names())
        openRow("Work")
        search("load")
        assertEquals(listOf("Beam load"), names())
    }

    @Test
    fun filterSpinnerOrdersTheListAndGridAndListSwitchTheLayout() {
        // The creation times 3, 2 and 1, plus an edit time of 9 on Anchors, make each order
        // distinct. Anchors is last edited yet oldest, so LastEdited gives Anchors, Beams,
        // Cladding while Newest gives Beams, Cladding, Anchors.
        add("Beams", time = 3)
        add("Cladding", time = 2)
        add("Anchors", time = 1, edited = 9)
        open()
        val orders =
            mapOf(
                FilterType.LastEdited to listOf("Anchors", "Beams", "Cladding"),
                FilterType.Newest to listOf("Beams", "Cladding", "Anchors"),
                FilterType.Oldest to listOf("Anchors", "Cladding", "Beams"),
                FilterType.Alphabetical to listOf("Anchors", "Beams", "Cladding"),
            )
        // A filter missing from the map gives null and fails, so the map must cover every
        // available value.
        FilterType.availableValues.forEachIndexed { index, type ->
            v<Spinner>(R.id.notesSpinner).setSelection(index)
            assertEquals(orders[type], names())
        }
        click(R.id.btnListView)
        assertFalse(recycler.layoutManager is GridLayoutManager)
        // In list mode a row's view type is the ordinal of the Linear draw type.
        assertEquals(FileDrawType.Linear.ordinal, row("Beams").itemViewType)
        click(R.id.btnGridView)
        assertTrue(recycler.layoutManager is GridLayoutManager)
    }

    @Test
    fun contextMenuRenamesDuplicatesSharesAndExportAllSharesEveryNote() {
        add("Rafters", add("Work", type = FileType.Folder), content = "<p>2x8</p>")
        add("Beams", content = "<p>steel</p>")
        open()
        // Item 101 leaves the row in name editing, which rename then completes.
        assertTrue(menu("Beams", 101))
        rename("Beams", "Joists")
        open()
        assertEquals(listOf("Work", "Joists"), names())

        assertTrue(menu("Work", 102))
        assertTrue(shown("Folder duplicated"))
        // The duplicate is named Work copy and carries its own Rafters child, read from the view
        // model's tree.
        assertEquals(listOf("Rafters"), viewModel.allFilesLiveData.value!!.single { it.name == "Work copy" }.children!!.map { it.name })

        // A folder's menu lacks item 104 while a note's has it. The shared file is the name, a
        // blank line, then the body without tags, so "<p>steel</p>" becomes "Joists\n\nsteel".
        assertFalse(menu("Work", 104))
        assertTrue(menu("Joists", 104))
        assertEquals("Joists\n\nsteel", shared())

        click(R.id.icMenu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The overflow popup's export item is fired through its click listener.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.export_all))
        idle()
        // Tapping discardButton in this dialog goes on to share one file holding every note,
        // including those inside folders.
        dialog<ExportAllNotesFragment>().tap(R.id.discardButton)
        assertTrue(shared().let { "Rafters\n\n2x8" in it && "Joists\n\nsteel" in it })
    }

    @Test
    fun moveModeMovesIntoTheChosenFolderCancelsAndAsksANewNameOnAClash() {
        val work = add("Work", type = FileType.Folder)
        val site = add("Site", type = FileType.Folder)
        // Deep holds a subfolder, so it can be a target for notes but can't itself go inside
        // another folder.
        add("Inner", add("Deep", type = FileType.Folder), FileType.Folder)
        add("Plan", site)
        add("Beams", site)
        val plan = add("Plan")
        val beams = add("Beams")
        open()
        assertTrue(menu("Beams", 103))
        assertEquals(View.VISIBLE, v<View>(R.id.moveLayout).visibility)
        // Move mode lists only the folders at the current level, and the move button stays
        // disabled until one is opened.
        assertEquals(setOf("Work", "Site", "Deep"), names().toSet())
        assertFalse(v<View>(R.id.moveButton).isEnabled)
        openRow("Work")
        click(R.id.moveButton)
        assertEquals(work, repository.getById(beams)!!.parentId)
        assertTrue(shown("Note moved"))
        // After the move the screen stays inside Work, where Beams now sits.
        assertEquals(listOf("Beams"), names())

        assertTrue(menu("Beams", 103))
        openRow("Site")
        // Cancel leaves the note where it was and returns to the folder the move started from.
        click(R.id.cancelButton)
        assertEquals(View.GONE, v<View>(R.id.moveLayout).visibility)
        assertEquals("Work", text(R.id.txtSubtitle))

        click(R.id.icBack)
        assertTrue(menu("Deep", 103))
        openRow("Work")
        // Deep, having a subfolder, can't go inside Work, so the button stays disabled.
        assertFalse(v<View>(R.id.moveButton).isEnabled)
        click(R.id.cancelButton)

        // Site already holds a Plan, so the move asks for a new name and then saves both the new
        // parent and the name.
        assertTrue(menu("Plan", 103))
        openRow("Site")
        click(R.id.moveButton)
        dialog<FolderNameDialogFragment>().apply {
            requireView().findViewById<EditText>(R.id.edtName).setText("Plan 2")
            tap(R.id.saveButton)
        }
        assertEquals(site, repository.getById(plan)!!.parentId)
        assertEquals("Plan 2", repository.getById(plan)!!.name)

        click(R.id.icBack)
        openRow("Work")
        assertTrue(menu("Beams", 103))
        openRow("Site")
        click(R.id.moveButton)
        // Cancelling the name dialog cancels the whole move.
        dialog<FolderNameDialogFragment>().tap(R.id.cancelButton)
        assertEquals(work, repository.getById(beams)!!.parentId)
        assertEquals("Work", text(R.id.txtSubtitle))
    }

    @Test
    fun deleteAsksFirstAndRemovesNotesAndFoldersWithTheirContents() {
        add("Rafters", add("Work", type = FileType.Folder))
        add("Old", type = FileType.Folder)
        add("Beams")
        open()
        // Item 105 opens a confirmation that names the item. Cancel keeps all three rows.
        assertTrue(menu("Beams", 105))
        dialog<DeleteOptionDialogFragment>().apply {
            assertTrue(requireView().findViewById<TextView>(R.id.descDialog).text.contains("Beams"))
            tap(R.id.cancelButton)
        }
        assertEquals(3, names().size)
        menu("Beams", 105)
        dialog<DeleteOptionDialogFragment>().tap(R.id.discardButton)
        // An empty folder gets a delete dialog titled for folders. A folder with contents gets a
        // separate dialog, and confirming it removes its children too, leaving the repository
        // empty.
        menu("Old", 105)
        dialog<DeleteOptionDialogFragment>().apply {
            assertEquals("Delete Folder", requireView().findViewById<TextView>(R.id.titleDeleteItem).text)
            tap(R.id.discardButton)
        }
        menu("Work", 105)
        dialog<DeleteNotEmptyFolderFragment>().tap(R.id.discardButton)
        assertEquals(emptyList<String>(), names())
        assertEquals(0, repository.countAll())
    }

    /** Drags a row over another and drops it, as ItemTouchHelper calls its callback, with a layout pass between. */
    private fun drag(name: String, onto: String) {
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // ItemTouchHelper keeps its callback in a private field, read here by reflection so the
        // drag steps can be called directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val from = row(name)
        // The order follows a real drag: select, move over the target, then clearView to end it,
        // with idling between.
        callback.onSelectedChanged(from, ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(recycler, from, row(onto))
        idle()
        callback.clearView(recycler, from)
        idle()
    }

    @Test
    fun draggingARowOntoAFolderMovesItThereUnlessTheDepthRuleForbids() {
        val work = add("Work", type = FileType.Folder)
        add("Inner", add("Deep", type = FileType.Folder), FileType.Folder)
        val beams = add("Beams")
        open()
        drag("Beams", "Work")
        assertEquals(work, repository.getById(beams)!!.parentId)
        // Deep contains a folder, so dropping it onto Work is refused with a message, and both
        // stay at the root.
        drag("Deep", "Work")
        assertTrue(shown(context.getString(R.string.desc_unable_to_move)))
        assertEquals(setOf("Work", "Deep"), names().toSet())
        // The refused drop shows the rows in the list's order again, so a row's menu acts on its own item.
        names().forEachIndexed { i, name -> assertTrue(shown(name!!, recycler.findViewHolderForLayoutPosition(i)!!.itemView)) }
        // Chooses the on-screen child by what it shows rather than by adapter position, then
        // checks that the delete dialog names Deep.
        val menu = ContextMenuBuilder(activity)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.single { shown("Deep", it) }.createContextMenu(menu)
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(105))
        idle()
        assertTrue(dialog<DeleteNotEmptyFolderFragment>().requireView().findViewById<TextView>(R.id.descDialog).text.contains("Deep"))
    }
}
