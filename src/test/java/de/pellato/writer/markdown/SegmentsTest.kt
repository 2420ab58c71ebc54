/*
 * Checks Segments on a body with a link line, a line of two images with a caption, and a plain
 * line. Joining each segment's raw text must give the body back.
 */
package de.pellato.writer.markdown

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentsTest {
    private val body = "Intro [site](https://x.org)\n![a](one.png) ![b](two.png) caption\nafter\n"

    @Test
    fun splitJoinsBackAndWithoutImageRemovesOne() {
        val segments = Segments.split(body)
        assertEquals(body, segments.joinToString("") { it.raw })
        val images = segments[1] as Segment.Images
        assertEquals(listOf("one.png", "two.png"), images.images.map { it.path })
        assertEquals("caption", images.trailing)
        // The images segment's raw text starts with the newline before it; withoutImage drops the
        // first image together with the space after it.
        assertEquals("\n![b](two.png) caption\n", Segments.withoutImage(images.raw, images.images[0]))
    }

    @Test
    fun linksAndImagesAreTold() {
        assertEquals(listOf(LinkRef("site", "https://x.org")), Segments.linksIn(body))
        assertEquals(listOf("a", "b"), Segments.imagesIn(body).map { it.alt })
    }
}
