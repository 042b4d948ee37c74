package calculated.mobile.notes.model

/**
 * A move held up by a name clash: the name to use and the destination folder (null for the root).
 */
data class MoveRequest(val newName: String, val parent: FileModel?)
