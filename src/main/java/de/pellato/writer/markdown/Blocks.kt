package de.pellato.writer.markdown

/** One paragraph of a body: [text] stands at [start] until [end] (exclusive). */
data class Block(val start: Int, val end: Int, val text: String)

object Blocks {
    // A run of lines that each hold something other than whitespace.
    private val PARAGRAPH = Regex("[^\\n]*\\S[^\\n]*(\\n[^\\n]*\\S[^\\n]*)*")

    /** The paragraphs of [body]: runs of lines between blank lines. */
    fun parse(body: String): List<Block> =
        PARAGRAPH.findAll(body).map { Block(it.range.first, it.range.last + 1, it.value) }.toList()
}
