/*
 * Saves the open note and, on success only, clears attachment state and advances a generation
 * counter, so a failed save keeps its attachment state.
 */
package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState

import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault

/**
 * Persists the open note, and only if that succeeded lets [Attachments] forget
 * its state and bumps [documentGeneration].
 */
internal suspend fun saveAndForgetAttachments(
    attachments: Attachments,
    openNote: IndexedNote,
    document: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
    documentGeneration: MutableState<Int>,
) {
    val saved = saveOpenNote(openNote, document, vault, context, index, openNoteUri, conflict, message)
    if (saved) {
        attachments.forget()
        // Each successful save yields a new counter value, for example 3 becomes 4, which readers
        // of documentGeneration can observe.
        documentGeneration.value += 1
    }
}
