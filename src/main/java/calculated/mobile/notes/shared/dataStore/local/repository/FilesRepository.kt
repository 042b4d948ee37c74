/*
 * A thin layer over FilesDao. It handles null ids, fixes the type for the notes and folder
 * queries, and deletes folders together with everything inside them.
 */
package calculated.mobile.notes.shared.dataStore.local.repository

import calculated.mobile.notes.model.FileModel
import calculated.mobile.notes.model.FileType
import calculated.mobile.notes.shared.dataStore.local.FilesDao

class FilesRepository(private val dao: FilesDao) {
    /**
     * A null id returns null without running a query.
     */
    fun getById(id: Long?): FileModel? = id?.let { dao.getById(it) }

    fun getChildren(parentId: Long?): List<FileModel> = dao.getChildren(parentId)

    fun getNotes(): List<FileModel> = dao.getByType(FileType.Note)

    fun countAll(): Int = dao.countAll()

    fun countFoldersAtRoot(): Int = dao.countAtRoot(FileType.Folder)

    fun clearNeedToEdit(id: Long) = dao.clearNeedToEdit(id)

    fun insert(file: FileModel): Long = dao.insert(file)

    fun update(file: FileModel) = dao.update(file)

    /**
     * Removes the file and, for a folder, everything under it.
     */
    fun deleteTree(file: FileModel) {
        // Children are removed first, depth-first, so the folder row goes last. For example,
        // folder A holding folder B, which holds note C, deletes C, then B, then A.
        if (file.type == FileType.Folder) getChildren(file.id).forEach { deleteTree(it) }
        dao.delete(file)
    }
}
