/*
 * Checks Live.of, which for a text and a selection range gives the ranges to hide, the styled
 * ranges and the rules. shown deletes the hide ranges from the highest start down, so the lower
 * ones still point at the same characters, then reads each style's text from the shortened buffer.
 * The tests thus show that style and rule offsets count in the text left after hiding.
 */
package de.pellato.writer.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest {
    private val text = "## Head\nsome **bold** and `code`\n---\nend"

    /** Removes the hidden ranges as MarkdownTransformation does and names each styled text. */
    private fun shown(live: LiveText): Pair<String, List<String>> {
        val buffer = StringBuilder(text)
        for (h in live.hide.sortedByDescending { it.start }) buffer.delete(h.start, h.end)
        // Each style reads as MARK:text, with ! after the mark when it is a marker.
        return buffer.toString() to live.styles.map { "${it.mark}${if (it.isMarker) "!" else ""}:${buffer.substring(it.start, it.end)}" }
    }

    @Test
    fun markersHiddenAwayFromSelectionAndOffsetsLandAfterRemoval() {
        // A caret at the very end touches no marker, so ##, ** and backticks are hidden and the
        // --- line's text goes too, leaving an empty line; the filter drops styles whose text is
        // empty.
        val (visible, styles) = shown(Live.of(text, text.length..text.length))
        assertEquals("Head\nsome bold and code\n\nend", visible)
        assertEquals(listOf("HEADING:Head", "BOLD:bold", "CODE:code"), styles.filter { !it.endsWith(":") })
    }

    @Test
    fun markersShownWhenSelectionTouchesThem() {
        val inBold = text.indexOf("bold")
        // A caret inside bold shows that bold's ** as marker styles, while the code backticks stay
        // hidden. In the second text a caret at 0 gives three BOLD_ITALIC styles for the first run
        // and one ITALIC for _it_.
        val (visible, styles) = shown(Live.of(text, inBold..inBold))
        assertEquals("Head\nsome **bold** and code\n\nend", visible)
        assertTrue(styles.containsAll(listOf("BOLD!:**", "BOLD:bold", "CODE:code")))
        val styled = Live.of("***both*** _it_", 0..0).styles
        assertEquals(listOf(Mark.BOLD_ITALIC, Mark.BOLD_ITALIC, Mark.BOLD_ITALIC, Mark.ITALIC), styled.map { it.mark })
    }

    @Test
    fun ruleLineGivesRule() {
        // 24 counts in the visible text: "Head\n" is 5 characters and "some bold and code\n" is
        // 19, so the rule line starts at 24. The flag is false with the caret away and true with
        // the caret on the --- line.
        assertEquals(listOf(Rule(24, false)), Live.of(text, text.length..text.length).rules)
        assertEquals(listOf(Rule(0, true)), Live.of("---", 0..0).rules)
    }
}
