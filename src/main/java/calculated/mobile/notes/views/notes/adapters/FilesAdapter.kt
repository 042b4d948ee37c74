/*
 * Shows the entries of one folder as grid cells or list rows. drawType also serves as the view
 * type, so each layout recycles its own holders. Lists arrive through ListAdapter, whose diff keys
 * on id and compares the data-class fields. Each holder keeps its bound FileModel. A tap goes to
 * openFolder or openNote, a long press builds the context menu, and a name edit ends through
 * finishEditing and updateFolder. The flags the caller sets (move mode, whether notes may move,
 * the root folder count) are read only when a menu is built.
 */
package calculated.mobile.notes.views.notes.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import calculated.mobile.notes.R
import calculated.mobile.notes.databinding.ItemFileGridBinding
import calculated.mobile.notes.databinding.ItemFileListBinding
import calculated.mobile.notes.model.FileDrawType
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.shared.utils.hideKeyboard
import calculated.mobile.notes.shared.utils.showKeyboard

/**
 * The notes list, as grid cells or list rows. A long press opens the row's context menu, whose
 * items NotesFragment.onContextItemSelected handles (ids 100–105, groupId = the row's position);
 * so deleteFile, duplicateFile, shareNote, openFile and startMove are taken in the caller's order
 * but reached through that menu.
 */
class FilesAdapter(
    private val finishEditing: () -> Unit,
    private val openFolder: (FileModel) -> Unit,
    private val openNote: (FileModel) -> Unit,
    deleteFile: (FileModel) -> Unit,
    private val updateFolder: (FileModel) -> Unit,
    private val scrollToPosition: (Int) -> Unit,
    duplicateFile: (FileModel) -> Unit,
    shareNote: (FileModel) -> Unit,
    openFile: (FileModel) -> Unit,
    startMove: (FileModel) -> Unit,
) : ListAdapter<FileModel, FilesAdapter.BaseVH>(
        // The lists are short and read on the main thread, so they are compared there too: a new
        // list is shown at the next turn of the main loop.
        AsyncDifferConfig.Builder(DIFF_CALLBACK).setBackgroundThreadExecutor(Runnable::run).build(),
    ) {
    /**
     * Grid by default. Its ordinal is the view type.
     */
    private var drawType = FileDrawType.Grid
    /**
     * Read only when a context menu is built, so changing it needs no rebind.
     */
    private var moveMode = false
    /**
     * Whether Move is offered for notes, as set by the caller.
     */
    private var hasEnabledMoveForNote = false
    /**
     * Stored for the caller, which reads it back through getHasFolderInRoot; no row reads it.
     */
    private var hasFolderInRoot = false
    /**
     * The number of folders at the root level; null until the caller sets it.
     */
    private var foldersCountInRoot: Int? = null

    fun setDrawType(drawType: FileDrawType) {
        this.drawType = drawType
        // Every row must be inflated again in the other layout. The new view type makes
        // RecyclerView build new holders, so a full refresh is used here instead of a diff.
        notifyDataSetChanged()
    }

    /**
     * In move mode the rows only open folders; no context menu is offered.
     */
    fun setMoveMode(moveMode: Boolean) {
        this.moveMode = moveMode
    }

    fun setHasEnabledMoveForNote(enabled: Boolean) {
        hasEnabledMoveForNote = enabled
    }

    fun setHasFolderInRoot(hasFolder: Boolean) {
        hasFolderInRoot = hasFolder
    }

    fun getHasFolderInRoot(): Boolean = hasFolderInRoot

    fun setFoldersCountInRoot(count: Int?) {
        foldersCountInRoot = count
    }

    /**
     * All positions share one type, and it changes only with drawType.
     */
    override fun getItemViewType(position: Int): Int = drawType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val inflater = LayoutInflater.from(parent.context)
        // Grid.ordinal is 0, so any other value, which is Linear, inflates the list row.
        return if (viewType == FileDrawType.Grid.ordinal) {
            // The parent gives layout parameters, but RecyclerView attaches the row itself, hence
            // false.
            ItemFileGridBinding.inflate(inflater, parent, false).run { BaseVH(root, icon, txtName, edtName) }
        } else {
            ItemFileListBinding.inflate(inflater, parent, false).run { BaseVH(root, icon, txtName, edtName) }
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // getItem reads from the list last handed to submitList.
        holder.bind(getItem(position))
    }

    /**
     * A folder can move when it sits in a folder (it can go up) or another folder is at the root
     * (a null count is taken as folders existing, as NotesFragment takes it).
     */
    private fun canOfferMove(file: FileModel): Boolean =
        if (file.type == FileType.Note) {
            hasEnabledMoveForNote
        } else {
            // For a folder at the root, a count of 1 means it is the only root folder, so Move is
            // not offered. A count of 2, or null, offers it.
            file.parent != null || (foldersCountInRoot ?: 2) > 1
        }

    inner class BaseVH(
        view: View,
        private val icon: ImageView,
        private val name: TextView,
        private val edit: EditText,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Null until the first bind. The listeners read it when the event happens, so they follow
         * rebinding.
         */
        private var file: FileModel? = null

        init {
            // Listeners are set once per holder and use whatever file is bound at the moment of
            // the tap.
            view.setOnClickListener {
                val file = file ?: return@setOnClickListener
                if (file.type == FileType.Folder) openFolder(file) else openNote(file)
            }
            view.setOnCreateContextMenuListener { menu, _, _ ->
                val file = file ?: return@setOnCreateContextMenuListener
                if (moveMode) return@setOnCreateContextMenuListener
                // The position becomes the menu's group id so the handler can find the row. It is
                // NO_POSITION (-1) while the row is being removed.
                val position = bindingAdapterPosition
                val isNote = file.type == FileType.Note
                // The order numbers fix the menu order even when Open, Move or Share are left out.
                // A folder gets Rename, Duplicate, Move when allowed, and Delete.
                if (isNote) menu.add(position, 100, 0, R.string.menu_open)
                menu.add(position, 101, 1, R.string.menu_rename)
                menu.add(position, 102, 2, R.string.menu_duplicate)
                if (canOfferMove(file)) menu.add(position, 103, 3, R.string.menu_move)
                if (isNote) menu.add(position, 104, 4, R.string.menu_share)
                menu.add(position, 105, 5, R.string.menu_delete)
            }
            edit.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) finishEditing()
                actionId == EditorInfo.IME_ACTION_DONE
            }
            edit.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) scrollToPosition(bindingAdapterPosition)
            }
        }

        /**
         * A row flagged needToEdit (a new folder, or Rename) shows its name as an edit field,
         * focused with the keyboard up, until removeNameFocus.
         */
        fun bind(file: FileModel) {
            this.file = file
            icon.setImageResource(if (file.type == FileType.Folder) R.drawable.ic_folder else R.drawable.ic_note)
            name.text = file.name
            // needToEdit 1 switches the row into edit mode. The flag stays set until
            // removeNameFocus clears it, so a rebind keeps the field up.
            if (file.needToEdit == 1) file.editNameMode = true
            name.visibility = if (file.editNameMode) View.GONE else View.VISIBLE
            edit.visibility = if (file.editNameMode) View.VISIBLE else View.GONE
            if (file.editNameMode) {
                edit.setText(file.name)
                // Puts the caret at the end of the name.
                edit.setSelection(edit.text.length)
            }
            // Only a flagged row takes focus and raises the keyboard. A row kept in editNameMode
            // shows the field without focus.
            if (file.needToEdit == 1) {
                edit.requestFocus()
                showKeyboard(edit)
            }
        }

        fun getEditText(): EditText? = edit

        /**
         * Ends name editing and stores the typed name; an empty one keeps the old name.
         */
        fun removeNameFocus() {
            val file = file ?: return
            // Rows not being edited are left alone, so this may be called on any holder.
            if (!file.editNameMode) return
            file.editNameMode = false
            // Clearing the flag in memory too stops the next bind from reopening the field.
            file.needToEdit = 0
            // Trims the name, so "  Work " is stored as "Work"; a blank field leaves the name
            // unchanged.
            edit.text.toString().trim().takeIf { it.isNotEmpty() }?.let { file.name = it }
            edit.clearFocus()
            edit.hideKeyboard()
            name.text = file.name
            name.visibility = View.VISIBLE
            edit.visibility = View.GONE
            // Hands the model to the caller to persist. It is the same object held in the current
            // list, changed in place.
            updateFolder(file)
        }
    }

    companion object {
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<FileModel>() {
                // Rows match by database id, so two unsaved entries with null ids count as the
                // same.
                override fun areItemsTheSame(oldItem: FileModel, newItem: FileModel): Boolean = oldItem.id == newItem.id

                // Data-class equality compares constructor fields only, so changes to parent,
                // children or editNameMode do not trigger a rebind.
                override fun areContentsTheSame(oldItem: FileModel, newItem: FileModel): Boolean = oldItem == newItem
            }
    }
}
