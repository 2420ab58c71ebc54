package de.pellato.writer

import android.content.Context
import androidx.compose.runtime.MutableState
import de.pellato.writer.markdown.Tags
import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexDump
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.RenameNoteResult
import de.pellato.writer.vault.SaveResult
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Reuses a refresh that is still running instead of starting a second one.
private fun refresh(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    vault: Vault,
    attachments: Attachments,
    context: Context,
    loading: MutableState<Boolean>,
    index: MutableState<NoteIndex>,
    error: MutableState<VaultFailure?>,
    folderName: MutableState<String?>,
    filters: MutableState<Filters>,
): Job {
    val running = job.value
    // Only a job that is still active is reused. A finished or cancelled job is replaced by a new
    // launch.
    if (running != null && running.isActive) return running
    val launched =
        scope.launch {
            val (loaded, failure) = vault.readAll()
            loading.value = false
            index.value = loaded
            error.value = failure
            folderName.value = vault.rootName()
            // Drop cached attachments after reloading the index.
            attachments.forget()
            // Clear the tag filter when no remaining tag lies under it.
            val tag = filters.value.tag
            if (tag != null && index.value.allTags.none { Tags.isUnder(it, tag) }) {
                filters.value = filters.value.copy(tag = null)
            }
            // Writes the list just read, after the state above is updated.
            IndexDump.write(context, loaded)
        }
    // Stored so that the next call can find this job while it runs.
    job.value = launched
    return launched
}

private suspend fun saveOpenNote(
    note: IndexedNote?,
    document: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
): Boolean {
    // True means the caller may go on. With no open note, or a document that belongs to another
    // file name, there is nothing of this note to save.
    if (note == null || document.name != note.file.name) return true
    // Unchanged and Refused both fall through to true and leave the index as it is.
    when (val result = vault.save(note, document.body(), document.tags, title = document.title())) {
        is SaveResult.Unchanged -> {}
        is SaveResult.Refused -> {}
        is SaveResult.Saved -> {
            val current = index.value
            index.value = current.replacing(note, result.uri, result.text, result.hash)
            // A save can return a different URI, so the open note is tracked by the new one.
            openNoteUri.value = result.uri.toString()
        }
        is SaveResult.Conflict -> {
            conflict.value = true
            // False stops the caller, so a rename never runs over an unresolved conflict.
            return false
        }
        is SaveResult.Failed -> {
            message.value =
                context.getString(R.string.save_failed, context.describe(result.reason))
            return false
        }
    }
    return true
}

private fun renameNote(
    scope: CoroutineScope,
    vault: Vault,
    context: Context,
    openNote: IndexedNote,
    document: NoteDocument,
    index: MutableState<NoteIndex>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
    stem: String,
): Job =
    scope.launch {
        // Save pending edits before renaming.
        if (!saveOpenNote(openNote, document, vault, context, index, openNoteUri, conflict, message)) return@launch
        // Look up the open note again by its current URI.
        val uri = openNoteUri.value ?: return@launch
        // If the saved note is gone from the index, the rename is dropped without a message.
        val current = index.value.notes.firstOrNull { it.file.uri.toString() == uri } ?: return@launch
        when (val result = vault.renameNote(current, stem)) {
            is RenameNoteResult.Renamed -> {
                val updated = index.value
                index.value = updated.renamed(current, result.uri, result.name)
                openNoteUri.value = result.uri.toString()
            }
            // Already that name — nothing to do.
            RenameNoteResult.Unchanged -> {}
            RenameNoteResult.Taken ->
                message.value = context.getString(R.string.rename_note_taken)
            is RenameNoteResult.Failed ->
                message.value = context.getString(R.string.rename_note_failed, context.describe(result.reason))
        }
    }
