package de.pellato.writer.vault

/**
 * Structured vault filters alongside the text search: exact tag, attachments present/absent,
 * and "possible duplicates".
 */
data class Filters(
    val text: String = "",
    val tag: String? = null,
    val attachments: AttachmentFilter = AttachmentFilter.ANY,
    val duplicates: Boolean = false,
) {
    /**
     * Blank text counts as no search, so whitespace alone leaves the filter empty.
     */
    val isEmpty: Boolean
        get() = text.isBlank() && tag == null && attachments == AttachmentFilter.ANY && !duplicates
}
