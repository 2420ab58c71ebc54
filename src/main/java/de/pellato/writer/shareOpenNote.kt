package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState

import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault

/**
 * Saves the open note, then shares its file. A failed save stops the share;
 * the banner [saveOpenNote] set already explains.
 */
internal suspend fun shareOpenNote(
    openNote: IndexedNote,
    attachments: Attachments,
    document: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
    noOpener: String,
) {
    val saved = saveOpenNote(openNote, document, vault, context, index, openNoteUri, conflict, message)
    // Sharing an unsaved file would send stale content, so a failed save ends here without a
    // second message.
    if (!saved) return
    val uri = openNote.file.uri
    // The MIME type is taken from the note's own file URI, the same URI passed to share.
    val intent = attachments.share(uri, attachments.mimeTypeOf(uri))
    // Any failure to start the share activity shows the "no opener" message.
    runCatching { context.startActivity(intent) }.onFailure { setMessage(message, noOpener) }
}
