/*
 * Edits one note, made of a title field and an HTML rich-text editor, loaded through the shared
 * view model by the "note_id" argument. The body is covered by allWindow, a touch layer. A tap on
 * that layer, or Next on the title, hides it, shows the tools and focuses the editor, either at
 * the tap point or at the end of the text. Keyboard changes arrive through a layout listener on
 * the root. Back and the back button store a changed note through the view model and pop this
 * fragment. Discard, delete and link open child dialogs, which answer through view-model events or
 * through insertLink.
 */
package calculated.mobile.notes.views.notes.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import calculated.mobile.notes.databinding.FragmentAddNoteBinding
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.shared.utils.KeyboardStateListener
import calculated.mobile.notes.shared.utils.hideKeyboard
import calculated.mobile.notes.views.notes.dialogs.DeleteNoteDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DiscardChangesDialogFragment
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel

/**
 * The note editor: the title and the HTML body of one note (a new one when no id is given).
 * Leaving with back saves a changed note into the folder the notes list shows.
 */
class AddNoteFragment : Fragment() {
    internal val TAG = "AddNoteFragment"
    internal var binding: FragmentAddNoteBinding? = null
    internal var keyboardStateListener: KeyboardStateListener? = null
    /**
     * insertLink focuses the editor at these coordinates before inserting a link. Like the other
     * internal fields, they are open to code outside this class.
     */
    internal var cursorX = 0.0
    internal var cursorY = 0.0
    /**
     * The editor's scroll offset, taken just before focusAt on a tap and kept for the runnable
     * posted after it.
     */
    internal var scrollY = 0
    /**
     * Decides whether the tools show when the keyboard opens; it is cleared whenever the keyboard
     * closes.
     */
    internal var toolsVisible = false
    /**
     * The last state passed to onKeyboardChanged, used to ignore repeated layout callbacks that
     * carry the same state.
     */
    private var keyboardShown = false

    /**
     * Bundle.getLong gives -1 for the null id of a new note.
     */
    private val noteId: Long? by lazy { arguments?.getLong("note_id", -1L)?.takeIf { it != -1L } }
    private val hasFolders: Boolean by lazy { arguments?.getBoolean("has_folders", false) ?: false }
    private val moveMode: Boolean by lazy { arguments?.getBoolean("move_mode", false) ?: false }
    private val shouldBeActive: Boolean by lazy { arguments?.getBoolean("should_be_active", false) ?: false }

    /**
     * Shared with the activity, so the notes list sees the saved note and the move state.
     */
    private val viewModel: NotesViewModel by activityViewModels {
        // The factory runs only when the activity has no NotesViewModel yet.
        InitializerViewModelFactoryBuilder()
            .apply {
                addInitializer(NotesViewModel::class) {
                    AddNoteViewModelInitializer(this@AddNoteFragment).createViewModel(this)
                }
            }
            .build()
    }

    /**
     * The stored note; null for a new note until it is first saved.
     */
    private var note: FileModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentAddNoteBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        // Removed before the binding is dropped, so the view tree stops holding the listener and,
        // through it, this fragment.
        binding?.root?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardStateListener)
        keyboardStateListener = null
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // getFile answers at once. A null id, or an id that is no longer stored, leaves note null
        // and the editor empty, as for a new note.
        note = noteId?.let { viewModel.getFile(it) }
        binding.noteTitleEdit.setText(note?.name)
        binding.editor.setHtml(note?.content.orEmpty())
        // Moving needs a folder to move to.
        binding.moveButton.visibility = if (hasFolders) View.VISIBLE else View.GONE
        setListeners(binding)
        // Child dialogs report through these two events, and each handler pops this editor.
        viewModel.discardChangesLiveData.observe(viewLifecycleOwner, FunctionObserver(::onDiscardChanges))
        viewModel.noteOptionsCompletedLiveData.observe(viewLifecycleOwner, FunctionObserver(::onNoteOptionsCompleted))
        // The body stays covered by allWindow until it is edited: a new note starts at its title,
        // an active note at the end of its body, any other is read until a tap.
        binding.allWindow.visibility = View.VISIBLE
        if (shouldBeActive) {
            if (note == null) binding.root.post(InitEditModeFocusRunnable(binding)) else editBody(binding, null)
        }
    }

    private fun setListeners(binding: FragmentAddNoteBinding) {
        listenKeyboard(binding)
        // Tied to the view's lifecycle, so the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { saveAndLeave() }
        binding.backButton.setOnClickListener { saveAndLeave() }
        // The layer consumes every touch; only the lifting of a finger starts editing, at that
        // event's position.
        binding.allWindow.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) editBody(binding, event)
            true
        }
        // Only Next is consumed; other IME actions keep their default handling.
        binding.noteTitleEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) editBody(binding, null)
            actionId == EditorInfo.IME_ACTION_NEXT
        }
        binding.discardButton.setOnClickListener {
            // An unchanged note has nothing to discard, so it leaves at once. Otherwise the dialog
            // asks first and answers through discardChangesLiveData.
            if (changedNote() == null) {
                leave()
            } else {
                DiscardChangesDialogFragment.newInstance(note?.id, binding.noteTitleEdit.text.toString())
                    .show(childFragmentManager, null)
            }
        }
        binding.deleteButton.setOnClickListener {
            DeleteNoteDialogFragment.newInstance(note?.id, binding.noteTitleEdit.text.toString(), moveMode)
                .show(childFragmentManager, null)
        }
        binding.moveButton.setOnClickListener {
            // An empty new note is not stored, so there is nothing to move.
            val stored = saveNote() ?: return@setOnClickListener
            viewModel.moveFile = stored
            // The note's own folder is recorded on cancelMoveLevel before move mode opens.
            viewModel.cancelMoveLevel.value = stored.parent
            // Cancel reopens the note through moveModeFromNote, since leaving move mode clears newNoteToMove.
            viewModel.moveModeFromNote = stored.id
            // Only a note created in this editor is kept on newNoteToMove; a note opened by id is
            // not.
            if (noteId == null) viewModel.newNoteToMove = stored
            viewModel.openMoveModeLiveData.value = Unit
            leave()
        }
        binding.linkButton.setOnClickListener {
            // The cursor position arrives before the dialog closes; the link goes there.
            binding.editor.post(CursorPositionRunnable(binding.editor, this))
            binding.root.post(SetListenersLinkDialogRunnable(binding, this, "", ""))
        }
    }

    private fun listenKeyboard(binding: FragmentAddNoteBinding) {
        keyboardStateListener = KeyboardStateListener(binding.root, ::onKeyboardChanged).also {
            binding.root.viewTreeObserver.addOnGlobalLayoutListener(it)
        }
    }

    /**
     * Once the keyboard closes, the body is read again until the next tap.
     */
    private fun onKeyboardChanged(isShown: Boolean) {
        val binding = binding ?: return
        // Layout callbacks repeat while the keyboard state holds. For example, shown, shown,
        // hidden reaches the branches below only twice.
        if (keyboardShown == isShown) return
        keyboardShown = isShown
        if (isShown) {
            binding.toolsLayout.visibility = if (toolsVisible) View.VISIBLE else View.GONE
        } else {
            toolsVisible = false
            binding.toolsLayout.visibility = View.GONE
            // Posted, so it runs after the current layout pass has finished.
            binding.root.post(SetListenersShowAllWindowRunnable(binding))
        }
    }

    /**
     * Starts editing the body with the cursor where the tap on allWindow was, keeping the
     * scroll offset; without a tap, at the end of the text, scrolled to the bottom.
     */
    private fun editBody(binding: FragmentAddNoteBinding, tap: MotionEvent?) {
        // The layer is hidden first, so later touches reach the editor.
        binding.allWindow.visibility = View.GONE
        binding.toolsLayout.visibility = View.VISIBLE
        binding.editor.requestFocus()
        if (tap != null) {
            // The tap's pixel coordinates are divided by the screen density before focusAt: x =
            // 300 px at density 3.0 becomes 100.0.
            val density = resources.displayMetrics.density.toDouble()
            scrollY = binding.editor.scrollY
            binding.editor.focusAt(tap.x / density, tap.y / density)
            binding.root.post(InitEditModeScrollRunnable(binding, this))
        } else {
            binding.editor.focusAt(-1.0, -1.0)
            binding.root.post(SetListenersScrollRunnable(binding))
        }
        // Posted last, so in the main thread's queue it runs after the focus and scroll runnables
        // posted above.
        binding.root.post(SetListenersShowKeyboardRunnable(this, binding))
    }

    /**
     * Called by AddLinkDialogFragment when it closes. An empty address makes no link; an empty
     * text shows the address.
     */
    internal fun insertLink(title: String, url: String) {
        val binding = binding ?: return
        // ("", "u") inserts a link shown as "u"; ("Docs", "") inserts nothing.
        if (url.isNotEmpty()) {
            binding.editor.focusAt(cursorX, cursorY)
            binding.editor.insertLink(url, title.ifEmpty { url })
        }
        listenKeyboard(binding)
        // Runs 300 ms later on the main thread, after any link is already in place.
        binding.root.postDelayed(SetListenersShowAllWindowLaterRunnable(binding), 300)
    }

    /**
     * The note as shown, when it differs from the stored one; null when it does not, or when a
     * new note is still empty.
     */
    private fun changedNote(): FileModel? {
        val binding = binding ?: return null
        val title = binding.noteTitleEdit.text.toString()
        val content = binding.editor.getHtml()
        val stored = note
        // A new note whose title and body are both blank does not count as a change, so leaving it
        // stores nothing.
        if (stored == null && title.isBlank() && content.isBlank()) return null
        // A null stored name or content compares as an empty string, so an empty editor matches
        // it.
        if (stored != null && stored.name.orEmpty() == title && stored.content.orEmpty() == content) return null
        // A new note is placed in the folder the list currently shows, which is null at the root.
        return (stored?.copy() ?: FileModel(parentId = viewModel.currentFolder?.id)).apply {
            name = title
            this.content = content
        }
    }

    /**
     * Stores a changed note and returns the stored note.
     */
    private fun saveNote(): FileModel? {
        // When the view model returns null, as for a blank new note, the previous value of note
        // stays.
        changedNote()?.let { note = viewModel.saveNote(it) ?: note }
        return note
    }

    private fun saveAndLeave() {
        // Saving first means saveNote's getFiles has already refreshed the list by the time the
        // editor pops.
        saveNote()
        leave()
    }

    private fun leave() {
        binding?.root?.hideKeyboard()
        parentFragmentManager.popBackStack()
    }

    private fun onDiscardChanges(event: Unit?) {
        event ?: return
        // Reset before leaving, so a later editor observing the same activity-scoped LiveData does
        // not act on this event again.
        viewModel.discardChangesLiveData.value = null
        leave()
    }

    private fun onNoteOptionsCompleted(event: Unit?) {
        event ?: return
        viewModel.noteOptionsCompletedLiveData.value = null
        leave()
    }

    companion object {
        fun newInstance(note: Long?, hasFolders: Boolean, moveMode: Boolean, shouldBeActive: Boolean) =
            AddNoteFragment().apply {
                arguments = bundleOf(
                    "note_id" to note,
                    "has_folders" to hasFolders,
                    "move_mode" to moveMode,
                    "should_be_active" to shouldBeActive,
                )
            }
    }
}
