/*
 * The choice between grid cells and list rows. FilesAdapter uses the ordinal as its view type.
 */
package calculated.mobile.notes.model

enum class FileDrawType {
    Grid,
    Linear,
}
