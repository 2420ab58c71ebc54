/*
 * Merges the notes through the vault, then optionally deletes the sources, ends selection mode,
 * sets one user message and reloads the library. Originals are deleted only after the merge
 * reports Made, so a failed merge leaves every source note in place.
 */
package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.CreateResult
import de.pellato.writer.vault.DeleteResult
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Combine the selected notes into one new note, optionally deleting the originals.
 *
 * A partial delete still refreshes the library, because whatever was deleted is already gone
 * from the vault.
 */
internal suspend fun mergeNotes(
    vault: Vault,
    notes: List<IndexedNote>,
    title: String,
    context: Context,
    deleteOriginals: Boolean,
    messageState: MutableState<String?>,
    selected: SnapshotStateList<String>,
    selectingState: MutableState<Boolean>,
    scope: CoroutineScope,
    readingState: MutableState<Job?>,
    attachments: Attachments,
    loadingState: MutableState<Boolean>,
    indexState: MutableState<NoteIndex?>,
    errorState: MutableState<VaultFailure?>,
    folderNameState: MutableState<String?>,
    filtersState: MutableState<Filters>,
) {
    when (val result = vault.merge(notes, title)) {
        is CreateResult.Failed -> {
            messageState.value = context.getString(R.string.create_failed, context.describe(result.reason))
            // Returning here keeps selection mode and skips the refresh, so the same notes stay
            // selected for another try.
            return
        }
        is CreateResult.Made -> Unit
    }

    // Null means deletion was not requested, and it then gets the same success message as a full
    // delete.
    val removal = if (deleteOriginals) vault.deleteAll(notes) else null
    endSelecting(selected, selectingState)

    messageState.value = when (removal) {
        null, is DeleteResult.Deleted ->
            context.getString(R.string.merge_notes_done, title)
        is DeleteResult.Partial ->
            context.getString(R.string.delete_notes_partial, removal.deleted, removal.remaining.first())
        is DeleteResult.Failed ->
            context.getString(R.string.save_failed, context.describe(removal.reason))
    }
    // Refresh runs on every path after a successful merge, including a failed delete, so the new
    // merged note appears.
    refresh(scope, readingState, vault, attachments, context,
        loadingState, indexState, errorState, folderNameState, filtersState)
}
