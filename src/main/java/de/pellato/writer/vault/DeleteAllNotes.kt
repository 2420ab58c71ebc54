package de.pellato.writer.vault

import android.provider.DocumentsContract

/**
 * Delete the listed notes. It deletes ONLY the exact files it is handed and
 * reports the names of any that could not be deleted.
 */
internal suspend fun Vault.deleteAllNotes(notes: List<IndexedNote>): DeleteResult {
    // Nothing to delete: report zero deletions.
    if (notes.isEmpty()) return DeleteResult.Deleted(0)
    // If the folder is unreachable there is nothing real to do either: do not
    // pretend the notes are gone.
    if (rootFolder() == null) return DeleteResult.Failed(Failure.FolderUnreachable)

    val remaining = mutableListOf<String>()
    var deleted = 0
    for (note in notes) {
        val gone = runCatching { DocumentsContract.deleteDocument(resolver, note.file.uri) }
        // A thrown exception and a false return both count as not deleted, so one bad file never
        // stops the loop.
        if (gone.getOrDefault(false)) {
            deleted++
        } else {
            // A refused or throwing delete leaves the file in place. Keep the name
            // so the user knows which ones.
            remaining += note.file.name
        }
    }

    // Partial carries the count that did succeed, so the caller can report both numbers.
    return if (remaining.isEmpty()) DeleteResult.Deleted(deleted)
    else DeleteResult.Partial(deleted, remaining)
}
