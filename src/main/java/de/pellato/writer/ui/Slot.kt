package de.pellato.writer.ui

/** Either the tags slot or an overflow slot holding the number of hidden entries. */
internal sealed interface Slot {
    data object Tags : Slot
    /**
     * The hidden count is stored as given and is not checked here.
     */
    data class Overflow(val hidden: Int) : Slot
}
