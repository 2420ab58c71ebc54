package de.pellato.writer.markdown

/** A run of text laid out as prose or a block of images; `raw` is the exact source text. */
sealed interface Segment {
    val raw: String

    /** A run of markdown laid out as prose. */
    data class Prose(override val raw: String) : Segment

    /**
     * The trailing text belongs to this segment, so joining every raw rebuilds the source.
     */
    data class Images(
        override val raw: String,
        val images: List<ImageRef>,
        val trailing: String,
    ) : Segment
}
