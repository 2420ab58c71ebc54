/*
 * Checks Migration.plan. Inline tags become lowercased frontmatter tags with no duplicates, while
 * code spans, fenced blocks and #2024 are left out. The heading becomes the title, keeping its tag
 * text. A planned note is then left untouched, and frontmatter that isn't understood blocks the
 * move, naming the tags.
 */
package de.pellato.writer.markdown

import org.junit.Assert.assertEquals
import org.junit.Test

class MigrationTest {
    @Test
    fun planFilesInlineTagsLeavesCodeAndHeadingsAndOffersTitle() {
        val body = "## Plans #Trip\n\nSee `#nope` and #work/x, #2024 #trip.\n```\n#fenced\n```\n"
        val move = Migration.plan(Note.parse(body)) as Migration.Outcome.Move
        assertEquals(listOf("trip", "work/x"), move.filed)
        assertEquals("Plans #Trip", move.titled)
        assertEquals(listOf("trip", "work/x"), move.note.tags)
        assertEquals("Plans #Trip", move.note.title)
        assertEquals(Migration.Outcome.Untouched, Migration.plan(Note.parse(move.note.render())))
        assertEquals(
            Migration.Outcome.Blocked(listOf("a")),
            Migration.plan(Note.parse("---\ntitle: T\n{x}\n---\n#a\n")),
        )
    }
}
