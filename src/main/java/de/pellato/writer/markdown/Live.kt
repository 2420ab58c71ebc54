package de.pellato.writer.markdown

/** Source text from [start] to [end] (exclusive) that is not shown. */
data class Hidden(val start: Int, val end: Int)

/**
 * Shown text from [start] to [end] (exclusive) styled as [mark]; [level] is a heading's level.
 * [isMarker] tells the glyphs of a mark itself, shown while the selection touches them.
 */
data class Styled(
    val start: Int,
    val end: Int,
    val mark: Mark,
    val level: Int = 0,
    val isMarker: Boolean = false,
)

/**
 * Live Markdown for the editor: which glyphs to hide and what to style.
 *
 * Markers are hidden unless the selection touches their construct; then they are shown and
 * tinted, so the source can be edited where the cursor is. [Hidden] offsets are in the source,
 * [Styled] and [Rule] offsets in the text once every hidden range is removed.
 */
object Live {
    private val HEADING = Regex("^(#{1,6})(?: |$)")
    private val QUOTE = Regex("^> ?")

    // Code first, so marks inside a code span stay literal; then the longest emphasis first.
    private val INLINE = Regex(
        "`[^`]+`|\\*\\*\\*(?=\\S).+?(?<=\\S)\\*\\*\\*|\\*\\*(?=\\S).+?(?<=\\S)\\*\\*" +
            "|\\*(?=\\S).+?(?<=\\S)\\*|(?<!\\w)_(?=\\S).+?(?<=\\S)_(?!\\w)",
    )

    fun of(text: String, selection: IntRange): LiveText {
        val hide = mutableListOf<Hidden>()
        val styles = mutableListOf<Styled>()
        val rules = mutableListOf<Rule>()

        // Styles [start, end) as [mark]; its markers, [open] and [close] glyphs at either end, are
        // hidden unless the selection touches the construct.
        fun add(start: Int, end: Int, mark: Mark, level: Int, open: Int, close: Int) {
            val touched = selection.first <= end && selection.last >= start
            // A quote's paragraph style spans its whole line, marker too, so a shown `>` doesn't
            // split the line into two paragraphs.
            styles += Styled(if (mark == Mark.QUOTE) start else start + open, end - close, mark, level)
            for (m in listOf(Hidden(start, start + open), Hidden(end - close, end)).filter { it.end > it.start }) {
                if (touched) styles += Styled(m.start, m.end, mark, level, isMarker = true) else hide += m
            }
        }

        var start = 0
        for (line in text.split('\n')) {
            val end = start + line.length
            val heading = HEADING.find(line)
            val quote = QUOTE.find(line)
            when {
                Scratch.isScratch(line) -> styles += Styled(start, end, Mark.SCRATCH)
                line.trimEnd('\r') == "---" -> {
                    val revealed = selection.first <= end && selection.last >= start
                    add(start, start + 3, Mark.RULE, 0, 3, 0)
                    rules += Rule(start, revealed)
                }
                heading != null -> add(start, end, Mark.HEADING, heading.groupValues[1].length, heading.value.length, 0)
                quote != null -> add(start, end, Mark.QUOTE, 0, quote.value.length, 0)
            }
            if (!Scratch.isScratch(line)) {
                for (m in INLINE.findAll(line)) {
                    val width = when {
                        m.value.startsWith("***") -> 3
                        m.value.startsWith("**") -> 2
                        else -> 1
                    }
                    val mark = when {
                        m.value.startsWith('`') -> Mark.CODE
                        else -> listOf(Mark.ITALIC, Mark.BOLD, Mark.BOLD_ITALIC)[width - 1]
                    }
                    add(start + m.range.first, start + m.range.last + 1, mark, 0, width, width)
                }
            }
            start = end + 1
        }

        val hidden = hide.sortedBy { it.start }
        // A source offset's place once the hidden ranges before it are removed.
        fun shift(offset: Int) = offset - hidden.sumOf { (minOf(it.end, offset) - it.start).coerceAtLeast(0) }
        return LiveText(
            hide = hidden,
            styles = styles.map { it.copy(start = shift(it.start), end = shift(it.end)) },
            rules = rules.map { it.copy(offset = shift(it.offset)) },
        )
    }
}
