package de.pellato.writer.markdown

/**
 * Scratch lines: a line starting with `+` followed by a non-space character is a
 * discardable note, removed from the body by [strip].
 *
 * The rule is deliberately narrow so real Markdown survives untouched:
 *   - `+buy milk`  (plus + non-space) → scratch, stripped
 *   - `+ buy milk` (plus + space)     → kept
 *   - `+`          (bare plus)        → kept
 *   - `- item`, `* item`, `# h`       → kept (not `+`)
 */
object Scratch {
    val LINE = Regex("^\\+(?=\\S).*$", RegexOption.MULTILINE)

    /** Returns [text] with every scratch line removed (and their newline). */
    fun strip(text: String): String {
        // Splitting on '\n' alone leaves a trailing '\r' on CRLF lines; the first two characters
        // still decide what counts as scratch.
        val lines = text.split('\n')
        val kept = lines.filterNot(::isScratch)
        // Returns the same instance when nothing matched, letting callers compare the result with
        // the input to detect a no-op.
        if (kept.size == lines.size) return text
        return kept.joinToString("\n")
    }

    /**
     * Must match the rule of LINE; a line of "+" and one character, such as "+x", is already
     * scratch.
     */
    fun isScratch(line: String): Boolean =
        line.length >= 2 && line[0] == '+' && !line[1].isWhitespace()
}
