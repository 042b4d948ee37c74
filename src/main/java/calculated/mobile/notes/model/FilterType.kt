/*
 * Each title is the label shown for an order. fromIndex maps a list position back to an entry.
 */
package calculated.mobile.notes.model

/**
 * Orders of the notes list, in the spinner's order. Every order lists folders before notes.
 */
enum class FilterType(val title: String) {
    LastEdited("Last edited"),
    Newest("Newest"),
    Oldest("Oldest"),
    Alphabetical("A to Z"),
    ;

    companion object {
        val availableValues: List<FilterType> = entries

        /**
         * An index out of range, such as -1 or 4, falls back to LastEdited.
         */
        fun fromIndex(index: Int): FilterType = availableValues.getOrElse(index) { LastEdited }
    }
}
