package de.pellato.writer.vault

/** What the filter predicate needs. */
interface Filterable {
    /**
     * Fields a vault filter inspects, so notes can be matched without loading more.
     */
    val title: String
    val tags: List<String>
    val body: String
    val hasAttachments: Boolean
}
