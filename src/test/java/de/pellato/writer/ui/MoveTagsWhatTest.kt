/*
 * moveTagsWhat picks the string naming what a survey found: tags only, titles only, or both,
 * according to which counts are above zero.
 */
package de.pellato.writer.ui

import de.pellato.writer.R
import de.pellato.writer.markdown.Migration
import org.junit.Assert.assertEquals
import org.junit.Test

class MoveTagsWhatTest {
    @Test
    fun namesTagsTitlesOrBoth() {
        assertEquals(R.string.move_tags_what_tags, moveTagsWhat(Migration.Survey(tagged = 3, titled = 0)))
        assertEquals(R.string.move_tags_what_titles, moveTagsWhat(Migration.Survey(tagged = 0, titled = 2)))
        assertEquals(R.string.move_tags_what_both, moveTagsWhat(Migration.Survey(tagged = 3, titled = 2)))
    }
}
