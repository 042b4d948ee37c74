/*
 * The kind of a stored entry. deleteTree walks only into Folder entries.
 */
package calculated.mobile.notes.model

enum class FileType {
    Note,
    Folder,
}
