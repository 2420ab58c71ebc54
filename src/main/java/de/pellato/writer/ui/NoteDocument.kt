package de.pellato.writer.ui

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.pellato.writer.markdown.ImageRef
import de.pellato.writer.markdown.Scratch
import de.pellato.writer.markdown.Segment
import de.pellato.writer.markdown.Segments
import de.pellato.writer.markdown.Tags

/**
 * One note, held as the ordered segments of its body.
 *
 * Only prose segments get an editable [TextFieldState]; other segments keep
 * their raw source, or a rewrite of it after [removeImage]. The body is
 * reassembled by concatenating the segments in order.
 */
class NoteDocument(
    /** The note's name; the title may differ. */
    val name: String,
    body: String,
    tags: List<String>,
    title: String,
) {
    // A leading newline is stripped before splitting and restored in body().
    private val opensOnBlankLine = body.startsWith("\n")
    /**
     * Splitting happens once, so the segment list and its indices stay fixed for the life of the
     * document.
     */
    val segments: List<Segment> = Segments.split(if (opensOnBlankLine) body.substring(1) else body)
    val titleBuffer: TextFieldState = TextFieldState(title)

    var tags by mutableStateOf(tags)
        private set

    /**
     * Buffers are keyed by segment index, so only indices of prose segments are valid keys.
     */
    private val buffers: Map<Int, TextFieldState> = segments
        .withIndex()
        .filter { it.value is Segment.Prose }
        .associate { (i, seg) -> i to TextFieldState(seg.raw) }

    // Rewritten raw text of non-prose segments, keyed by segment index.
    private val rewritten = mutableStateMapOf<Int, String>()

    /** Index of the first prose segment, or -1 if there is none. */
    val firstProseIndex: Int = segments.indexOfFirst { it is Segment.Prose }

    fun title(): String = titleBuffer.text.toString()

    /** Whether any prose segment contains a scratch line. */
    fun hasScratch(): Boolean = segments.indices.any { i ->
        segments[i] is Segment.Prose && Scratch.LINE.containsMatchIn(bufferAt(i).text)
    }

    /** Replaces the tags with the normalized, de-duplicated [newTags]. */
    fun retag(newTags: List<String>) {
        // Normalizing before distinct makes tags that differ only in form collapse into one.
        tags = newTags.map(Tags::normalize).distinct()
    }

    fun toggleTag(tag: String) {
        // The tag is normalized first so it is compared with the stored, normalized tags.
        val normalized = Tags.normalize(tag)
        retag(if (normalized in tags) tags - normalized else tags + normalized)
    }

    /**
     * Throws for an index that is not a prose segment.
     */
    fun bufferAt(index: Int): TextFieldState = buffers.getValue(index)

    /** The image list the card should show: the original, or its post-delete rewrite. */
    fun imagesAt(index: Int): Segment.Images? {
        // Throws when the segment at index is not an image list.
        val original = segments[index] as Segment.Images
        val source = rewritten[index] ?: return original
        // Null when the rewrite no longer yields an image list, for example after the last image
        // is removed.
        return Segments.split(source).filterIsInstance<Segment.Images>().firstOrNull()
    }

    /** Removes one image from the segment's raw text. */
    fun removeImage(index: Int, ref: ImageRef) {
        // Each removal starts from the latest rewrite, so repeated deletions accumulate.
        val current = rewritten[index] ?: segments[index].raw
        rewritten[index] = Segments.withoutImage(current, ref)
    }

    fun body(): String = buildString {
        // Restores the leading newline stripped before splitting, so body() reproduces the opening
        // blank line.
        if (opensOnBlankLine) append('\n')
        segments.forEachIndexed { i, seg ->
            append(if (seg is Segment.Prose) buffers.getValue(i).text else (rewritten[i] ?: seg.raw))
        }
    }

    /** True when every prose buffer is blank. */
    fun isEmpty(): Boolean = buffers.values.all { it.text.isBlank() }
}
