/*
 * Renames a note's document to a .md name after rejecting unchanged or already-used names, then
 * checks the name the provider reports.
 */
package de.pellato.writer.vault

import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Vault.renameNote(stem: String, note: IndexedNote): RenameNoteResult {
    // Dropping a typed .md before fileStem keeps the suffix from being doubled.
    val target = Vault.fileStem(stem.trim().removeSuffix(".md")) + ".md"
    if (Vault.normalizedName(target) == Vault.normalizedName(note.file.name)) return RenameNoteResult.Unchanged
    val folder = list()
    if (folder.error != null) return RenameNoteResult.Failed(Failure.FolderUnreachable)
    // Names are compared normalized, and the note's own name has already returned Unchanged above,
    // so any match here is another file.
    if (folder.files.any { Vault.normalizedName(it.name) == Vault.normalizedName(target) }) return RenameNoteResult.Taken
    val renamed = runCatching {
        // A thrown exception and a null URI both become NoteNotRenamed.
        withContext(Dispatchers.IO) { DocumentsContract.renameDocument(resolver, note.file.uri, target) }
    }.getOrNull() ?: return RenameNoteResult.Failed(Failure.NoteNotRenamed)
    // The provider may report the document under another name than the one asked for.
    val actual = displayName(renamed)
    if (actual != null && Vault.normalizedName(actual) != Vault.normalizedName(target)) {
        return RenameNoteResult.Failed(Failure.RenamedDifferently(actual))
    }
    return RenameNoteResult.Renamed(renamed, target)
}
