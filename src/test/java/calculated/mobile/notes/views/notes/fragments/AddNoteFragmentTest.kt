/*
 * Robolectric tests that drive the note editor through NotesActivity the way a user would, with
 * clicks, taps, back presses and the body HTML the editor reports. Each test then checks what the
 * view model stored and what the list shows. Every helper action ends by idling the main looper
 * for a second, so posted work and fragment transactions finish before the next assertion. Each
 * test instance builds its own activity and its NotesViewModel, and a test that needs an existing
 * note stores it straight through the view model.
 */
package calculated.mobile.notes.views.notes.fragments

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.R
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.shared.utils.RichEditor
import calculated.mobile.notes.views.notes.adapters.FilesAdapter
import calculated.mobile.notes.views.notes.dialogs.AddLinkDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DeleteNoteDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DialogMovedDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DiscardChangesDialogFragment
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel
import com.zenvavo.laurene.ui.activity.NotesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddNoteFragmentTest {
    private val activity = Robolectric.buildActivity(NotesActivity::class.java).setup().get()
    private val viewModel = ViewModelProvider(activity)[NotesViewModel::class.java]

    /**
     * Runs the main-looper tasks that fall due within one simulated second, so delayed posts and
     * LiveData dispatches complete before the test goes on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    /**
     * Null when no editor fragment is attached, and also when more than one is.
     */
    private fun editorFragment() = activity.supportFragmentManager.fragments.filterIsInstance<AddNoteFragment>().singleOrNull()

    /**
     * The dialog is looked up among the given fragment's children. The !! and single() fail the
     * test when that fragment is gone or the dialog is missing or shown twice.
     */
    private inline fun <reified T : DialogFragment> dialog(from: androidx.fragment.app.Fragment?): T =
        from!!.childFragmentManager.fragments.filterIsInstance<T>().single()

    private fun clickIn(dialog: DialogFragment, id: Int) {
        dialog.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads the list the adapter was last given, so it reflects what the screen shows after
     * idling, not the stored data.
     */
    private fun rows() = (find<RecyclerView>(R.id.filesRecycler).adapter as FilesAdapter).currentList

    /** Opens the listed item with that name as a user taps its row. */
    private fun open(name: String) {
        val recycler = find<RecyclerView>(R.id.filesRecycler)
        // When no row has that name, indexOfFirst gives -1, no view holder is found and the !!
        // fails the test.
        val position = rows().indexOfFirst { it.name == name }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun tapBody() {
        val allWindow = find<View>(R.id.allWindow)
        // A down and an up at the same point inside the overlay make one tap; the point only needs
        // to fall within the view.
        allWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 30f, 0))
        allWindow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20f, 30f, 0))
        idle()
    }

    /** What the editor's page reports after the user typed. */
    private fun typeBody(html: String) {
        find<RichEditor>(R.id.editor).onChange(html)
        idle()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun storedNote(content: String = "<p>old</p>"): FileModel {
        // saveNote hands back the stored note with its id, which the tests use to read it again
        // later.
        val note = viewModel.saveNote(FileModel(name = "Plan", content = content))!!
        idle()
        return note
    }

    @Test
    fun newNoteLeftWithBackIsListedInItsFolderAndReopens() {
        viewModel.createEmptyFolder()
        idle()
        open("New Folder")
        // Posting Unit to this LiveData is how the screen is told to open an empty editor.
        viewModel.openAddNoteLiveData.value = Unit
        idle()
        assertTrue(find<EditText>(R.id.noteTitleEdit).hasFocus())
        // The editor's buttons show their words in the notes text colour, not white on the white page.
        for (id in listOf(R.id.backButton, R.id.moveButton, R.id.discardButton, R.id.deleteButton, R.id.linkButton)) {
            assertEquals(activity.getColor(R.color.notes_text), find<TextView>(id).currentTextColor)
        }
        find<EditText>(R.id.noteTitleEdit).setText("Groceries")
        typeBody("<p>Milk</p>")
        // Leaving with back saves the note into the folder opened above.
        back()

        val listed = rows().single()
        assertEquals("Groceries", listed.name)
        assertEquals(viewModel.currentFolder!!.id, listed.parentId)
        open("Groceries")
        assertEquals("Groceries", find<EditText>(R.id.noteTitleEdit).text.toString())
        assertEquals("<p>Milk</p>", find<RichEditor>(R.id.editor).getHtml())
    }

    @Test
    fun emptyNewNoteIsNotKept() {
        viewModel.openAddNoteLiveData.value = Unit
        idle()
        back()
        assertNull(editorFragment())
        assertTrue(rows().isEmpty())
    }

    @Test
    fun existingNoteOpensForReadingAndKeepsOnlyKeptChanges() {
        val note = storedNote()
        open("Plan")
        assertEquals(View.VISIBLE, find<View>(R.id.allWindow).visibility)
        tapBody()
        assertEquals(View.GONE, find<View>(R.id.allWindow).visibility)
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)

        typeBody("<p>new</p>")
        click(R.id.discardButton)
        // The first discard only opens a confirmation. The dialog's own discard button closes the
        // editor without saving, so the stored content stays "<p>old</p>".
        clickIn(dialog<DiscardChangesDialogFragment>(editorFragment()), R.id.discardButton)
        assertNull(editorFragment())
        assertEquals("<p>old</p>", viewModel.getFile(note.id)!!.content)

        open("Plan")
        tapBody()
        typeBody("<p>new</p>")
        // Unlike discard, back keeps the edit.
        back()
        assertEquals("<p>new</p>", viewModel.getFile(note.id)!!.content)
    }

    @Test
    fun deleteFromEditorAsksFirst() {
        val note = storedNote()
        open("Plan")
        click(R.id.deleteButton)
        clickIn(dialog<DeleteNoteDialogFragment>(editorFragment()), R.id.cancelButton)
        assertTrue(editorFragment() != null)
        assertTrue(viewModel.getFile(note.id) != null)

        click(R.id.deleteButton)
        clickIn(dialog<DeleteNoteDialogFragment>(editorFragment()), R.id.deleteButton)
        assertNull(editorFragment())
        assertNull(viewModel.getFile(note.id))
        assertTrue(rows().isEmpty())
    }

    private fun addLink(text: String, url: String) {
        click(R.id.linkButton)
        val dialog = dialog<AddLinkDialogFragment>(editorFragment())
        dialog.requireView().findViewById<EditText>(R.id.linkTitleEdit).setText(text)
        dialog.requireView().findViewById<EditText>(R.id.linkUrlEdit).setText(url)
        clickIn(dialog, R.id.addButton)
    }

    @Test
    fun linkFromDialogIsSavedAndNeedsAnAddress() {
        val note = storedNote("")
        open("Plan")
        tapBody()
        addLink("Site", "https://example.com/a?b=1&c=2")
        // A link with an empty address adds nothing, so only the first link reaches the content,
        // with its & stored escaped as &amp;.
        addLink("Nowhere", "")
        back()
        assertEquals("<a href=\"https://example.com/a?b=1&amp;c=2\">Site</a>", viewModel.getFile(note.id)!!.content)
    }

    @Test
    fun moveFromEditorCancelReopensAndMoveNamesTheFolder() {
        viewModel.createEmptyFolder()
        idle()
        viewModel.openAddNoteLiveData.value = Unit
        idle()
        find<EditText>(R.id.noteTitleEdit).setText("Plan")
        click(R.id.moveButton)
        // The move button hands the unsaved note to the view model's move state and closes the
        // editor, so the list switches to choosing a folder.
        val note = viewModel.moveFile!!
        assertNull(editorFragment())
        assertEquals(View.VISIBLE, find<View>(R.id.moveLayout).visibility)
        assertEquals(listOf("New Folder"), rows().map { it.name })

        // Cancelling the move reopens the editor with the title typed before.
        click(R.id.cancelButton)
        assertEquals("Plan", find<EditText>(R.id.noteTitleEdit).text.toString())

        click(R.id.moveButton)
        open("New Folder")
        click(R.id.moveButton)
        val folder = viewModel.currentFolder!!
        assertEquals(folder.id, viewModel.getFile(note.id)!!.parentId)
        val notesFragment = activity.supportFragmentManager.fragments.filterIsInstance<NotesFragment>().single()
        // The moved notice belongs to the notes screen, because the editor has already closed.
        val moved = dialog<DialogMovedDialogFragment>(notesFragment)
        assertEquals("Moved to New Folder", moved.requireView().findViewById<TextView>(R.id.dialogDesc).text.toString())
    }
}
