package de.pellato.writer.vault

import de.pellato.writer.markdown.Tags

/**
 * The [items] that pass every set filter, in their order. Text matches title, body or tags
 * case-insensitively; a tag also takes the notes under it; duplicates keeps only notes whose title
 * another note shares, ignoring case.
 */
fun <T : Filterable> Filters.select(items: List<T>): List<T> {
    val query = text.trim()
    val titles = items.groupingBy { it.title.lowercase() }.eachCount()
    return items.filter { item ->
        (query.isEmpty() || item.title.contains(query, true) || item.body.contains(query, true) ||
            item.tags.any { it.contains(query, true) }) &&
            (tag == null || item.tags.any { Tags.isUnder(it, tag) }) &&
            when (attachments) {
                AttachmentFilter.ANY -> true
                AttachmentFilter.WITH -> item.hasAttachments
                AttachmentFilter.WITHOUT -> !item.hasAttachments
            } &&
            (!duplicates || titles.getValue(item.title.lowercase()) > 1)
    }
}
