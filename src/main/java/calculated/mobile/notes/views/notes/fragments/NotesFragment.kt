/*
 * Shows the contents of the current folder as a grid or list of folders and notes, driven by an
 * activity-scoped NotesViewModel whose LiveData streams supply the file list, the folder count and
 * single-shot events. User actions come from adapter callbacks, context menu items, toolbar
 * buttons, the filter spinner, search and drag and drop, and are passed to the view model, usually
 * with the current move mode. Results come back through observers, most of which handle only
 * non-null values and then reset their LiveData to null. Move mode detaches the drag helpers and
 * hides search and adding while the user browses to a destination folder, and it ends through
 * exitMoveMode. The list observer recounts folders and notes, submits the list, and then uses
 * delayed posts to scroll to and refocus a row whose name is being edited; repositionPending,
 * pendingScrollPosition, keyboardShown and scrollOffsets coordinate that work.
 */
package calculated.mobile.notes.views.notes.fragments

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.FragmentNotesBinding
import calculated.mobile.notes.model.FileDrawType
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.model.FilterType
import calculated.mobile.notes.shared.dataStore.cache.PreferencesManager
import calculated.mobile.notes.shared.utils.FirebaseEventBuilder
import calculated.mobile.notes.shared.utils.KeyboardStateListener
import calculated.mobile.notes.shared.utils.hideKeyboard
import calculated.mobile.notes.shared.utils.openFragment
import calculated.mobile.notes.shared.utils.setSafeOnClickListener
import calculated.mobile.notes.views.notes.adapters.FilesAdapter
import calculated.mobile.notes.views.notes.adapters.FilterSpinnerAdapter
import calculated.mobile.notes.views.notes.dialogs.AddFileDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DeleteNotEmptyFolderFragment
import calculated.mobile.notes.views.notes.dialogs.DeleteOptionDialogFragment
import calculated.mobile.notes.views.notes.dialogs.DialogMovedDialogFragment
import calculated.mobile.notes.views.notes.dialogs.ExportAllNotesFragment
import calculated.mobile.notes.views.notes.dialogs.FolderNameDialogFragment
import calculated.mobile.notes.views.notes.dialogs.GoogleDriveDialogFragment
import calculated.mobile.notes.views.notes.viewModel.NotesViewModel
import com.google.android.material.snackbar.Snackbar

class NotesFragment : Fragment() {
    /**
     * Assigned in onCreateView once the adapter, layout manager and grid drag helper are in place,
     * and cleared in onDestroyView. Every use goes through a safe call because posted and delayed
     * runnables can run after the view is gone.
     */
    internal var binding: FragmentNotesBinding? = null
    /**
     * Scoped to the activity, so other fragments that request the same view model type from that
     * activity share this instance. The factory runs only when the activity's store has no
     * instance yet, and it builds the view model through NotesViewModelInitializer with this
     * fragment.
     */
    private val viewModel: NotesViewModel by activityViewModels {
        viewModelFactory {
            initializer {
                NotesViewModelInitializer(this@NotesFragment).createViewModel(this)
            }
        }
    }
    private var filterAdapter: FilterSpinnerAdapter? = null
    /**
     * Created in onCreateView and recreated in applyDrawType only if it is null. Its currentList
     * is the list that context-menu group ids and drag positions index into.
     */
    private var filesAdapter: FilesAdapter? = null
    /**
     * Set after a drag-and-drop move passes the view model's check. The next non-empty list clears
     * the adapter and rebuilds the recycler before the new list is submitted, and then this flag
     * is cleared.
     */
    private var reloadPending = false
    /**
     * Added as a global layout listener on the root in setupListeners and removed from the same
     * tree observer in onDestroyView.
     */
    private var keyboardListener: KeyboardStateListener? = null
    /**
     * Last keyboard state the listener reported. It lets repeated callbacks be ignored, and while
     * it is false a name field that still holds text may be refocused.
     */
    private var keyboardShown = false

    /**
     * Set by startMove and by every filter change after the first. The next list the observer gets
     * refocuses the row at pendingScrollPosition instead of scrolling to a newly flagged item, and
     * clears it.
     */
    private var repositionPending = false
    /**
     * Search field cursor saved in onPause. It is null until the first pause.
     */
    private var searchCursor: Int? = null
    /**
     * Vertical scroll offsets keyed by folder id, with -1 standing for the root. openFolder and
     * onItemMoved write them, and the list observer applies and removes one when a list arrives
     * with a flagged row.
     */
    private val scrollOffsets = mutableMapOf<Long, Int>()

    /**
     * Index of the first row flagged needToEdit in the last list that was not a repositioning
     * pass, or -1 when none is flagged. The delayed refocus checks it still matches, and the
     * keyboard listener consumes it when the keyboard opens.
     */
    private var pendingScrollPosition = -1

    /**
     * The row's position in currentList arrives as the item's groupId and the action as its
     * itemId. Each handled branch returns false when the adapter is gone and true otherwise, and
     * unknown ids fall back to the default handling.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens the row in the note editor after leaving move mode.
            100 ->
                {
                    val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                    openFile(file)
                    true
                }
            101 ->
                {
                    val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                    // Flags the row for name editing both on the local copy and on the adapter's
                    // list entry. The adapter then rebinds that row, and scrollToPosition brings
                    // it into view after its one-second delay.
                    file.needToEdit = 1
                    filesAdapter?.currentList?.get(item.groupId)?.needToEdit = 1
                    filesAdapter?.notifyItemChanged(item.groupId)
                    scrollToPosition(item.groupId)
                    true
                }
            102 ->
                {
                    val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                    duplicateFile(file)
                    true
                }
            103 -> {
                val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                startMove(file)
                true
            }
            104 -> {
                val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                shareNote(file)
                true
            }
            105 -> {
                val file = (filesAdapter?.currentList?.get(item.groupId)) ?: return false
                confirmDelete(file)
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    /**
     * Smooth scrolls after a 1000 ms delay. The runnable reads binding again, so it does nothing
     * if the view was destroyed in the meantime.
     */
    private fun scrollToPosition(position: Int) {
        binding?.filesRecycler?.postDelayed(
            {
                binding?.filesRecycler?.smoothScrollToPosition(position)
            },
            1000,
        )
    }

    /**
     * Both callbacks and both helpers are built lazily once per fragment and reused across
     * recreated views. The view toggles, startMove, exitMoveMode and the move-mode observer choose
     * which helper is attached.
     */
    private val gridItemTouchCallback: GridItemTouchCallback by lazy { GridItemTouchCallback() }
    private val listItemTouchCallback: ListItemTouchCallback by lazy { ListItemTouchCallback() }
    private val gridTouchHelper: ItemTouchHelper by lazy { ItemTouchHelper(gridItemTouchCallback) }
    private val listTouchHelper: ItemTouchHelper by lazy { ItemTouchHelper(listItemTouchCallback) }

    /**
     * True while the user picks a destination. It is set by startMove and by the openMoveMode
     * observer, cleared only in exitMoveMode, and passed along with most view-model calls.
     */
    private var moveMode = false

    /**
     * The adapter receives this fragment's handlers as function references. The recycler starts as
     * a two-column grid with the grid drag helper attached, which matches btnGridView being marked
     * selected in onViewCreated. binding is stored before setupSpinner runs, because setupSpinner
     * reads it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FragmentNotesBinding.inflate(inflater, container, false)
        filesAdapter =
            FilesAdapter(
                ::finishEditing,
                ::openFolder,
                ::openNote,
                ::confirmDelete,
                ::updateFolder,
                ::scrollToPosition,
                ::duplicateFile,
                ::shareNote,
                ::openFile,
                ::startMove,
            )
        binding.filesRecycler.adapter = filesAdapter
        binding.filesRecycler.layoutManager =
            GridLayoutManager(
                requireContext(),
                2,
                GridLayoutManager.VERTICAL,
                false,
            )
        filesAdapter?.setDrawType(FileDrawType.Grid)
        gridTouchHelper.attachToRecyclerView(binding.filesRecycler)
        this.binding = binding
        setupSpinner()
        return this.binding?.root
    }

    /**
     * Removes the keyboard listener while binding still gives access to the root's tree observer,
     * and only then drops binding. The adapter and touch helpers are kept for the next view.
     */
    override fun onDestroyView() {
        binding?.root?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        keyboardListener = null
        binding = null
        super.onDestroyView()
    }

    /**
     * Remembers where the search cursor was so onResume can put it back.
     */
    override fun onPause() {
        super.onPause()
        binding?.edtSearch?.let { searchCursor = it.selectionStart }
    }

    /**
     * Restores the cursor right away and once more from a posted runnable. Both restores require
     * the saved value to lie within 0..text length, so a saved 5 is dropped when the field now
     * holds 3 characters.
     */
    override fun onResume() {
        super.onResume()
        searchCursor?.let { cursor ->
            binding?.edtSearch?.let { edt ->
                if (cursor in 0..edt.text.length) edt.setSelection(cursor)
            }
        }
        binding?.edtSearch?.post {
            val cursor = searchCursor ?: return@post
            binding?.edtSearch?.let { edt ->
                if (cursor in 0..edt.text.length) edt.setSelection(cursor)
            }
        }
    }

    /**
     * The back callback is bound to viewLifecycleOwner, so it is removed when the view is
     * destroyed. Each back press is handed to the view model together with the current move mode.
     */
    override fun onStart() {
        super.onStart()
        (activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    viewModel.doBack(moveMode)
                }
            },
        )
    }

    /**
     * setupObservers and setupListeners rely on binding from onCreateView. The back icon is shown
     * when the view model's checkHashBackButton returns true.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        checkVersionChanged()
        setupObservers()
        setupListeners()
        binding?.icBack?.visibility = if (viewModel.checkHashBackButton()) View.VISIBLE else View.GONE
        // The invisible toolbar view follows the back icon. INVISIBLE keeps its space while the
        // icon shows, and GONE removes it otherwise.
        if (binding?.icBack?.visibility == View.VISIBLE) {
            binding?.invisibleToolbarView?.visibility = View.INVISIBLE
        } else {
            binding?.invisibleToolbarView?.visibility = View.GONE
        }
        binding?.btnGridView?.isSelected = true
        // Replaces the search field's input type with just these two flags.
        binding?.edtSearch?.inputType =
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it stops when the view is destroyed and is
     * added again for a new view. Clearing a consumed event matters because LiveData delivers its
     * current value to each new observer.
     */
    private fun setupObservers() {
        // A null count is treated as having folders. At the root, moving a note is offered only
        // when the count is non-zero or null, while inside a folder it is always offered. For
        // example, a count of 0 at the root disables note moves and sets the has-folder-in-root
        // flag to false, and a count of 3 enables both.
        viewModel.allFoldersCountLiveData.observe(viewLifecycleOwner) { folderCount ->
            if (viewModel.currentFolder == null) {
                filesAdapter?.setHasEnabledMoveForNote(folderCount == null || folderCount != 0)
            } else {
                filesAdapter?.setHasEnabledMoveForNote(true)
            }
            filesAdapter?.setHasFolderInRoot(folderCount == null || folderCount != 0)
            filesAdapter?.setFoldersCountInRoot(folderCount)
        }

        viewModel.allFilesLiveData.observe(viewLifecycleOwner) { list ->
            if (moveMode) {
                if (viewModel.moveFile?.type == FileType.Folder) {
                    if (viewModel.moveFile?.parent?.id == viewModel.currentFolder?.id) {
                        binding?.moveButton?.isEnabled = false
                    } else {
                        binding?.moveButton?.isEnabled = canMoveTo(viewModel.moveFile)
                    }
                } else {
                    binding?.moveButton?.isEnabled =
                        viewModel.moveFile?.parent?.id != viewModel.currentFolder?.id
                }
            }
            filesAdapter?.setMoveMode(moveMode)
            updateSearchHint()
            updateToolbar()
            // An empty list shows zero counts and clears the adapter. While the search field has
            // text, the window also stops resizing for the keyboard.
            if (list.isEmpty()) {
                updateEmptyState(true)
                if (moveMode) {
                    binding?.foldersCount?.text = getString(R.string.folders_count, 0)
                } else {
                    binding?.foldersCount?.text =
                        getString(R.string.folders_and_files_count, 0, 0)
                }
                filesAdapter?.submitList(null)
                if (!binding
                        ?.edtSearch
                        ?.text
                        .isNullOrEmpty()
                ) {
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                }
            } else {
                // A non-empty list puts the window back into resize mode for the soft keyboard.
                activity?.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                )
                // After a drag move, the old rows are dropped and the recycler gets a fresh layout
                // manager for the selected view type before the new list goes in.
                if (reloadPending) {
                    filesAdapter?.submitList(null)
                    applyDrawType(
                        if (binding?.btnGridView?.isSelected ==
                            true
                        ) {
                            FileDrawType.Grid
                        } else {
                            FileDrawType.Linear
                        },
                    )
                    reloadPending = false
                }
                updateEmptyState(false)
                var folderCount = 0
                list.forEach {
                    if (it.type == FileType.Folder) {
                        folderCount += 1
                    }
                }
                // Rows flagged needToEdit are collected here and passed to updateEditedFolder once
                // the list has been submitted.
                val toBeSavedFolders = mutableListOf<FileModel>()
                list.forEach {
                    if (it.needToEdit == 1) {
                        toBeSavedFolders.add(it)
                    }
                }
                // Every item that is not a folder counts as a file.
                val fileCount = list.size - folderCount
                // In move mode only folders are counted, using the singular string for exactly
                // one. Otherwise the singular and plural forms are chosen per count. For example,
                // 2 folders and 1 note use folders_and_file_count, 1 and 3 use
                // folder_and_files_count, 1 and 1 use folder_and_file_count, and 0 and 0 use
                // folders_and_files_count.
                binding?.foldersCount?.text =
                    if (moveMode) {
                        folderCount.let {
                            if (it == 1) {
                                getString(R.string.folder_count, it)
                            } else {
                                getString(
                                    R.string.folders_count,
                                    it,
                                )
                            }
                        }
                    } else {
                        if (folderCount != 1 && fileCount == 1) {
                            getString(
                                R.string.folders_and_file_count,
                                folderCount,
                                fileCount,
                            )
                        } else if (folderCount == 1 && fileCount != 1) {
                            getString(
                                R.string.folder_and_files_count,
                                folderCount,
                                fileCount,
                            )
                        } else if (folderCount == 1 && fileCount == 1) {
                            getString(
                                R.string.folder_and_file_count,
                                folderCount,
                                fileCount,
                            )
                        } else {
                            getString(
                                R.string.folders_and_files_count,
                                folderCount,
                                fileCount,
                            )
                        }
                    }
                filesAdapter?.submitList(list)

                // Normal path. The first flagged row is remembered, any offset saved for this
                // folder is applied, and the list scrolls to that row.
                if (!repositionPending) {
                    val position = list.indexOfFirst { it.needToEdit == 1 }
                    Log.e("filesRecycler", "position to be scroll is $position")
                    // Storing -1 when no row is flagged also keeps the keyboard listener from
                    // scrolling.
                    pendingScrollPosition = position
                    if (position != -1) {
                        val currentFolderId = viewModel.currentFolder?.id ?: -1L
                        // The saved offset is applied once and then removed. For example, an
                        // offset of 480 scrolls down 480 px before the smooth scroll to the
                        // flagged row starts.
                        if (scrollOffsets.containsKey(currentFolderId)) {
                            Log.e(
                                "filesRecycler",
                                "scrolling position is ${scrollOffsets[currentFolderId].toString()}",
                            )
                            scrollOffsets.remove(currentFolderId)?.let { binding?.filesRecycler?.scrollBy(0, it) }
                        }
                        binding?.filesRecycler?.smoothScrollToPosition(position)
                        // Waits 16 ms per row and at least 500 ms, so row 10 waits 500 ms and row
                        // 50 waits 800 ms. The step is skipped if pendingScrollPosition changed in
                        // the meantime, through a newer list or through the keyboard listener
                        // setting it to -1. The row's name field is then focused if it already has
                        // focus, or if it holds text while the keyboard is down.
                        binding?.filesRecycler?.postDelayed(
                            {
                                if (pendingScrollPosition != position) return@postDelayed
                                val vh =
                                    binding?.filesRecycler?.findViewHolderForAdapterPosition(position)
                                if (vh is FilesAdapter.BaseVH) {
                                    if (vh.getEditText()?.isFocused == true || (!keyboardShown && vh.getEditText()?.text?.isNotEmpty() == true)) {
                                        vh.getEditText()?.apply {
                                            Log.e("editNameMode", "get cursor current position $selectionStart")
                                        }
                                        // Moves the search cursor one place left when that
                                        // position is still in range. For example, a saved cursor
                                        // of 4 becomes 3, and a saved 0 would give -1 and is
                                        // skipped.
                                        searchCursor?.let { cursor ->
                                            binding?.edtSearch?.let { if (cursor - 1 in 0..it.text.length) it.setSelection(cursor - 1) }
                                        }
                                        vh.getEditText()?.requestFocus()
                                    }
                                }
                            },
                            maxOf(500, (position * 16).toLong()),
                        )
                    }
                    binding?.filesRecycler?.postDelayed(
                        {
                            binding?.let {
                                val pos =
                                    it.filesRecycler.adapter?.itemCount?.minus(1) ?: return@postDelayed
                                val vh = it.filesRecycler.findViewHolderForAdapterPosition(pos) ?: return@postDelayed
                                if (vh is FilesAdapter.BaseVH &&
                                    (
                                        vh.getEditText()?.isFocused == true ||
                                            (!keyboardShown && vh.getEditText()?.text?.isNotEmpty() == true)
                                    )
                                ) {
                                    vh.getEditText()?.apply {
                                        Log.e("editNameMode", "get cursor current position $selectionStart")
                                    }
                                }
                            }
                        },
                        1_000L,
                    )
                } else {
                    // Repositioning pass after startMove or a later filter change. The flag is
                    // cleared at once, and pendingScrollPosition still holds the row from the last
                    // normal pass.
                    repositionPending = false
                    // After one second the remembered row is refocused under the same conditions
                    // as the normal path.
                    binding?.filesRecycler?.postDelayed(
                        {
                            binding?.filesRecycler?.let { recycler ->
                                val vh = recycler.findViewHolderForLayoutPosition(pendingScrollPosition)
                                if (vh is FilesAdapter.BaseVH &&
                                    (
                                        vh.getEditText()?.isFocused == true ||
                                            (!keyboardShown && vh.getEditText()?.text?.isNotEmpty() == true)
                                    )
                                ) {
                                    if (vh
                                            .getEditText()
                                            ?.text
                                            ?.isNotEmpty() == true
                                    ) {
                                        // Before requesting focus, the cursor is set again at its
                                        // current selectionStart, falling back to 0 when that is
                                        // null.
                                        vh.getEditText()?.setSelection(vh.getEditText()?.selectionStart.also { Log.e("editNameMode", "current editext curos is $it") } ?: 0)
                                    }
                                    vh.getEditText()?.requestFocus()
                                }
                            }
                        },
                        1_000,
                    )
                }
                // Flagged rows go to the view model after the list is shown, and the toolbar is
                // refreshed once more.
                viewModel.updateEditedFolder(toBeSavedFolders)
                updateToolbar()
            }
        }

        // Opens an empty note editor in the active state. Setting the value to null consumes the
        // event, so a recreated view does not receive it again.
        viewModel.openAddNoteLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            PreferencesManager.setFirstLaunched(requireContext())
            openAddNote(null, true)
            viewModel.openAddNoteLiveData.setValue(null)
        }
        // Logs the folder_created event, calls setFirstLaunched and asks the view model to create
        // the folder. The emptyFolderCreated event that follows clears the search.
        viewModel.openAddFolderLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            FirebaseEventBuilder.onEvent(requireContext(), "folder_created")
            PreferencesManager.setFirstLaunched(requireContext())
            viewModel.createEmptyFolder()
            viewModel.openAddFolderLiveData.setValue(null)
        }
        // Clears the view model's search key and the field text, and takes focus off the field.
        viewModel.emptyFolderCreatedLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            viewModel.search = null
            binding?.edtSearch?.clearFocus()
            binding?.edtSearch?.setText("")
            viewModel.emptyFolderCreatedLiveData.setValue(null)
        }
        // If moveFile has already been cleared, the event is only consumed.
        viewModel.moveCompletedLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            val moveFile = viewModel.moveFile
            Log.e("moveCompleted", "move completed with $moveFile")
            if (moveFile == null) {
                viewModel.moveCompletedLiveData.setValue(null)
                return@observe
            }
            // A move begun in the note editor is told by a dialog naming the destination folder.
            val fromNote = viewModel.moveModeFromNote == moveFile.id || viewModel.newNoteToMove != null
            // fromNote has to be computed before this call, because exitMoveMode nulls
            // newNoteToMove. The dialog names the folder currently open, or Root at the top level.
            exitMoveMode(false)
            if (fromNote) {
                DialogMovedDialogFragment.newInstance(viewModel.currentFolder?.name ?: "Root", moveFile.type).show(childFragmentManager, null)
                viewModel.moveModeFromNote = null
            } else {
                showMovedSnackbar(moveFile.type)
            }
            viewModel.moveCompletedLiveData.setValue(null)
        }
        // Wraps the file in a content URI from the FileProvider whose authority is the package
        // name plus .file_provider. It is sent as a text/plain stream through a chooser titled
        // Share.
        viewModel.shareFileLiveData.observe(viewLifecycleOwner) { file ->
            file ?: return@observe
            val uri =
                FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".file_provider",
                    file,
                )
            val intent =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
            startActivity(Intent.createChooser(intent, "Share"))
            viewModel.shareFileLiveData.value = null
        }
        // Enters move mode just as startMove does, detaching both drag helpers and loading the
        // root in move mode. Unlike startMove it does not set moveFile, cancelMoveLevel or
        // repositionPending here, and it clears the event with postValue.
        viewModel.openMoveModeLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            gridTouchHelper.attachToRecyclerView(null)
            listTouchHelper.attachToRecyclerView(null)
            moveMode = true
            filesAdapter?.setMoveMode(true)
            binding?.moveLayout?.visibility = View.VISIBLE
            binding?.btnAdd?.visibility = View.INVISIBLE
            binding?.edtSearch?.visibility = View.GONE
            viewModel.openMoveModeLiveData.postValue(null)
            updateToolbar()
            binding?.edtSearch?.setText("")
            viewModel.search = null
            viewModel.getFiles(null, true)
        }
        // Shows the note or folder variant of the duplicate snackbar, then clears the event with
        // postValue.
        viewModel.duplicateEventLiveData.observe(viewLifecycleOwner) { fileType ->
            fileType ?: return@observe
            showDuplicateSnackbar(fileType)
            viewModel.duplicateEventLiveData.postValue(null)
        }
        // The add button's label decides the action. A label containing note, in any letter case,
        // opens the note editor directly, and any other label opens the add chooser dialog.
        viewModel.openAddNoteDialogLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            if (binding?.btnAdd?.text?.contains("note", true) == true) {
                openAddNote(null, true)
            } else {
                AddFileDialogFragment().showNow(childFragmentManager, null)
            }
            viewModel.openAddNoteDialogLiveData.setValue(null)
        }
        // Shows FolderNameDialogFragment. This observer does not clear the value.
        viewModel.unableToMoveLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            FolderNameDialogFragment().show(childFragmentManager, null)
        }
        // Hands the new name and parent carried by the event back to the view model's
        // continueMove, then clears the event.
        viewModel.continueMoveLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            viewModel.continueMove(it.newName, it.parent)
            viewModel.continueMoveLiveData.setValue(null)
        }
        // Leaves move mode and reloads the level that was saved when the move started.
        viewModel.cancelMoveLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            exitMoveMode(true)
            viewModel.cancelMoveLiveData.setValue(null)
        }
    }

    /**
     * The hint names the current folder, or covers all notes at the root. A folder with a null
     * name shows empty quotes.
     */
    private fun updateSearchHint() {
        binding?.edtSearch?.hint =
            if (viewModel.currentFolder != null) {
                "Search folder \"${viewModel.currentFolder?.name.orEmpty()}\""
            } else {
                "Search all Notes"
            }
    }

    /**
     * At the root the menu icon replaces the back icon, and the subtitle shows the notes title, or
     * the choose-folder prompt in move mode. Inside a folder the subtitle is the folder's name,
     * and outside move mode the title is the parent's name, or the notes title when the parent has
     * no name.
     */
    private fun updateToolbar() {
        val folder = viewModel.currentFolder
        if (folder == null) {
            binding?.let {
                it.invisibleToolbarView.visibility = View.GONE
                it.icBack.visibility = View.GONE
                it.icMenu.visibility = View.VISIBLE
                it.btnAdd.text = getString(R.string.btn_add)
                if (moveMode) {
                    it.txtSubtitle.text = getString(R.string.subtitle_choose_folder)
                    if (viewModel.moveFile?.type == FileType.Folder) {
                        it.txtTitle.text = getString(R.string.title_move_folder)
                    } else {
                        it.txtTitle.text = getString(R.string.title_move_note)
                    }
                } else {
                    it.txtSubtitle.text = getString(R.string.title_notes)
                    it.txtTitle.text = ""
                }
            }
        } else {
            folder.let {
                binding?.let { binding ->
                    if (moveMode) {
                        binding.txtSubtitle.text = it.name
                        if (viewModel.moveFile?.type == FileType.Folder) {
                            binding.txtTitle.text = getString(R.string.title_move_folder)
                        } else {
                            binding.txtTitle.text = getString(R.string.title_move_note)
                        }
                    } else {
                        binding.txtSubtitle.text = it.name
                        if (it.parent?.name?.isNotEmpty() == true) {
                            binding.txtTitle.text = it.parent?.name
                        } else {
                            binding.txtTitle.text = getString(R.string.title_notes)
                        }
                    }
                    binding.invisibleToolbarView.visibility = View.INVISIBLE
                    binding.icBack.visibility = View.VISIBLE
                    binding.icMenu.visibility = View.GONE
                    // Only folders that have a parent get the add-note label. The add handlers
                    // test the label for note, so this label makes btnAdd open the editor instead
                    // of the chooser.
                    if (it.parent != null) {
                        binding.btnAdd.text = getString(R.string.btn_add_note)
                    } else {
                        binding.btnAdd.text = getString(R.string.btn_add)
                    }
                }
            }
        }
    }

    /**
     * Empty results while a search key is set show the no-results layout. An empty root shows the
     * get-started layout, and an empty folder shows the empty-folder text. A non-empty list shows
     * the recycler and hides all three empty layouts.
     */
    private fun updateEmptyState(isEmpty: Boolean) {
        binding?.let {
            if (isEmpty) {
                if (!viewModel.search.isNullOrEmpty()) {
                    it.emptyLayout.visibility = View.GONE
                    it.emptyFolder.visibility = View.GONE
                    it.emptySearchLayout.visibility = View.VISIBLE
                    setToolbarButtonsVisible(true)
                } else if (viewModel.currentFolder == null) {
                    showGetStarted()
                } else if (viewModel.currentFolder != null) {
                    showEmptyFolder()
                }
            } else {
                setToolbarButtonsVisible(true)
                it.filesRecycler.visibility = View.VISIBLE
                it.emptySearchLayout.visibility = View.GONE
                it.emptyFolder.visibility = View.GONE
                it.emptyLayout.visibility = View.GONE
            }
        }
    }

    /**
     * The keyboard listener reacts only when the reported state changes. When the keyboard closes,
     * each visible row in name-editing mode drops its name focus. When it opens while a flagged
     * row is pending, search loses focus, the list scrolls to that row and the position resets to
     * -1, which also cancels the list observer's delayed refocus.
     */
    private fun setupListeners() {
        binding?.let {
            keyboardListener =
                KeyboardStateListener(it.root) { isShown ->
                    if (keyboardShown == isShown) return@KeyboardStateListener
                    keyboardShown = isShown
                    Log.e("filesRecycler", "keyboard is shown $isShown")
                    if (!isShown) {
                        val editMode = filesAdapter?.currentList?.filter { it.editNameMode } ?: return@KeyboardStateListener
                        if (editMode.isEmpty()) return@KeyboardStateListener
                        Log.e("filesRecycler", "editable folders count when keyboard is not open ${editMode.size}")
                        editMode.forEach { file ->
                            val index = filesAdapter?.currentList?.indexOf(file) ?: -1
                            if (index == -1) return@forEach
                            Log.e("editNameMode", "called remove name focus from keyboard listener")
                            val vh = it.filesRecycler.findViewHolderForAdapterPosition(index)
                            if (vh is FilesAdapter.BaseVH) {
                                vh.removeNameFocus()
                            }
                        }
                    } else {
                        if (pendingScrollPosition != -1) {
                            Log.e("filesRecycler", "new added folder scroll position when keyboard opened")
                            it.edtSearch.clearFocus()
                            it.filesRecycler.smoothScrollToPosition(pendingScrollPosition)
                            pendingScrollPosition = -1
                        }
                    }
                }.also {
                    binding?.root?.viewTreeObserver?.addOnGlobalLayoutListener(it)
                }
            // Tapping outside the list ends any name editing.
            it.root.setOnClickListener {
                saveEditingNames()
            }
            it.filesRecycler.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(
                        recyclerView: RecyclerView,
                        newState: Int,
                    ) {
                    }

                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int,
                    ) {
                    }
                },
            )
            // A tap on the mode that is already selected does nothing. Switching saves pending
            // name edits, rebuilds the recycler with the new layout, and attaches the matching
            // drag helper unless move mode is on.
            it.btnGridView.setOnClickListener { grid ->
                if (grid.isSelected) return@setOnClickListener
                grid.isSelected = true
                it.btnListView.isSelected = false
                saveEditingNames()
                applyDrawType(FileDrawType.Grid)
                if (moveMode) {
                    gridTouchHelper.attachToRecyclerView(null)
                    listTouchHelper.attachToRecyclerView(null)
                } else {
                    gridTouchHelper.attachToRecyclerView(it.filesRecycler)
                    listTouchHelper.attachToRecyclerView(null)
                }
            }
            it.btnListView.setOnClickListener { list ->
                if (list.isSelected) return@setOnClickListener
                list.isSelected = true
                it.btnGridView.isSelected = false
                saveEditingNames()
                applyDrawType(FileDrawType.Linear)
                if (moveMode) {
                    listTouchHelper.attachToRecyclerView(null)
                    gridTouchHelper.attachToRecyclerView(null)
                } else {
                    listTouchHelper.attachToRecyclerView(it.filesRecycler)
                    gridTouchHelper.attachToRecyclerView(null)
                }
            }

            // While the shown-important preference reads false and the file count is zero or still
            // null, a non-cancelable GoogleDriveDialogFragment is shown on the activity's fragment
            // manager, told whether the label targets a note. Otherwise the label picks between
            // the note editor and the chooser.
            it.btnAdd.setSafeOnClickListener { _ ->
                if (PreferencesManager.isShownImportant(requireContext()).not() && viewModel.allFilesCountLiveData.value ?: 0 == 0) {
                    GoogleDriveDialogFragment.newInstance(it.btnAdd.text.contains("note", true)).apply {
                        isCancelable = false
                    }.show(requireActivity().supportFragmentManager, null)
                } else {
                    if (it.btnAdd.text.contains("note", true)) {
                        openAddNote(null, true)
                    } else {
                        AddFileDialogFragment().showNow(childFragmentManager, null)
                    }
                }
            }
            // The clear icon shows only while the field has text.
            it.edtSearch.doAfterTextChanged { s ->
                it.clearSearch.visibility =
                    if (s != null && s.isNotEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
            it.clearSearch.setOnClickListener { _ ->
                it.edtSearch.setText("")
            }
            // Only the search action commits the query. The view model filters with the current
            // move mode, the field loses focus, and after 400 ms the list jumps to its first row.
            // Any other action returns false so the default handling applies.
            it.edtSearch.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val length = it.edtSearch.text?.length ?: 0
                    it.clearSearch.visibility =
                        if (length > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    viewModel.setSearchKey(it.edtSearch.text.toString(), moveMode)
                    it.edtSearch.clearFocus()
                    it.edtSearch.postDelayed(
                        {
                            it.filesRecycler.scrollToPosition(0)
                        },
                        400,
                    )
                    true
                } else {
                    false
                }
            }
            // Gaining focus in the search field ends any name editing on the list.
            it.edtSearch.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) saveEditingNames()
                }

            // Saves pending name edits, then opens a themed popup whose only handled item starts
            // the export-all dialog.
            it.icMenu.setOnClickListener { view ->
                saveEditingNames()
                val ctw = ContextThemeWrapper(view.context, R.style.Light_PopupMenu_White)
                val popup = PopupMenu(ctw, view)
                popup.inflate(R.menu.export_menu)

                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.export_all -> {
                            ExportAllNotesFragment().show(childFragmentManager, null)
                            true
                        }

                        else -> false
                    }
                }
                popup.show()
            }

            // Saves pending name edits before handing the back step to the view model along with
            // the move mode.
            it.icBack.setOnClickListener {
                saveEditingNames()
                viewModel.doBack(moveMode)
            }
            // exitMoveMode runs first and reloads the level stored in cancelMoveLevel.
            it.cancelButton.setOnClickListener {
                exitMoveMode(true)
                // Reopen the note from which move mode was entered
                if (viewModel.moveModeFromNote != null) {
                    openAddNote(viewModel.moveModeFromNote, false)
                    viewModel.moveModeFromNote = null
                    viewModel.newNoteToMove = null
                } else if (viewModel.newNoteToMove != null) {
                    openAddNote(viewModel.newNoteToMove?.id, false)
                    viewModel.newNoteToMove = null
                }
            }
            // canMoveTo is checked again at tap time, and a failed check shows the error snackbar
            // instead of moving.
            it.moveButton.setOnClickListener {
                if (canMoveTo(viewModel.moveFile)) {
                    viewModel.moveFile()
                } else {
                    showErrorSnackbar()
                }
            }
            // Works like the btnAdd gate, but it always targets a note and calls setFirstLaunched
            // before the check.
            it.addNoteBtn.setSafeOnClickListener { _ ->
                PreferencesManager.setFirstLaunched(requireContext())
                if (PreferencesManager.isShownImportant(requireContext()).not() && viewModel.allFilesCountLiveData.value ?: 0 == 0) {
                    GoogleDriveDialogFragment.newInstance(true).apply {
                        isCancelable = false
                    }.show(requireActivity().supportFragmentManager, null)
                } else {
                    openAddNote(null, true)
                }
            }
        }
    }

    /**
     * isFirstSelection is captured by the listener. The first callback only applies the filter,
     * and every later pick also sets repositionPending, so the next list refocuses the remembered
     * row instead of scrolling to a flagged one. Every pick also saves name edits and hides the
     * keyboard.
     */
    private fun setupSpinner() {
        var isFirstSelection = true
        filterAdapter = FilterSpinnerAdapter(requireContext(), FilterType.availableValues)
        binding?.let {
            it.notesSpinner.adapter = filterAdapter
            it.notesSpinner.setSelection(0)
            it.notesSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        filterAdapter?.setSelectedItem(position)

                        if (!isFirstSelection) {
                            repositionPending = true
                        }
                        isFirstSelection = false
                        saveEditingNames()

                        viewModel.changeFilterType(
                            FilterType.fromIndex(position),
                            moveMode,
                        )
                        it.root.hideKeyboard()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        }
    }

    /**
     * Hides the list and the other empty layouts. The empty-folder text has a separate wording in
     * move mode.
     */
    private fun showEmptyFolder() {
        binding?.let {
            it.filesRecycler.visibility = View.GONE
            it.emptySearchLayout.visibility = View.GONE
            it.emptyLayout.visibility = View.GONE
            it.emptyFolder.visibility = View.VISIBLE
            if (moveMode) {
                it.emptyFolder.text = getString(R.string.empty_folder_edit_mode)
            } else {
                it.emptyFolder.text = getString(R.string.title_empty_folder)
            }
            setToolbarButtonsVisible(true)
        }
    }

    /**
     * The get-started button appears only when PreferencesManager.firstLaunch returns true, and in
     * that case the toolbar controls are hidden. Otherwise they stay visible.
     */
    private fun showGetStarted() {
        binding?.let {
            it.filesRecycler.visibility = View.GONE
            it.emptySearchLayout.visibility = View.GONE
            it.emptyLayout.visibility = View.VISIBLE
            val shouldShowGetStarted = PreferencesManager.firstLaunch(requireContext())
            it.getStarted.visibility = if (shouldShowGetStarted) View.VISIBLE else View.GONE
            if (it.getStarted.visibility == View.VISIBLE) {
                setToolbarButtonsVisible(false)
            } else {
                setToolbarButtonsVisible(true)
            }
        }
    }

    private fun duplicateFile(file: FileModel) {
        viewModel.duplicate(file, moveMode, false)
    }

    /**
     * Leaves move mode without reloading, then opens the note in the active state.
     */
    private fun openFile(file: FileModel) {
        exitMoveMode(false)
        openAddNote(file.id, true)
    }

    private fun finishEditing() {
        saveEditingNames()
    }

    /**
     * cancelMoveLevel keeps the item's parent so that cancelling returns there. Search is cleared
     * and repositionPending set before the root loads in move mode, so the first move-mode list
     * refocuses instead of scrolling to a flagged row.
     */
    private fun startMove(file: FileModel) {
        gridTouchHelper.attachToRecyclerView(null)
        listTouchHelper.attachToRecyclerView(null)
        moveMode = true
        filesAdapter?.setMoveMode(true)
        binding?.btnAdd?.visibility = View.INVISIBLE
        binding?.edtSearch?.setText("")
        binding?.edtSearch?.visibility = View.GONE
        binding?.moveLayout?.visibility = View.VISIBLE
        binding?.filesRecycler?.hideKeyboard()
        viewModel.cancelMoveLevel.value = file.parent
        viewModel.moveFile = file
        viewModel.search = null
        repositionPending = true
        viewModel.getFiles(null, true)
    }

    /**
     * Saves name edits and hides the keyboard, then opens the note in the inactive state after
     * leaving move mode.
     */
    private fun openNote(note: FileModel) {
        saveEditingNames()
        this.binding?.filesRecycler?.hideKeyboard()
        exitMoveMode(false)
        openAddNote(note.id, false)
    }

    /**
     * Tapping the item being moved does nothing. Before the folder loads, the current folder's
     * scroll offset is stored under its id, or under -1 at the root, for the list observer to
     * restore later.
     */
    private fun openFolder(file: FileModel) {
        if (viewModel.moveFile == file) return
        binding?.let {
            it.filesRecycler.hideKeyboard()
            it.icBack.visibility = View.VISIBLE
            it.invisibleToolbarView.visibility = View.INVISIBLE
            saveEditingNames()
            scrollOffsets.put(
                viewModel.currentFolder?.id ?: -1L,
                it.filesRecycler.computeVerticalScrollOffset(),
            )
        }

        viewModel.getFiles(file, moveMode)
    }

    /**
     * Folders with children get the non-empty warning dialog, while notes and empty folders get
     * the plain delete options. A null children list counts as empty.
     */
    private fun confirmDelete(file: FileModel) {
        if (file.type == FileType.Folder && file.children?.isNotEmpty() == true) {
            DeleteNotEmptyFolderFragment.newInstance(file.id, moveMode).show(childFragmentManager, null)
        } else {
            DeleteOptionDialogFragment.newInstance(file.id, moveMode).show(childFragmentManager, null)
        }
    }

    private fun updateFolder(file: FileModel) {
        viewModel.updateFolder(file, moveMode)
    }

    /**
     * Logs the note_shared event and asks the view model to create a text file. The chooser itself
     * is started in the shareFileLiveData observer.
     */
    private fun shareNote(file: FileModel) {
        FirebaseEventBuilder.onEvent(requireContext(), "note_shared")
        viewModel.createTxtFile(requireContext(), file)
    }

    /**
     * The rows a drag shuffled are first shown again in currentList's order, which the context
     * menu's positions index. Dropping onto a note or past the end of the list does nothing.
     * Otherwise the view model checks the move, the current folder's scroll offset is remembered
     * under its id, and the next list is rebuilt from scratch.
     */
    private fun onItemMoved(
        fromPos: Int,
        toPos: Int,
    ) {
        // The rows the drag shuffled are rebound from currentList.
        if (fromPos != toPos) filesAdapter?.notifyDataSetChanged()
        val list = filesAdapter?.currentList ?: return
        if (fromPos > list.lastIndex || toPos > list.lastIndex) return

        val toFile = list[toPos]
        if (toFile.type == FileType.Note) return
        val fromFile = list[fromPos]

        if (!viewModel.checkIfMoveAvailable(fromFile, toFile)) {
            showErrorSnackbar()
            return
        }

        // This step runs only after the view model accepts the move.
        reloadPending = true
        val movingId = viewModel.currentFolder?.id ?: -1L
        val recyclerViewScrollPosition = binding?.filesRecycler?.computeVerticalScrollOffset() ?: 0
        scrollOffsets[movingId] = recyclerViewScrollPosition
        Log.e("filesRecycler", "moved file id is $movingId and offset is $recyclerViewScrollPosition")
        viewModel.moveTo(list[fromPos], toFile)
    }

    /**
     * Finds every row in name-editing mode and asks its holder to drop the name focus. A row that
     * is off screen has no holder and is skipped, as is a row no longer found in the list.
     */
    private fun saveEditingNames() {
        val editMode = filesAdapter?.currentList?.filter { it.editNameMode } ?: emptyList()
        Log.e("editNameMode", "called save and exit ${editMode.size}")
        if (editMode.isEmpty()) return
        editMode.forEach { file ->
            val index = filesAdapter?.currentList?.indexOf(file) ?: -1
            if (index == -1) {
                Log.e("editNameMode", "called save position equals to -1")
                return@forEach
            }
            val vh = binding?.filesRecycler?.findViewHolderForAdapterPosition(index)
            if (vh is FilesAdapter.BaseVH) {
                vh.removeNameFocus()
            }
        }
    }

    /**
     * Recreates the adapter only if it has been cleared, then detaches and reattaches it around a
     * new layout manager: two vertical columns for Grid and one vertical list for Linear. Any
     * other draw type leaves the recycler with no layout manager.
     */
    private fun applyDrawType(drawType: FileDrawType) {
        if (filesAdapter == null) {
            filesAdapter =
                FilesAdapter(
                    ::finishEditing,
                    ::openFolder,
                    ::openNote,
                    ::confirmDelete,
                    ::updateFolder,
                    ::scrollToPosition,
                    ::duplicateFile,
                    ::shareNote,
                    ::openFile,
                    ::startMove,
                )
        }
        resetRecycler()
        when (drawType) {
            FileDrawType.Grid -> {
                binding?.filesRecycler?.layoutManager =
                    GridLayoutManager(
                        requireContext(),
                        2,
                        GridLayoutManager.VERTICAL,
                        false,
                    )
            }
            FileDrawType.Linear -> {
                binding?.filesRecycler?.layoutManager =
                    LinearLayoutManager(
                        requireContext(),
                        LinearLayoutManager.VERTICAL,
                        false,
                    )
            }
            else -> {
            }
        }
        filesAdapter?.setDrawType(drawType)
    }

    /**
     * Clearing the adapter and setting it again makes the recycler discard its current view
     * holders and bind everything anew.
     */
    private fun resetRecycler() {
        binding?.filesRecycler?.let {
            it.layoutManager = null
            it.adapter = null
            it.adapter = filesAdapter
        }
    }

    /**
     * Move mode takes precedence: search stays gone and add stays invisible whatever visible says.
     * The view toggles, count, spinner and divider always follow visible.
     */
    private fun setToolbarButtonsVisible(visible: Boolean) {
        binding?.let { binding ->
            if (moveMode) {
                binding.edtSearch.visibility = View.GONE
                binding.btnAdd.visibility = View.INVISIBLE
            } else {
                binding.btnAdd.visibility = if (visible) View.VISIBLE else View.GONE
                binding.edtSearch.visibility = if (visible) View.VISIBLE else View.GONE
            }

            binding.btnGridView.visibility = if (visible) View.VISIBLE else View.GONE
            binding.btnListView.visibility = if (visible) View.VISIBLE else View.GONE
            binding.foldersCount.visibility = if (visible) View.VISIBLE else View.GONE
            binding.notesSpinner.visibility = if (visible) View.VISIBLE else View.GONE
            binding.contentDivider.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Inflates a custom layout into the Snackbar's own layout at index 0, over a transparent
     * background with no padding. The text given to make is empty, so only the custom view carries
     * the message.
     */
    private fun showDuplicateSnackbar(type: FileType?) {
        binding?.let {
            val snackbar = Snackbar.make(it.root, "", Snackbar.LENGTH_LONG)
            val snackView = layoutInflater.inflate(R.layout.snackbar_duplicate, null)
            val title = snackView.findViewById<TextView>(R.id.txtTitle)
            if (type == FileType.Note) {
                title?.text = getString(R.string.title_duplicate_note)
            } else {
                title?.text = getString(R.string.title_duplicate_folder)
            }
            snackbar.view.setBackgroundColor(Color.TRANSPARENT)
            val snackbarView = snackbar.view as? Snackbar.SnackbarLayout
            snackbarView?.setPadding(0, 0, 0, 0)
            snackbarView?.addView(snackView, 0)
            snackbar.show()
        }
    }

    /**
     * Built the same way as the duplicate snackbar, using the error layout with no text set.
     */
    private fun showErrorSnackbar() {
        binding?.let {
            val snackbar = Snackbar.make(it.root, "", Snackbar.LENGTH_LONG)
            val snackView = layoutInflater.inflate(R.layout.snackbar_error, null)

            snackbar.view.setBackgroundColor(Color.TRANSPARENT)
            val snackbarView = snackbar.view as? Snackbar.SnackbarLayout
            snackbarView?.setPadding(0, 0, 0, 0)
            snackbarView?.addView(snackView, 0)
            snackbar.show()
        }
    }

    /**
     * Reuses the duplicate snackbar layout, with the note-moved or folder-moved title.
     */
    private fun showMovedSnackbar(type: FileType?) {
        binding?.let {
            val snackbar = Snackbar.make(it.root, "", Snackbar.LENGTH_LONG)
            val snackView = layoutInflater.inflate(R.layout.snackbar_duplicate, null)
            val title = snackView.findViewById<TextView>(R.id.txtTitle)
            if (type == FileType.Note) {
                title?.text = getString(R.string.title_note_moved_lowercase)
            } else {
                title?.text = getString(R.string.title_folder_moved_lowercase)
            }

            snackbar.view.setBackgroundColor(Color.TRANSPARENT)
            val snackbarView = snackbar.view as? Snackbar.SnackbarLayout
            snackbarView?.setPadding(0, 0, 0, 0)
            snackbarView?.addView(snackView, 0)
            snackbar.show()
        }
    }

    /**
     * Restores the normal controls, clears the view model's move item and pending new note, and
     * reattaches the drag helper for the selected view type. With navigateBack the list reloads at
     * cancelMoveLevel, or at the root when it or its id is null. cancelMoveLevel is cleared in
     * either case.
     */
    private fun exitMoveMode(navigateBack: Boolean) {
        moveMode = false
        binding?.btnAdd?.visibility = View.VISIBLE
        binding?.edtSearch?.visibility = View.VISIBLE
        filesAdapter?.setMoveMode(false)
        binding?.moveLayout?.visibility = View.GONE
        viewModel.moveFile = null
        viewModel.newNoteToMove = null
        binding?.let {
            if (it.btnGridView.isSelected) {
                gridTouchHelper.attachToRecyclerView(it.filesRecycler)
            } else {
                listTouchHelper.attachToRecyclerView(it.filesRecycler)
            }
        }
        if (navigateBack) {
            if (viewModel.cancelMoveLevel.value?.id == null) {
                viewModel.getFiles(null, false)
            } else {
                viewModel.getFiles(viewModel.cancelMoveLevel.value, false)
            }
        }
        viewModel.cancelMoveLevel.value = null
        updateToolbar()
    }

    /**
     * Notes always pass. A folder counts 2 if it has a subfolder and 1 otherwise, a null file
     * counts 0, and one is added for each folder from the current one up to the root. The sum must
     * stay below 3. For example, a folder with a subfolder moved into a root-level folder gives 3
     * and is refused, while a plain folder moved there gives 2 and is allowed.
     */
    private fun canMoveTo(file: FileModel?): Boolean {
        if (file?.type == FileType.Note) return true
        var depth =
            if (file?.type == FileType.Folder) {
                if (file.children?.firstOrNull { it.type == FileType.Folder } != null) {
                    2
                } else {
                    1
                }
            } else {
                0
            }
        var currentFolder = viewModel.currentFolder
        while (currentFolder != null) {
            depth++
            currentFolder = currentFolder.parent
        }
        return depth < 3
    }

    /**
     * Compares the installed versionCode with the stored one. On a difference it sets the
     * shown-important preference to false, which the add buttons' gate reads, and stores the new
     * code. API 33 and later use the PackageInfoFlags overload, and any exception returns false.
     */
    @Suppress("DEPRECATION")
    private fun checkVersionChanged(): Boolean {
        val packageManager = requireActivity().packageManager

        try {
            val packageInfo: PackageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        requireActivity().packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    packageManager.getPackageInfo(requireActivity().packageName, 0)
                }

            val versionCode = packageInfo.versionCode
            if (versionCode != PreferencesManager.getVersion(requireContext())) {
                PreferencesManager.setShownImportant(
                    requireContext(),
                    false,
                )
                PreferencesManager.updateVersion(requireContext(), versionCode)
                return true
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Uses the view's parent container as the target for openFragment, so nothing opens before the
     * view is attached. The second argument is true inside a folder, and at the root it is the
     * adapter's has-folder-in-root flag.
     */
    private fun openAddNote(
        note: Long?,
        shouldBeActive: Boolean,
    ) {
        val parent = view?.parent as? ViewGroup ?: return
        val id = parent.id

        openFragment(
            AddNoteFragment.newInstance(
                note,
                if (viewModel.currentFolder?.id != null) {
                    true
                } else {
                    filesAdapter?.getHasFolderInRoot() ?: false
                },
                moveMode,
                shouldBeActive,
            ),
            id,
            null,
            true,
        )
    }

    /**
     * Shared by both layouts: swiping is switched off, and the drag's starting position is
     * recorded so that clearView can resolve the drop.
     */
    private abstract inner class BaseItemTouchCallback : ItemTouchHelper.Callback() {
        /** The dragged row's position in currentList, taken when the drag starts. */
        protected var dragFrom = RecyclerView.NO_POSITION

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // When a drag starts, the row has not moved yet, so its adapterPosition is still its
            // index in currentList.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragFrom = viewHolder!!.adapterPosition
        }

        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int,
        ) {
        }
    }

    /**
     * Allows drags in all four directions to suit the two-column grid, with no swipe directions.
     */
    private inner class GridItemTouchCallback : BaseItemTouchCallback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ): Int {
            val dragFlags =
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            return makeMovementFlags(dragFlags, 0)
        }

        /**
         * Rows may be dragged only over folders. A note target is refused, so it never swaps
         * places with the dragged row.
         */
        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean {
            Log.e("filesRecycler", "could move over ${current.adapterPosition} to ${target.adapterPosition}")
            if (filesAdapter?.currentList?.get(target.adapterPosition)?.type == FileType.Note) return false
            return true
        }

        /**
         * Only the displayed rows move, and currentList keeps its order. Dragging row 0 over row 1
         * and releasing therefore gives fromPos 0 and toPos 1, so row 0 is moved into the folder
         * held at currentList[1].
         */
        override fun onMove(
            recyclerView: RecyclerView,
            src: RecyclerView.ViewHolder,
            dst: RecyclerView.ViewHolder,
        ): Boolean {
            filesAdapter?.notifyItemMoved(src.adapterPosition, dst.adapterPosition)
            return true
        }

        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ) {
            super.clearView(recyclerView, viewHolder)
            Log.e("filesRecycler", "move completed with ${viewHolder.adapterPosition} ")
            // Called once the drag ends. The drop is resolved from where the drag started and where
            // the row now stands, and onItemMoved ignores out-of-range positions and note targets.
            onItemMoved(dragFrom, viewHolder.adapterPosition)
        }
    }

    /**
     * Allows only up and down drags in the single-column list.
     */
    private inner class ListItemTouchCallback : BaseItemTouchCallback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(dragFlags, 0)
        }

        /**
         * Rows may be dragged only over folders, as in the grid.
         */
        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean {
            if (filesAdapter?.currentList?.get(target.adapterPosition)?.type == FileType.Note) return false
            return true
        }

        /**
         * Moves only the displayed rows, leaving currentList unchanged, as in the grid.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            src: RecyclerView.ViewHolder,
            dst: RecyclerView.ViewHolder,
        ): Boolean {
            filesAdapter?.notifyItemMoved(src.adapterPosition, dst.adapterPosition)
            return true
        }

        /**
         * Resolves the drop in the same way as the grid callback, from the recorded start to the
         * row's final position.
         */
        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ) {
            super.clearView(recyclerView, viewHolder)
            onItemMoved(
                dragFrom,
                viewHolder.adapterPosition,
            )
        }
    }
}
