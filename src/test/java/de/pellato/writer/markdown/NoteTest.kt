package de.pellato.writer.markdown

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class NoteTest {
    private val now = Instant.parse("2024-01-02T03:04:05.006Z")
    /**
     * Mixes a \r\n with \n line ends and lists tags as a block; render must give back this exact
     * text.
     */
    private val text = "---\r\ntitle: Trip\ntags:\n  - b\n  - a\ncreated: 2024-01-01\n---\n\nBody\n"

    @Test
    fun frontmatterSplitsAndRendersBack() {
        val note = Note.parse(text)
        assertEquals(text, note.render())
        assertEquals("\nBody\n", note.body)
        assertEquals("Trip", note.title)
        assertEquals(listOf("b", "a"), note.tags)
        assertTrue(note.frontmatter.understood)
        assertEquals(listOf("x", "y"), Note.parse("---\ntags: [x, \"y\"]\n---\n").tags)
        assertEquals(false, Note.parse("---\n{weird}\n---\n").frontmatter.understood)
        assertEquals("# no fm\n", Note.parse("# no fm\n").render())
    }

    @Test
    fun withTagsKeepsOrderTitleAndStampsOnlyBodyChanges() {
        val note = Note.parse(text)
        // Tags equal to the current ones when case is ignored give null, meaning no change.
        assertNull(note.withTags(note.body, listOf("B", "a"), now))
        // The note's own order (b, a) is kept and c is appended. A change to tags alone leaves
        // updated null, while a body change through withBody stamps updated with Note.stamp(now).
        val tagged = note.withTags(note.body, listOf("a", "b", "c"), now, "Journey")!!
        assertEquals(listOf("b", "a", "c"), tagged.tags)
        assertEquals("Journey", tagged.title)
        assertNull(tagged.frontmatter.updated)
        assertEquals(note.body, tagged.body)
        assertEquals(Note.stamp(now), note.withBody("\nNew\n", now)!!.frontmatter.updated)
    }

    @Test
    fun mintedFrontmatterLeavesOneSeparatingNewline() {
        // A plain note that gains tags gets new frontmatter with exactly one blank line before the
        // body, and parsing it and appending to the body keeps that single line.
        val first = Note.parse("Plain\n").withTags("Plain\n", listOf("x"), now)!!
        assertTrue(first.render().endsWith("---\n\nPlain\n"))
        val again = Note.parse(first.render())
        val second = again.withBody(again.body + "More\n", now)!!
        assertTrue(second.render().endsWith("---\n\nPlain\nMore\n"))
    }

    @Test
    fun tagTreeCountsSortsAndRenameKeepsSiblings() {
        // Top-level segments sort without regard to case: in plain code-point order Zed would come
        // before work. The count of 1 is the notes tagged exactly work, and the total of 3
        // includes its children. Renaming project also moves project/x but not projection, which
        // only shares letters.
        val tree = Tags.tree(listOf(listOf("work/b", "Zed"), listOf("work"), listOf("work/a")))
        assertEquals(listOf("work", "Zed"), tree.map { it.segment })
        assertEquals(1, tree[0].count)
        assertEquals(3, tree[0].total)
        assertEquals(listOf("a", "b"), tree[0].children.map { it.segment })
        assertEquals(
            listOf("plan", "plan/x", "projection"),
            Tags.rename(listOf("project", "project/x", "projection"), "project", "plan"),
        )
    }
}
