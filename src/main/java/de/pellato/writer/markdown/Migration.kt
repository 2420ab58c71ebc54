package de.pellato.writer.markdown

import java.time.Instant

/**
 * Files a note's inline `#tags` into its frontmatter tags, and offers a title from its first
 * heading when it has none. The body stays as it is.
 */
object Migration {

    sealed interface Outcome {
        /** [note] is the rewritten note; [filed] the tags it gained, [titled] the title it got. */
        data class Move(val note: Note, val filed: List<String>, val titled: String?) : Outcome

        data object Untouched : Outcome

        /** The note has inline [tags] but a frontmatter that can't be rewritten safely. */
        data class Blocked(val tags: List<String>) : Outcome
    }

    /** How many notes have inline tags to file, and how many would get a title. */
    data class Survey(val tagged: Int, val titled: Int)

    private val FENCE = Regex("^(```|~~~).*?^\\1[^\\n]*$", setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL))
    private val CODE = Regex("`[^`\\n]+`")

    // Not after a non-blank, so a heading's `##`, `a#b` and URL anchors don't count.
    private val TAG = Regex("(?<!\\S)#([\\p{L}\\p{N}_/-]+)")
    private val HEADING = Regex("^#{1,6}\\s+(.+?)\\s*$", RegexOption.MULTILINE)

    fun plan(note: Note): Outcome {
        // Code is blanked out, same length, so nothing in it counts as a tag or heading.
        val prose = CODE.replace(FENCE.replace(note.body) { " ".repeat(it.value.length) }) { " ".repeat(it.value.length) }
        val inline = TAG.findAll(prose).map { Tags.normalize(it.groupValues[1]) }
            .filter { tag -> tag.any { !it.isDigit() } }.distinct().toList()
        val filed = inline - note.tags.toSet()
        val titled = HEADING.find(prose)?.groupValues?.get(1)?.takeIf { note.title == null }
        if (filed.isEmpty() && titled == null) return Outcome.Untouched
        if (!note.frontmatter.understood) return Outcome.Blocked(filed)
        val moved = note.withTags(note.body, note.tags + filed, Instant.now(), titled) ?: return Outcome.Untouched
        return Outcome.Move(moved, filed, titled)
    }
}
