/*
 * Checks NoteDocument, an editable note body split into segments. body() must join the segments
 * back exactly, and image removals and edits to the prose buffers must show in it. Tag toggling
 * normalizes the tag first. insertImage puts an image on a line of its own at the focused buffer's
 * cursor.
 */
package de.pellato.writer.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.TextRange
import de.pellato.writer.markdown.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoteDocumentTest {
    @Test
    fun bodyIsRebuiltFromItsSegmentsWithEditsAndRemovedImages() {
        val body = "\nFirst line.\n\n![a](a.png) ![b](b.png)\n\nLast line.\n"
        val document = NoteDocument("note.md", body, emptyList(), "Title")
        assertEquals(body, document.body())

        val images = document.segments.indexOfFirst { it is Segment.Images }
        document.removeImage(images, document.imagesAt(images)!!.images.first())
        assertEquals(listOf("b.png"), document.imagesAt(images)!!.images.map { it.path })
        // Replacing 0..5 turns "First" into "Edited", and Snails, appended to that buffer, ends up
        // right before the remaining image line.
        document.bufferAt(document.firstProseIndex).edit { replace(0, 5, "Edited"); append("Snails") }
        val edited = document.body()
        assertTrue("Snails\n![b](b.png)\n" in edited)
        assertTrue(edited.startsWith("\nEdited line.") && "![b](b.png)" in edited && edited.endsWith("Last line.\n"))
        assertFalse("a.png" in edited)
    }

    @Test
    fun toggleTagAddsOrRemovesTheNormalizedTag() {
        val document = NoteDocument("note.md", "", listOf("work"), "Title")
        // "#Home" is normalized to home and appended after work; toggling work again removes it.
        document.toggleTag("#Home")
        assertEquals(listOf("work", "home"), document.tags)
        document.toggleTag("work")
        assertEquals(listOf("home"), document.tags)
    }

    @Test
    fun insertImagePutsTheImageOnALineOfItsOwnAtTheCursor() {
        val document = NoteDocument("note.md", "Hello world", emptyList(), "Title")
        val focused = mutableIntStateOf(document.firstProseIndex)
        // The cursor at 5 sits between Hello and the space, so the image line lands between
        // "Hello" and " world".
        document.bufferAt(focused.intValue).edit { selection = TextRange(5) }
        insertImage(document, focused, "pic.png")
        assertEquals("Hello\n![](pic.png)\n world", document.body())
    }
}
