package de.pellato.writer.markdown

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class Note(val frontmatter: Frontmatter, val body: String) {

    val title: String? get() = frontmatter.title

    val tags: List<String>
        get() = frontmatter.tags.map(Tags::normalize).distinct()

    val blocks: List<Block>
        get() = Blocks.parse(body)

    /**
     * Frontmatter text is stored raw with its delimiters, so joining it with the body gives back
     * the whole file.
     */
    fun render(): String = frontmatter.raw + body

    /** Apply a new body, logging `updated` and creating minimal frontmatter when
     *  the note was born plain. */
    fun withBody(newBody: String, now: Instant): Note? =
        withTags(newBody, tags, now)

    /** Apply a new body + tag set in one edit. Returns null when nothing
     *  changed, so callers can avoid a write. */
    fun withTags(
        newBody: String,
        newTags: List<String>,
        now: Instant,
        newTitle: String? = title,
    ): Note? {
        // Normalized and deduplicated first, so the same tag in different spellings counts as
        // unchanged rather than as one removal plus one addition.
        val newNorm = newTags.map(Tags::normalize).distinct()
        val old = tags
        val added = newNorm - old.toSet()
        val removed = old - newNorm.toSet()
        // A blank title or the current title counts as no change; clearing a title through this
        // path is not possible.
        val titleChanged = newTitle?.trim()?.takeIf { it.isNotBlank() && it != title }
        val keptBody = keepTrailingNewline(newBody)
        val bodySame = keptBody == body
        if (bodySame && added.isEmpty() && removed.isEmpty() && titleChanged == null) return null

        // Kept tags stay in their old order and new tags are appended, so an edit that only adds
        // one tag does not reorder the rest.
        val merged = old.filter { it !in removed } + added
        val tagsChanged = added.isNotEmpty() || removed.isNotEmpty()
        var fm = if (frontmatter.present) {
            var current = frontmatter
            if (tagsChanged) current = current.withTags(merged)
            if (titleChanged != null) current = current.withKey("title", titleChanged)
            current
        } else if (!tagsChanged && titleChanged == null) {
            frontmatter
        } else {
            Frontmatter.forNote(titleChanged, merged)
        }
        // Only body edits bump `updated`; a change to tags or title alone leaves the stamp as it
        // was.
        if (!bodySame) fm = fm.withKey("updated", stamp(now))
        // Only force a separating blank line when minting fm into a note that had
        // *none* (it would otherwise sit flush against the new `---`). If fm
        // already exists, the body's own leading newline IS the separator — an
        // unconditional prepend would accumulate one blank line per save.
        val raw = if (!frontmatter.present && fm.present &&
            keptBody.isNotEmpty() && !keptBody.startsWith("\n")) "\n$keptBody" else keptBody
        return copy(frontmatter = fm, body = raw)
    }

    /** Keeps the old body's trailing newline when the new, non-empty body lacks one. */
    private fun keepTrailingNewline(newBody: String): String =
        if (body.endsWith("\n") && newBody.isNotEmpty() && !newBody.endsWith("\n")) newBody + "\n" else newBody

    companion object {
        /**
         * Milliseconds and a literal Z in UTC, e.g. 2024-01-02T03:04:05.006Z, so stamps sort as
         * plain strings.
         */
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC)

        fun stamp(now: Instant): String = STAMP.format(now)

        fun parse(text: String): Note {
            val (fm, body) = Frontmatter.split(text)
            return Note(fm, body)
        }
    }
}
