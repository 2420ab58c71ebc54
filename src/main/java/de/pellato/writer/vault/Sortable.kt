package de.pellato.writer.vault

import java.time.Instant

/** What an item exposes so it can be sorted by title, length or date. */
interface Sortable {
    /**
     * Used for sorting by title.
     */
    val title: String
    /**
     * Used for sorting by length.
     */
    val words: Int
    val created: Instant?
    val updated: Instant?
}
