package de.pellato.writer.markdown

/**
 * Obsidian-style tag handling.
 *
 * Tags are stored without the leading `#` and `/` is a hierarchy separator, so `project/active`
 * is the child `active` of `project` — both as a filter and as a rename target.
 *
 * These are pure functions with no Android dependencies.
 */
object Tags {

    /**
     * A tree node of tags. [path] is the full hierarchy path (`project/active`); [count] is how many
     * notes carry exactly this tag; [total] is how many carry it or any descendant.
     */
    data class Node(
        val segment: String,
        val path: String,
        val count: Int,
        val total: Int,
        val children: List<Node>,
    )

    /**
     * Canonical, storable and filterable form: trimmed, no leading `#`, lowercase.
     *
     * Case-folding keeps `#Tag`, `#tag` and `#TAG` as one tag. The `/` hierarchy is preserved.
     */
    fun normalize(tag: String): String = tag.trim().trimStart('#').lowercase()

    /**
     * Prepares a typed query from the inline editor: drops leading whitespace, then any leading
     * `#`s, and lowercases. Unlike [normalize], trailing whitespace is kept.
     */
    fun typed(tag: String): String = tag.trimStart().trimStart('#').lowercase()

    /**
     * Whether [tag] is a well-formed tag: non-empty and free of spaces or `#`s.
     * (Hierarchy slashes are allowed.)
     */
    fun accepts(tag: String): Boolean =
        tag.isNotEmpty() && ' ' !in tag && '#' !in tag

    /**
     * The tag hierarchy for the drawer.
     *
     * Sibling order is alphabetical (case-insensitive) so the tree reads like a folder listing
     * rather than depending on which note happened to index first.
     */
    fun tree(tagsPerNote: List<List<String>>): List<Node> {
        val perNote = tagsPerNote.map { it.distinct().toSet() }
        val direct = HashMap<String, Int>()
        perNote.forEach { set -> set.forEach { direct.merge(it, 1, Int::plus) } }
        return build(direct, perNote, "")
    }

    /**
     * True when a note carrying [tag] belongs under [under] in the hierarchy — equal or a
     * descendant. The asymmetry is deliberate: filtering by `project` shows `project/active`, but
     * filtering by `project/active` does not show the unqualified `project` note.
     */
    fun isUnder(tag: String, under: String): Boolean =
        tag == under || tag.startsWith("$under/")

    /**
     * [tags] with every occurrence of the tag [from] renamed to [to], duplicates collapsed.
     *
     * Only the tag and its own subtree are touched: renaming `project` leaves `projection` alone,
     * and renaming `project/active` doesn't disturb `projects/x`.
     */
    fun rename(tags: List<String>, from: String, to: String): List<String> {
        val renamed = tags.map { tag ->
            when {
                tag == from -> to
                tag.startsWith("$from/") -> to + tag.removePrefix(from)
                else -> tag
            }
        }
        return renamed.distinct()
    }

    private fun build(
        direct: Map<String, Int>,
        perNote: List<Set<String>>,
        prefix: String,
    ): List<Node> {
        val depth = if (prefix.isEmpty()) 0 else prefix.count { it == '/' } + 1
        val paths = direct.keys.filter { prefix.isEmpty() || it.startsWith("$prefix/") }
        val segments = paths.mapNotNull { it.split('/').getOrNull(depth) }.distinct()
        return segments.map { segment ->
            val path = if (prefix.isEmpty()) segment else "$prefix/$segment"
            Node(
                segment = segment,
                path = path,
                count = direct[path] ?: 0,
                total = perNote.count { tags -> tags.any { isUnder(it, path) } },
                children = build(direct, perNote, path),
            )
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.segment })
    }
}
