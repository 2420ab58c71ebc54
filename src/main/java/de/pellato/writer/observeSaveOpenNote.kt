/*
 * Adapts saveOpenNote to a caller that needs no result: it forwards every argument unchanged,
 * including a nullable open note, and drops the returned boolean.
 */
package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState

import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault

/**
 * Saves the open note for the observer, discarding whether [saveOpenNote]
 * succeeded.
 */
internal suspend fun observeSaveOpenNote(
    openNote: IndexedNote?,
    document: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Reporting any failure is left to saveOpenNote, which receives message and conflict.
    saveOpenNote(openNote, document, vault, context, index, openNoteUri, conflict, message)
}
