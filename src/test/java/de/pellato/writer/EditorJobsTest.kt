/*
 * Drives the open-note editor through the whole app: each test starts over the copied sample
 * folder, opens a note by clicking its title in the list, acts through the UI, and then checks
 * either the files in the temporary folder or the intent the app started. Saving and file work
 * finish off the main thread, so every check on disk goes through waitFor instead of asserting at
 * once. write types at the end of the second text field, and saved reads a file through text,
 * which yields "" while the file is missing, so a wait just keeps polling.
 */
package de.pellato.writer

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import de.pellato.writer.stubs.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 16–22: the open note. */
class EditorJobsTest : AppTestBase() {
    /** Types at the end of the note's first prose block (field 0 is the title). */
    private fun write(text: String) = compose.onAllNodes(hasSetTextAction())[1].performTextInput(text)

    /**
     * True once the file's text contains part; a missing or renamed-away file reads as "" and so
     * gives false.
     */
    private fun saved(name: String, part: String) = text(name).contains(part)

    /**
     * Garden is opened and left unedited, and its lastModified, taken before the app starts, must
     * still match after Ideas has been saved. This shows that leaving an untouched note writes
     * nothing.
     */
    @Test fun editsAreSavedOnLeavingAndOnStopAndAnUntouchedNoteIsNotWritten() {
        val garden = file("Garden.md").lastModified()
        start()
        click("Garden", "Back to notes", "Ideas")
        write("Snails!")
        click("Back to notes")
        waitFor { saved("Ideas.md", "Snails!") }
        assertEquals(garden, file("Garden.md").lastModified())
        click("Ideas")
        write(" Rain.")
        // CREATED takes the activity through onStop without destroying it, so the second edit has
        // to be written by the stop path alone.
        scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { saved("Ideas.md", "Rain.") }
    }

    /**
     * The file is appended to behind the editor's back after the edit, so leaving the note meets a
     * conflict. Keep both writes the edit to Garden 2.md and leaves the disk text alone in
     * Garden.md. Discard mine shows the disk text and writes none of the edit.
     */
    @Test fun aNoteChangedOnDiskCanBeKeptBothWaysOrReloaded() {
        start()
        click("Garden")
        write(" Mine.")
        file("Garden.md").appendText("Theirs.\n")
        click("Back to notes", "Keep both")
        waitFor { saved("Garden 2.md", "Mine.") }
        assertTrue(saved("Garden.md", "Theirs.") && !saved("Garden.md", "Mine."))
        click("Ideas")
        write("Mine.")
        file("Ideas.md").appendText("Theirs.\n")
        click("Back to notes", "Discard mine")
        await("Theirs.")
        assertFalse(saved("Ideas.md", "Mine."))
    }

    /**
     * A name that Ideas.md already holds leaves the Rename button disabled; only the free name
     * moves the file, and the old file must then be gone.
     */
    @Test fun renamingTheNoteRenamesItsFileButNotOntoATakenName() {
        start()
        click("Garden", "More options", "Rename note")
        type("Ideas")
        compose.onNode(hasText("Rename") and hasClickAction()).assertIsNotEnabled()
        type("Backyard")
        click("Rename")
        waitFor { file("Backyard.md").exists() && !file("Garden.md").exists() }
    }

    @Test fun deletingTheNoteRemovesItsFile() {
        start()
        // The second Delete confirms the dialog; Ideas showing afterwards means the app went back
        // to the list.
        click("Garden", "More options", "Delete note", "Delete")
        waitFor { !file("Garden.md").exists() }
        await("Ideas")
    }

    @Test fun sharingTheNoteOffersItsFile() {
        start()
        click("Garden", "More options", "Share")
        // startedIntent waits for the next started activity, which must be a chooser wrapping a
        // send intent whose stream is the note's document uri under the same tree.
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "Garden.md"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    /**
     * A second folder, registered under the authority "pictures", is the picker's source.
     * Answering Add image with a document from it must copy the file in beside the notes and write
     * an image line into Ideas.md. Removing the image must drop its path and keep the note's own
     * text.
     */
    @Test fun aPickedImageIsCopiedInAndALongPressRemovesIt() {
        val pictures = temp.newFolder("Pictures")
        file("garden.png").copyTo(pictures.resolve("photo.png"))
        FolderDocumentsProvider.register(pictures, "pictures")
        start()
        click("Ideas", "More options", "Add image")
        answer(DocumentsContract.buildDocumentUri("pictures", "photo.png"))
        waitFor { file("photo.png").exists() && saved("Ideas.md", "![](photo.png)") }
        longClick("Image")
        click("Remove image")
        waitFor { saved("Ideas.md", "small notebook") && !saved("Ideas.md", "photo.png") }
    }

    @Test fun aLinkOpensInAnotherApp() {
        settings.sortOrder = SortOrder.DESCENDING
        start()
        // The link is reached from the options menu by its text, and the activity started for it
        // must carry the link's uri as its data.
        click("Trip to the coast", "More options", "the timetable")
        assertEquals(Uri.parse("https://example.org/timetable"), startedIntent().data)
    }
}
