package de.pellato.writer.markdown

/** An image `![alt](path)`; [start] and [end] are its offsets in the text it was found in. */
data class ImageRef(val alt: String, val path: String, val start: Int, val end: Int)

/** A link `[text](target)` that is not an image. */
data class LinkRef(val text: String, val target: String)

/** Cuts a body into prose and lines of images, and finds the images and links in it. */
object Segments {
    private const val IMAGE_SOURCE = "!\\[([^\\]\\n]*)]\\(([^)\\n]+)\\)"
    private val IMAGE = Regex(IMAGE_SOURCE)
    private val LINK = Regex("(?<!!)\\[([^\\]\\n]*)]\\(([^)\\n]+)\\)")

    /** One or more images at the start of a line, with the blanks after them. */
    private val IMAGE_LINE = Regex("^(?:$IMAGE_SOURCE[ \\t]*)+")

    /**
     * Lines that open with images become [Segment.Images] (the rest of the line is its
     * `trailing`); the lines between become [Segment.Prose]. Joining every raw gives [body] back.
     * The line break before an image line belongs to the images, so text typed at the end of the
     * prose before can't join the image line; the images' offsets are into their raw.
     * The list ends with prose, so there is always a place to write after the last image.
     */
    fun split(body: String): List<Segment> {
        val segments = mutableListOf<Segment>()
        val prose = StringBuilder()
        val lines = body.split('\n')
        lines.forEachIndexed { i, text ->
            val line = if (i < lines.lastIndex) text + "\n" else text
            val lead = IMAGE_LINE.find(text)
            if (lead == null) {
                prose.append(line)
            } else {
                val lineBreak = if (prose.endsWith('\n')) "\n" else ""
                if (prose.isNotEmpty()) segments += Segment.Prose(prose.dropLast(lineBreak.length).toString())
                prose.clear()
                segments += Segment.Images(lineBreak + line, imagesIn(lineBreak + lead.value), text.substring(lead.value.length).trim())
            }
        }
        if (prose.isNotEmpty() || segments.lastOrNull() !is Segment.Prose) segments += Segment.Prose(prose.toString())
        return segments
    }

    /** [raw] without the image [ref] (found in [raw]) and the blanks that followed it. */
    fun withoutImage(raw: String, ref: ImageRef): String {
        var end = ref.end
        while (end < raw.length && (raw[end] == ' ' || raw[end] == '\t')) end++
        return raw.removeRange(ref.start, end)
    }

    fun imagesIn(body: String): List<ImageRef> = IMAGE.findAll(body).map {
        ImageRef(it.groupValues[1], it.groupValues[2], it.range.first, it.range.last + 1)
    }.toList()

    fun linksIn(body: String): List<LinkRef> =
        LINK.findAll(body).map { LinkRef(it.groupValues[1], it.groupValues[2]) }.toList()
}
