/*
 * Removes the currently open note from the vault and then reloads the vault state so the index no
 * longer lists it; if the vault reports failure, it only posts the given text to the shared
 * message state.
 */
package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState

import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Deletes the open note through [Vault.delete]. On success the note is closed
 * and the vault is refreshed; otherwise [deleteFailed] is shown.
 */
internal suspend fun deleteOpenNote(
    vault: Vault,
    openNote: IndexedNote,
    deleteFailed: String,
    openNoteUri: MutableState<String?>,
    scope: CoroutineScope,
    reading: MutableState<Job?>,
    attachments: Attachments,
    context: Context,
    loading: MutableState<Boolean>,
    index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>,
    folderName: MutableState<String?>,
    filters: MutableState<Filters>,
    message: MutableState<String?>,
) {
    if (vault.delete(openNote)) {
        // Cleared before refresh so no state still points at the deleted note while the index
        // reloads.
        openNoteUri.value = null
        refresh(
            scope,
            reading,
            vault,
            attachments,
            context,
            loading,
            index,
            error,
            folderName,
            filters,
        )
    } else {
        // On failure the note stays open and the index is left as it was; only the message
        // changes.
        setMessage(message, deleteFailed)
    }
}
