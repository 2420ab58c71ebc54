package de.pellato.writer.markdown

/** The snippet under a note's title in the list. */
object Excerpt {
    private const val LENGTH = 140
    private val IMAGE = Regex("!\\[[^\\]\\n]*]\\([^)\\n]*\\)")
    private val LINK = Regex("\\[([^\\]\\n]*)]\\([^)\\n]*\\)")
    private val LEAD = Regex("^\\s*(#{1,6}\\s+|>\\s?|[-*+]\\s+)")
    private val MARKS = Regex("[*_`]")

    /** The first lines of the body with Markdown marks removed, cut to about [LENGTH] characters. */
    fun of(note: Note): String {
        val text = buildString {
            for (line in note.body.lineSequence()) {
                val plain = line.replace(IMAGE, "").replace(LINK, "$1").replace(LEAD, "").replace(MARKS, "").trim()
                if (plain.isEmpty() || plain == "---") continue
                if (isNotEmpty()) append(' ')
                append(plain)
                if (length > LENGTH) break
            }
        }
        return if (text.length <= LENGTH) text else text.take(LENGTH).trimEnd() + "…"
    }
}
