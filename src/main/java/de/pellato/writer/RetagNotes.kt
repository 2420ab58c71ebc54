package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.RenameResult
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Add and remove tags across a set of notes, then report the outcome and refresh.
 *
 * Only a complete run ends selection mode; every outcome refreshes, so the library reflects
 * whatever did land on disk.
 */
internal suspend fun retagNotes(
    vault: Vault,
    notes: List<IndexedNote>,
    add: List<String>,
    remove: Set<String>,
    context: Context,
    retagRunningState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    selected: SnapshotStateList<String>,
    selectingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    readingState: MutableState<Job?>,
    attachments: Attachments,
    indexState: MutableState<NoteIndex?>,
    errorState: MutableState<VaultFailure?>,
    folderNameState: MutableState<String?>,
    filtersState: MutableState<Filters>,
) {
    retagRunningState.value = true
    // Show the busy state now; the refresh below clears it.
    loadingState.value = true
    // Loading is set before this call so the busy state covers the whole retag, not just the
    // refresh.
    val result = vault.retag(notes, add = add, remove = remove)
    val message = when (result) {
        is RenameResult.Renamed -> {
            // Only full success clears the selection, so after a stale, refused or partial result
            // the same notes stay selected for another try.
            endSelecting(selected, selectingState)
            context.resources.getQuantityString(R.plurals.retag_done, result.count, result.count)
        }
        is RenameResult.Stale -> context.getString(R.string.retag_stale, result.notes.first())
        is RenameResult.Refused -> context.getString(R.string.retag_refused, result.notes.first())
        is RenameResult.Partial ->
            context.getString(R.string.retag_partial, result.renamed, result.remaining.size)
        // Nothing was acted on, so there is no message.
        RenameResult.NoSuchTag -> null
    }
    // The message is set even when null, which clears any earlier message when no tag matched.
    messageState.value = message
    // The running flag drops before the refresh starts, so it tracks only the retag itself;
    // loading stays on until the refresh clears it.
    retagRunningState.value = false
    refresh(scope, readingState, vault, attachments, context,
        loadingState, indexState, errorState, folderNameState, filtersState)
}
