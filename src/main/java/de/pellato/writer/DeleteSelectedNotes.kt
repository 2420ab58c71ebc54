package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.DeleteResult
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Delete every selected note and end selection mode.
 *
 * A partial failure still reports how many were deleted and still refreshes, so the library
 * reflects the notes that are actually gone.
 */
internal suspend fun deleteSelectedNotes(
    vault: Vault,
    context: Context,
    indexState: MutableState<NoteIndex?>,
    selected: SnapshotStateList<String>,
    messageState: MutableState<String?>,
    selectingState: MutableState<Boolean>,
    scope: CoroutineScope,
    readingState: MutableState<Job?>,
    attachments: Attachments,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<VaultFailure?>,
    folderNameState: MutableState<String?>,
    filtersState: MutableState<Filters>,
) {
    // Selection holds each note's file URI as a string, so notes are matched by URI text; a
    // selected entry with no matching note in the current index is dropped rather than reported.
    val notes = currentIndex(indexState).notes
        .filter { it.file.uri.toString() in selected }

    // A total failure leaves selection in place and skips the refresh, since nothing changed in
    // the vault.
    when (val result = vault.deleteAll(notes)) {
        is DeleteResult.Deleted -> {
            val n = result.count
            messageState.value = context.resources.getQuantityString(R.plurals.delete_notes_done, n, n)
            endSelecting(selected, selectingState)
            // Selection ends before the refresh, so the reloaded library is not drawn with a stale
            // selection.
            refresh(scope, readingState, vault, attachments, context,
                loadingState, indexState, errorState, folderNameState, filtersState)
        }
        is DeleteResult.Partial -> {
            // The message names only the first remaining note, so it relies on a partial result
            // having at least one remaining entry; selection mode is kept here, unlike on full
            // success.
            messageState.value = context.getString(
                R.string.delete_notes_partial, result.deleted, result.remaining.first()
            )
            // Whatever was deleted is already gone from the vault; re-read so the library matches.
            refresh(scope, readingState, vault, attachments, context,
                loadingState, indexState, errorState, folderNameState, filtersState)
        }
        is DeleteResult.Failed -> messageState.value = context.getString(R.string.save_failed, context.describe(result.reason))
    }
}
