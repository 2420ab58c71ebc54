package de.pellato.writer.markdown

/**
 * The YAML block at the top of a note, kept as its exact text so that a note renders back byte
 * for byte. Only the few keys the app uses are read, and rewrites touch only their own lines.
 *
 * @property raw both `---` lines, what stands between them and the newline after the closing
 * one; empty when the note has no frontmatter.
 */
data class Frontmatter(val raw: String) {

    val present: Boolean get() = raw.isNotEmpty()

    val title: String? get() = value("title")?.takeIf(String::isNotBlank)

    /** Flow (`tags: [a, b]`) or block (`tags:` then `- a` lines) form. */
    val tags: List<String>
        get() {
            val at = indexOf("tags")
            if (at < 0) return emptyList()
            val flow = value("tags").orEmpty()
            val items = if (flow.isNotEmpty()) flow.removePrefix("[").removeSuffix("]").split(',')
            else inner.drop(at + 1).map(::clean).takeWhile(ITEM::matches).map { it.substringAfter('-') }
            return items.map { unquote(it.trim()) }.filter(String::isNotEmpty)
        }

    val created: String? get() = value("created")

    val updated: String? get() = value("updated")

    /** Whether every line is one that [withTags] and [withKey] can rewrite without loss. */
    val understood: Boolean
        get() = inner.map(::clean).all { it.isBlank() || KEY.matches(it) || ITEM.matches(it) }

    /** Rewrites the `tags` line (and its block items) in flow form, or adds it. */
    fun withTags(tags: List<String>): Frontmatter {
        val line = "tags: [${tags.joinToString(", ")}]"
        val at = indexOf("tags")
        if (at < 0) return rebuilt(inner + line)
        val items = inner.drop(at + 1).takeWhile { ITEM.matches(clean(it)) }.size
        return rebuilt(inner.take(at) + line + inner.drop(at + 1 + items))
    }

    /** Rewrites the line of [key], or adds it; a plain note gets a frontmatter minted for it. */
    fun withKey(key: String, value: String): Frontmatter {
        if (!present) return forNote(null, emptyList()).withKey(key, value)
        val line = "$key: ${quote(value)}"
        val at = indexOf(key)
        return rebuilt(if (at < 0) inner + line else inner.toMutableList().also { it[at] = line })
    }

    // The opening line, the lines between, and from the closing `---` on.
    private val parts: List<String> get() = raw.split('\n')
    private val close: Int get() = parts.size - if (raw.endsWith("\n")) 2 else 1
    private val inner: List<String> get() = if (present) parts.subList(1, close) else emptyList()

    private fun rebuilt(lines: List<String>): Frontmatter =
        Frontmatter((listOf(parts[0]) + lines + parts.drop(close)).joinToString("\n"))

    private fun indexOf(key: String): Int =
        inner.indexOfFirst { KEY.matchEntire(clean(it))?.groupValues?.get(1) == key }

    private fun value(key: String): String? =
        inner.getOrNull(indexOf(key))?.let { unquote(clean(it).substringAfter(':').trim()) }

    companion object {
        private val KEY = Regex("([A-Za-z0-9_-]+):.*")
        private val ITEM = Regex("\\s*-(\\s.*)?")

        /** Splits [text] so that `raw + body == text`. */
        fun split(text: String): Pair<Frontmatter, String> {
            val lines = text.split('\n')
            val close = (1 until lines.size).firstOrNull { clean(lines[it]) == "---" }
            if (clean(lines[0]) != "---" || close == null) return Frontmatter("") to text
            val end = minOf(lines.take(close + 1).sumOf { it.length + 1 }, text.length)
            return Frontmatter(text.substring(0, end)) to text.substring(end)
        }

        /** A new frontmatter; it ends with a newline, so the body follows on its own line. */
        fun forNote(title: String?, tags: List<String>): Frontmatter {
            var fm = Frontmatter("---\n---\n")
            if (title != null) fm = fm.withKey("title", title)
            return if (tags.isEmpty()) fm else fm.withTags(tags)
        }

        // CRLF files keep their '\r' in raw; it is ignored when reading.
        private fun clean(line: String) = line.removeSuffix("\r")

        // Quoted only where YAML would read the plain value otherwise (`a: b`, ` #`, a leading mark).
        private fun quote(value: String): String =
            if (": " !in value && " #" !in value && value.take(1) !in "\"'[]{}#&*!|>%@`") value
            else "\"" + value.replace("\"", "\\\"") + "\""

        private fun unquote(value: String): String = when {
            value.length >= 2 && value.startsWith('"') && value.endsWith('"') ->
                value.substring(1, value.length - 1).replace("\\\"", "\"")
            value.length >= 2 && value.startsWith('\'') && value.endsWith('\'') ->
                value.substring(1, value.length - 1).replace("''", "'")
            else -> value
        }
    }
}
