/*
 * Covers the library list, the drawer and the intents that start the app, using AppTestBase's UI
 * helpers and checking results on screen, in the folder's files and in Settings. Each test begins
 * from the copied samples sorted by title ascending. Some set Settings before start so the app
 * reads them at launch. Tag checks parse the file back with Note.parse, and order on screen is
 * compared by each title's top bound.
 */
package de.pellato.writer

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import de.pellato.writer.markdown.Note
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1–15: the library, the drawer and what starts the app. */
class LibraryJobsTest : AppTestBase() {
    /**
     * The tags Note.parse finds in the file's text; a missing file is parsed from "".
     */
    private fun tags(name: String) = Note.parse(text(name)).tags

    /**
     * Top edge of the first node showing the title, in root coordinates: a smaller value sits
     * higher in the list.
     */
    private fun top(title: String) = compose.onAllNodes(hasText(title)).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test fun startWithoutAFolderAsksForOne() {
        start(chosen = false)
        await("Welcome")
        assertTrue(shown("Choose folder"))
    }

    /**
     * answer hands the tree uri to the folder picker. The app must then keep it as
     * settings.folder, hold a persisted permission on it, and list the notes with a preview line,
     * tags and the attachments mark.
     */
    @Test fun choosingTheFolderKeepsItAndListsItsNotes() {
        start(chosen = false)
        click("Choose folder")
        answer(tree)
        await("Garden")
        await("Notes")
        assertTrue(shown("The tomatoes went in today", substring = true))
        assertTrue(shown("#home") && shown("Has attachments"))
        assertEquals(tree, settings.folder)
        assertTrue(context.contentResolver.persistedUriPermissions.any { it.uri == tree })
    }

    @Test fun anUnreachableFolderShowsItsFailure() {
        // A tree uri under an authority no provider serves; chosen = false keeps start from
        // overwriting the folder or waiting for "Notes".
        settings.folder = DocumentsContract.buildTreeDocumentUri("nowhere", "x")
        start(chosen = false)
        await("Folder not found")
    }

    /**
     * The folder is reread on two paths: a swipe down on the first scrollable node, and a stop
     * followed by a resume. After the swipe, index-dump.txt in filesDir must name the note added
     * while the app was open.
     */
    @Test fun pullAndRestartReadTheFolderAgain() {
        start()
        file("Added.md").writeText("---\ntitle: Added\n---\nWhile open.\n")
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        await("Added")
        assertTrue(File(context.filesDir, "index-dump.txt").readText().contains("Added"))
        file("Also added.md").writeText("---\ntitle: Also added\n---\nWhile away.\n")
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        await("Also added")
    }

    /**
     * Sorting by Updated, newest first, puts Trip to the coast above Garden and Garden above
     * Reading list by their top bounds. Compact rows drop the preview text. All three choices must
     * be found in Settings afterwards.
     */
    @Test fun sortOrderAndDensityFollowTheOptionsAndAreKept() {
        start()
        click("List options", "Updated", "List options", "Newest first")
        waitFor { top("Trip to the coast") < top("Garden") && top("Garden") < top("Reading list") }
        click("List options", "Compact")
        await("The tomatoes went in today", gone = true)
        assertEquals(listOf(SortBy.UPDATED, SortOrder.DESCENDING, RowDensity.COMPACT), settings.run { listOf(sortBy, sortOrder, rowDensity) })
    }

    @Test fun searchFromItsIntentFiltersTheListUntilCleared() {
        // Launched with Incoming.ACTION_SEARCH. Clicking With and then Search narrows the list to
        // Garden, Clear brings Ideas back, and a typed query of coast leaves Trip to the coast
        // without Garden.
        start(launch(Incoming.ACTION_SEARCH))
        click("With", "Search")
        waitFor { shown("Garden") && !shown("Ideas") }
        click("Clear")
        await("Ideas")
        click("Search")
        type("coast")
        click("Search")
        waitFor { shown("Trip to the coast") && !shown("Garden") }
    }

    @Test fun theDrawerCountsTagsAndFiltersByOne() {
        start()
        click("Open menu")
        // A drawer row merges the tag's name and its count into one node: All notes counts the
        // four notes, and books counts one.
        compose.onNode(hasText("All notes") and hasText("4")).assertExists()
        compose.onNode(hasText("books") and hasText("1")).assertExists()
        click("home")
        waitFor { shown("Garden") && !shown("Ideas") }
    }

    /**
     * books is both the start tag and the pin tag. Renaming it to reading rewrites the note's
     * tags, including the one nested under it, and both settings follow the new name.
     */
    @Test fun renamingATagRewritesItsNotesAndTheSettingsFollow() {
        settings.startTag = "books"
        settings.pinTag = "books"
        start()
        click("Open menu")
        longClick("books")
        type("reading")
        click("Rename")
        waitFor { tags("Reading list.md") == listOf("reading", "reading/novels") && settings.startTag == "reading" }
        assertEquals("reading", settings.pinTag)
        await("Reading list")
    }

    @Test fun inlineTagsMoveIntoTheFrontmatterAndTheOfferCanBeDeclined() {
        start()
        // Not now closes the offer to move tags out of the text and records moveTagsDeclined. The
        // drawer still offers the move, confirmed by two Move clicks, after which summer is in the
        // frontmatter tags of Trip to the coast.
        click("Not now")
        await("Some notes have tags in their text", gone = true)
        assertTrue(settings.moveTagsDeclined)
        click("Open menu", "Tags in text: 1 note", "Move", "Move")
        waitFor { "summer" in tags("Trip to the coast.md") }
    }

    /**
     * A long press starts a selection with one note, and a click on another note adds it. Clicking
     * Ideas again toggles it off, so only Select all brings the count to 4. Done selecting ends
     * the selection.
     */
    @Test fun selectionTogglesSelectsAllAndEnds() {
        start()
        longClick("Garden")
        await("1 selected")
        click("Ideas")
        await("2 selected")
        click("Ideas", "Select all")
        await("4 selected")
        click("Done selecting")
        await("selected", gone = true)
    }

    @Test fun retaggingTheSelectionRewritesItsFiles() {
        start()
        longClick("Garden")
        click("Ideas", "Tags")
        type("outdoors")
        compose.onAllNodes(hasSetTextAction()).onLast().performImeAction()
        // After Apply both files must hold exactly outdoors, so home is gone from each.
        click("home", "home", "Apply")
        waitFor { tags("Garden.md") == listOf("outdoors") && tags("Ideas.md") == listOf("outdoors") }
    }

    @Test fun deletingTheSelectionRemovesItsFiles() {
        start()
        longClick("Garden")
        // The confirm button names the count, "Delete 2 notes", and the same count comes back in
        // the message afterwards.
        click("Ideas", "Delete note", "Delete 2 notes")
        waitFor { !file("Garden.md").exists() && !file("Ideas.md").exists() }
        await("Deleted 2 notes")
    }

    @Test fun mergingTheSelectionMakesOneNoteAndDeletesTheOriginals() {
        start()
        longClick("Garden")
        click("Ideas", "Merge notes")
        type("Together")
        // The last toggleable node in the merge dialog is clicked before Merge and delete. The
        // merged file must hold text from both originals, and both originals must be gone.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        click("Merge and delete")
        waitFor { file("Together.md").exists() && !file("Garden.md").exists() && !file("Ideas.md").exists() }
        assertTrue(text("Together.md").contains("tomatoes") && text("Together.md").contains("plain text files"))
    }

    /**
     * Export is reached from the System tab of Settings, and the last toggle in its dialog is
     * clicked before exporting. Answering the file picker with a temporary file has the zip
     * written there. The zip must hold the four notes and garden.png, with no +check line left in
     * Reading list, while Garden's entry matches the file's text.
     */
    @Test fun exportZipsTheNotesWithoutScratchLinesAndTheOtherFiles() {
        start()
        click("Open menu", "Settings")
        tab("System")
        click("Export")
        compose.onAllNodes(isToggleable()).onLast().performClick()
        click("Export")
        val zip = temp.newFile("export.zip")
        answer(Uri.fromFile(zip))
        var entries = emptyMap<String, String>()
        waitFor {
            // A zip still being written fails to open or read; runCatching turns that into an
            // empty map so the wait polls again.
            entries = runCatching { ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } } }
                .getOrDefault(emptyMap())
            entries.size == 5
        }
        assertEquals(setOf("Garden.md", "Ideas.md", "Reading list.md", "Trip to the coast.md", "garden.png"), entries.keys)
        assertFalse(entries.getValue("Reading list.md").contains("+check"))
        assertEquals(text("Garden.md"), entries["Garden.md"])
    }

    @Test fun aNewNoteGetsItsFileAndABlankTitleIsRefused() {
        // Started with Incoming.ACTION_NEW_NOTE. Create with an empty title is refused with a
        // message. A typed title of Shopping then creates Shopping.md, whose parsed title is
        // Shopping, and opens it in the editor.
        start(launch(Incoming.ACTION_NEW_NOTE))
        click("Create")
        await("Couldn't create the note")
        click("New note")
        type("Shopping")
        click("Create")
        waitFor { Note.parse(text("Shopping.md")).title == "Shopping" }
        await("Back to notes")
        // The refusal's message went with the library: the editor doesn't show it again.
        compose.waitForIdle()
        assertFalse(shown("Couldn't create the note", substring = true))
    }

    @Test fun sharedTextBecomesAnOpenNote() {
        // Not start(): the editor can open before the library has shown the folder's name.
        settings.folder = tree
        // A send intent with text and a subject: the subject names the new file, the text lands in
        // it, and the editor opens on it.
        scenario = ActivityScenario.launch(launch(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Milk and bread").putExtra(Intent.EXTRA_SUBJECT, "Groceries"))
        waitFor { text("Groceries.md").contains("Milk and bread") }
        await("Back to notes")
    }
}
