package de.pellato.writer.vault

import de.pellato.writer.markdown.Excerpt
import de.pellato.writer.markdown.Note
import de.pellato.writer.markdown.Segments
import de.pellato.writer.markdown.Stats
import java.time.Instant

/**
 * One indexed note: the file on disk, its parsed [Note], and what is needed to answer a query
 * without reading the file again.
 *
 * @property file the file this note came from.
 * @property note the parsed document.
 * @property contentHash the hash of the scanned content.
 * @property roundTrips whether the file serialises back unchanged.
 */
data class IndexedNote(
    val file: NoteFile,
    val note: Note,
    val contentHash: String,
    val roundTrips: Boolean,
) : Sortable, Filterable {

    /** The title to show: a non-blank note title, else the filename minus the `.md` extension. */
    override val title: String
        get() = note.title?.takeIf(String::isNotBlank)
            ?: file.name.removeSuffix(".md")

    /**
     * These read through to the parsed note on every access rather than keeping their own copy.
     */
    override val tags: List<String> get() = note.tags
    override val body: String get() = note.body

    /** The snippet shown under the title in the list — see [Excerpt]. */
    val excerpt: String get() = Excerpt.of(note)

    /** The note's size in words, from [Stats.of]; computed on first read and kept on the instance. */
    override val words: Int by lazy { Stats.of(body).words }

    /**
     * Whether the note refers to a file the vault keeps: it has an image, or a link whose target is
     * not an absolute URL. Computed on first read and kept on the instance.
     */
    override val hasAttachments: Boolean by lazy {
        // Images are checked first, so links are scanned only when there is no image. Any link
        // whose target is not an absolute URL counts, including relative paths to other notes.
        Segments.imagesIn(body).isNotEmpty() ||
                Segments.linksIn(body).any { !Attachments.isAbsoluteUrl(it.target) }
    }

    /** When the note was created, from its `created` timestamp — null when absent or unreadable. */
    override val created: Instant? get() = instant(note.frontmatter.created)

    /** When the note last changed, from its `updated` timestamp — null when absent or unreadable. */
    override val updated: Instant? get() = instant(note.frontmatter.updated)

    /**
     * Any value Instant.parse rejects, such as a date without a time or offset, becomes null
     * instead of throwing, so one bad frontmatter field cannot break sorting or filtering. Unlike
     * words, this is parsed again on every read.
     */
    private fun instant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
