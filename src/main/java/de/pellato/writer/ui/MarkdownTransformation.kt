/*
 * Restyles the displayed copy of a markdown text field while leaving the stored text unchanged.
 * transformOutput passes the source and selection to Live.of, deletes the hidden ranges it
 * returns, then styles each returned segment. style maps a mark and heading level to a SpanStyle.
 * Quote bodies instead share one paragraph indent.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.em

import de.pellato.writer.markdown.Live
import de.pellato.writer.markdown.Mark

/**
 * Renders the markdown parsed by [Live.of]: hides source glyphs, tints marker
 * glyphs, sizes headings, emphasizes spans, tints code and indents quotes.
 */
internal data class MarkdownTransformation(
    private val marker: Color,
    private val code: Color,
) : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        val source = originalText.toString()
        if (source.isEmpty()) return

        val live = Live.of(source, originalSelection.min..originalSelection.max)

        // Remove hidden ranges from the end first so earlier offsets stay valid.
        for (range in live.hide.sortedByDescending { it.start }) replace(range.start, range.end, "")

        for (seg in live.styles) {
            // Skips segments that are empty or reversed, and any that end past the buffer as it
            // stands after the hidden ranges were removed, so addStyle only gets offsets inside
            // the text.
            if (seg.start >= seg.end || seg.end > length) continue
            if (seg.mark == Mark.QUOTE && !seg.isMarker) {
                // Indent the whole quote block, wrapped lines included.
                addStyle(QUOTE_INDENT, seg.start, seg.end)
            } else {
                addStyle(style(seg.mark, seg.level, seg.isMarker), seg.start, seg.end)
            }
        }
    }

    private fun style(mark: Mark, level: Int, isMarker: Boolean): SpanStyle {
        // Marker glyphs get the marker tint and normal weight whatever their mark is, and level is
        // ignored for them.
        if (isMarker) return SpanStyle(color = marker, fontWeight = FontWeight.Normal)
        return when (mark) {
            // Heading size shrinks with level: 1 gives 1.5em, 2 gives 1.3em, 3 gives 1.15em, and
            // any other level gives 1.05em.
            Mark.HEADING -> SpanStyle(
                fontSize = when (level) { 1 -> 1.5.em; 2 -> 1.3.em; 3 -> 1.15.em; else -> 1.05.em },
                fontWeight = FontWeight.SemiBold,
            )
            Mark.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
            Mark.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
            Mark.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
            Mark.CODE -> SpanStyle(color = code, fontFamily = FontFamily.Monospace)
            // Rules get an empty style, so their text keeps the field's default look.
            Mark.RULE, Mark.QUOTE -> SpanStyle()
            Mark.SCRATCH -> SpanStyle(color = marker)
        }
    }

    private companion object {
        /**
         * Using the same indent for the first and wrapped lines keeps a quote block aligned as one
         * column.
         */
        val QUOTE_INDENT = ParagraphStyle(textIndent = TextIndent(firstLine = 1.5.em, restLine = 1.5.em))
    }
}
