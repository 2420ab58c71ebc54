/*
 * Builds the copy from the document's body, tags and title plus the current instant. It clears the
 * conflict flag whatever happens. Only `SaveResult.Failed` counts as failure, and every other
 * result takes the reload-and-close branch.
 */
package de.pellato.writer

import android.content.Context
import androidx.compose.runtime.MutableState
import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.SaveResult
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import de.pellato.writer.vault.saveCopy
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Saves the open document as a copy of the note. On failure the reason is shown; otherwise the vault is
 * reloaded and the note is closed.
 */
internal suspend fun saveOpenNoteAsCopy(vault: Vault, openNote: IndexedNote, document: NoteDocument, context: Context, conflict: MutableState<Boolean>, message: MutableState<String?>, scope: CoroutineScope, reading: MutableState<Job?>, attachments: Attachments, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>, error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>, openNoteUri: MutableState<String?>) {
    val result = vault.saveCopy(openNote, document.body(), document.tags, Instant.now(), document.title())
    // The flag is cleared before the result is checked, so a failed copy also ends the conflict
    // state.
    setConflict(conflict, false)
    if (result is SaveResult.Failed) {
        setMessage(message, context.getString(R.string.save_failed, context.describe(result.reason)))
    } else {
        refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters)
        // The open note URI is cleared only after refresh returns, so the editor closes once the
        // reload call has completed.
        setOpenNoteUri(openNoteUri, null)
    }
}
