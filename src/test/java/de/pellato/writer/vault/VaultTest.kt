package de.pellato.writer.vault

import de.pellato.writer.markdown.Note
import de.pellato.writer.stubs.FolderDocumentsProvider
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest : VaultTestBase() {
    private val plain = "---\ntitle: A\ntags: [x]\n---\nold\n"
    private val odd = "---\ntitle: O\nthis line is no key\n---\nbody\n"

    @Test fun readAllListsMarkdownNotesAndReportsAnUnreachableFolder() = runBlocking {
        put("b.md", "---\ntitle: Bee\ntags: [x, y/z]\n---\nbody\n")
        put("a.md", "hello\n")
        put("picture.png", "not a note")
        val (index, failure) = vault.readAll()
        assertEquals(null, failure)
        assertEquals(listOf("a.md", "b.md"), index.notes.map { it.file.name })
        assertEquals(listOf("a", "Bee"), index.notes.map { it.title })
        assertEquals(listOf("x", "y/z"), index.notes[1].tags)
        assertEquals(Vault.sha256("hello\n"), index.notes[0].contentHash)
        assertTrue(index.notes.all { it.roundTrips })

        folder.deleteRecursively()
        assertEquals(VaultFailure.FOLDER_UNREACHABLE, vault.readAll().second)
    }

    @Test fun saveWritesOnlyChangesAndRefusesConflictsAndOddNotes() = runBlocking {
        put("a.md", plain)
        put("o.md", odd)
        val a = note("a.md")
        assertEquals(SaveResult.Unchanged, vault.save(a, a.body, a.tags))
        assertEquals(plain, text("a.md"))

        val saved = vault.save(a, "new\n", listOf("x", "y")) as SaveResult.Saved
        assertEquals(saved.text, text("a.md"))
        assertEquals("new\n", Note.parse(text("a.md")).body)
        assertEquals(listOf("x", "y"), Note.parse(text("a.md")).tags)

        // `a` was read before the save above: the file changed on disk since.
        assertEquals(SaveResult.Conflict(saved.text), vault.save(a, "newer\n", a.tags))
        assertEquals(SaveResult.Refused, vault.save(note("o.md"), "changed\n", emptyList()))
        assertEquals(odd, text("o.md"))
        assertEquals(listOf("a.md", "o.md"), names())

        // A provider that can't rename keeps the note as it was.
        val unrenamable = Vault(context, FolderDocumentsProvider.register(folder, "unrenamable", Unrenamable::class.java))
        val onDisk = text("a.md")
        assertEquals(SaveResult.Failed(Failure.NotPutInPlace), unrenamable.save(unrenamable.readAll().first.notes.first(), "lost?\n", a.tags))
        assertEquals(onDisk, text("a.md"))
        assertEquals(listOf("a.md", "o.md"), names())
    }

    class Unrenamable : FolderDocumentsProvider() {
        override fun renameDocument(documentId: String, displayName: String): String = throw UnsupportedOperationException()
    }

    @Test fun saveCopyTakesTheNextFreeNumber() = runBlocking {
        put("a.md", plain)
        val a = note("a.md")
        assertTrue(vault.saveCopy(a, "copy\n", a.tags, Instant.now(), null) is SaveResult.Saved)
        assertTrue(vault.saveCopy(a, "copy\n", a.tags, Instant.now(), null) is SaveResult.Saved)
        assertEquals(listOf("a 2.md", "a 3.md", "a.md"), names())
        assertEquals("copy\n", Note.parse(text("a 3.md")).body)
        assertEquals(plain, text("a.md"))
    }

    @Test fun createNamesAfterTheTitleAndMergeMakesANewNote() = runBlocking {
        assertTrue(vault.create("My: Note", "first\n") is CreateResult.Made)
        assertTrue(vault.create("My: Note") is CreateResult.Made)
        assertEquals(CreateResult.Failed(Failure.TitleMissing), vault.create("  "))
        assertEquals(listOf("My Note 2.md", "My Note.md"), names())
        val made = Note.parse(text("My Note.md"))
        assertEquals("My: Note", made.title)
        assertTrue(made.body.contains("first"))
        assertTrue(made.frontmatter.created != null && made.frontmatter.updated != null)

        put("a.md", plain)
        put("b.md", "---\ntags: [y]\n---\nsecond\n")
        val both = index().notes.filter { it.file.name in setOf("a.md", "b.md") }
        assertTrue(vault.merge(both, "Both") is CreateResult.Made)
        val merged = Note.parse(text("Both.md"))
        assertEquals(listOf("x", "y"), merged.tags)
        assertTrue(merged.body.indexOf("old") in 0 until merged.body.indexOf("second"))
        assertEquals(plain, text("a.md"))
        assertTrue(index().notes.all { it.roundTrips })
        assertEquals(CreateResult.Failed(Failure.MergeNeedsTwo), vault.merge(both.take(1), "One"))
    }

    @Test fun deleteAllAndRenameNoteTouchExactlyTheirFiles() = runBlocking {
        listOf("a.md", "b.md", "c.md", "d.md").forEach { put(it, "$it\n") }
        val notes = index().notes
        assertEquals(DeleteResult.Deleted(2), vault.deleteAll(notes.filter { it.file.name in setOf("c.md", "d.md") }))
        assertEquals(listOf("a.md", "b.md"), names())

        assertEquals(RenameNoteResult.Unchanged, vault.renameNote("A", notes[0]))
        assertEquals(RenameNoteResult.Taken, vault.renameNote("b", notes[0]))
        assertTrue(vault.renameNote("Renamed", notes[0]) is RenameNoteResult.Renamed)
        assertEquals(listOf("Renamed.md", "b.md"), names())
        assertEquals("a.md\n", text("Renamed.md"))
    }

    @Test fun indexDumpWritesNotesAndTagTree() {
        put("a.md", "---\ntitle: A\ntags: [x/y]\ncreated: 2024-05-06T07:08:09.000Z\n---\n")
        IndexDump.write(context, index())
        val dump = File(context.filesDir, "index-dump.txt").readText()
        assertTrue(dump, dump.contains("a.md") && dump.contains("title=A") && dump.contains("2024-05-06"))
        assertTrue(dump, dump.contains("  x  self=0 total=1\n    y  self=1 total=1"))
    }
}
