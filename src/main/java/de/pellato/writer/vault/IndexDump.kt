/*
 * Writes a plain-text snapshot of a NoteIndex to a fixed file in app-internal storage, replacing
 * any earlier dump. Each note gets two lines, then a "tags:" header precedes the tag tree, printed
 * depth-first with indentation.
 */
package de.pellato.writer.vault

import android.content.Context
import de.pellato.writer.markdown.Tags
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Human-readable dump of the derived index state. */
object IndexDump {
    private const val FILE = "index-dump.txt"
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("UTC"))

    fun write(context: Context, index: NoteIndex) {
        /** Appends [node] and its subtree, indented by depth. */
        fun writeNode(sb: StringBuilder, node: Tags.Node, depth: Int) {
            // Indent is two spaces per level plus one, so roots start two spaces in, matching the
            // notes' detail lines.
            sb.appendLine("${"  ".repeat(depth + 1)}${node.segment}  self=${node.count} total=${node.total}")
            for (child in node.children) {
                writeNode(sb, child, depth + 1)
            }
        }

        val sb = StringBuilder()
        for (note in index.notes) {
            sb.appendLine("${note.file.name}  title=${note.title}  tags=${note.tags.joinToString(",")}")
            // Missing dates print as "null"; present ones are formatted as UTC calendar days.
            sb.appendLine("  created=${note.created?.let(DATE::format)} updated=${note.updated?.let(DATE::format)}")
        }
        sb.appendLine("tags:")
        for (node in index.tagTree) writeNode(sb, node, 0)
        File(context.filesDir, FILE).writeText(sb.toString())
    }
}
