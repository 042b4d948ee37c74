/*
 * Room generates the code for these queries, and every method runs synchronously on the caller's
 * thread.
 */
package calculated.mobile.notes.shared.dataStore.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType

@Dao
interface FilesDao {
    @Query("SELECT * FROM files WHERE id = :id")
    fun getById(id: Long): FileModel?

    /**
     * IS matches a null parentId too, so null lists the root level.
     */
    @Query("SELECT * FROM files WHERE parentId IS :parentId")
    fun getChildren(parentId: Long?): List<FileModel>

    /**
     * Ordering by id after createdAt keeps the order stable when two notes share a creation
     * millisecond.
     */
    @Query("SELECT * FROM files WHERE type = :type ORDER BY createdAt, id")
    fun getByType(type: FileType): List<FileModel>

    @Query("SELECT COUNT(*) FROM files")
    fun countAll(): Int

    /**
     * Counts only entries with a null parentId, meaning the root level.
     */
    @Query("SELECT COUNT(*) FROM files WHERE type = :type AND parentId IS NULL")
    fun countAtRoot(type: FileType): Int

    /**
     * Changes only needToEdit and leaves the other columns as stored.
     */
    @Query("UPDATE files SET needToEdit = 0 WHERE id = :id")
    fun clearNeedToEdit(id: Long)

    /**
     * Returns the new row id. A null id on the model lets Room generate one.
     */
    @Insert
    fun insert(file: FileModel): Long

    @Update
    fun update(file: FileModel)

    @Delete
    fun delete(file: FileModel)
}
