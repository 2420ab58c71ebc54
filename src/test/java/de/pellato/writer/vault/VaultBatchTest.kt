package de.pellato.writer.vault

import de.pellato.writer.markdown.Note
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultBatchTest : VaultTestBase() {
    private fun tags(name: String) = Note.parse(text(name)).tags

    @Test fun renameTagRetagAndMigrateInlineRewriteTheFiles() = runBlocking {
        put("a.md", "---\ntags: [x]\n---\nalpha\n")
        put("b.md", "---\ntags: [x/y, k]\n---\nbeta #inline\n")
        put("c.md", "---\ntags: [k]\n---\ngamma\n")
        assertEquals(RenameResult.Renamed(2), vault.renameTag(index(), "x", "w"))
        assertEquals(listOf("w"), tags("a.md"))
        assertEquals(listOf("k", "w/y"), tags("b.md"))

        assertEquals(RenameResult.Renamed(2), vault.retag(index().notes.take(2), add = listOf("n"), remove = setOf("k")))
        assertEquals(listOf("w/y", "n"), tags("b.md"))
        assertEquals(listOf("k"), tags("c.md"))

        assertTrue(vault.migrateInline(index()) is MigrationResult.Moved)
        assertTrue(tags("b.md").contains("inline"))
    }

    @Test fun aStaleNoteStopsEveryBatchBeforeAnyWrite() = runBlocking {
        put("a.md", "---\ntags: [x]\n---\nalpha #t\n")
        put("b.md", "---\ntags: [x]\n---\nbeta #t\n")
        val index = index()
        put("b.md", "---\ntags: [x]\n---\nchanged elsewhere #t\n")
        val before = text("a.md")
        assertEquals(RenameResult.Stale(listOf("b.md")), vault.renameTag(index, "x", "w"))
        assertEquals(RenameResult.Stale(listOf("b.md")), vault.retag(index.notes, listOf("n"), emptySet()))
        assertEquals(MigrationResult.Stale(listOf("b.md")), vault.migrateInline(index))
        assertEquals(before, text("a.md"))
    }

    @Test fun aNoteThatDoesNotRoundTripRefusesTheBatch() = runBlocking {
        put("a.md", "---\ntags: [x]\n---\nalpha\n")
        put("o.md", "---\ntags: [x]\nno key here\n---\nodd\n")
        val before = text("a.md")
        assertEquals(RenameResult.Refused(listOf("o.md")), vault.renameTag(index(), "x", "w"))
        assertEquals(RenameResult.Refused(listOf("o.md")), vault.retag(index().notes, listOf("n"), emptySet()))
        assertEquals(before, text("a.md"))
    }
}
