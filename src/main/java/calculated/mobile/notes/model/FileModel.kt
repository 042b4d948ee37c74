/*
 * Room entity for one row of the files table. The three @Ignore fields live only in memory,
 * outside the table, and data-class equals skips them because they are not constructor properties.
 * updatedAt defaults to the same instant as createdAt.
 */
package calculated.mobile.notes.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A note or a folder. name is a note's title, content its HTML body. parent and children are not
 * stored; the view model fills them on every item it hands out.
 */
@Entity(tableName = "files")
data class FileModel(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    var name: String? = null,
    var content: String? = null,
    var type: FileType = FileType.Note,
    var parentId: Long? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = createdAt,
    var needToEdit: Int = 0,
) {
    @Ignore
    var parent: FileModel? = null

    @Ignore
    var children: List<FileModel>? = null

    /**
     * Set by FilesAdapter.bind when needToEdit is 1, and cleared by removeNameFocus.
     */
    @Ignore
    var editNameMode: Boolean = false
}
