package de.pellato.writer.markdown

/** Size figures of a body. */
data class Stats(val words: Int) {
    companion object {
        private val SPACE = Regex("\\s+")

        /** Counts words as runs between whitespace that hold a letter or digit, so marks like `#` don't count. */
        fun of(body: String): Stats = Stats(body.split(SPACE).count { word -> word.any(Char::isLetterOrDigit) })
    }
}
