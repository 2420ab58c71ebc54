package de.pellato.writer.vault

import android.provider.DocumentsContract
import de.pellato.writer.markdown.Note

/**
 * Notes that do not round-trip are refused so rendering cannot drop content.
 */
internal suspend fun Vault.writeNote(note: IndexedNote, updated: Note): SaveResult {
    if (!note.roundTrips) {
        return SaveResult.Refused
    }
    val rendered = updated.render()
    val onDisk = read(note.file.uri)
        ?: return SaveResult.Failed(Failure.NoteUnreadable)
    // A differing hash means the file changed after it was indexed, so the edit is not written
    // over it and the disk content is handed back.
    if (Vault.sha256(onDisk) != note.contentHash) {
        return SaveResult.Conflict(onDisk)
    }
    val folder = rootFolder()
        ?: return SaveResult.Failed(Failure.FolderUnreachable)
    val tempName = "${note.file.name}.pocketprose-tmp"
    val temp = runCatching { createNamed(folder, tempName) }.getOrNull()
        ?: return SaveResult.Failed(Failure.TempFileNotMade)
    val written = runCatching {
        (resolver.openOutputStream(temp, "wt") ?: error("no stream")).use { stream ->
            stream.write(rendered.toByteArray(Charsets.UTF_8))
            stream.flush()
        }
        read(temp) == rendered
    }.getOrDefault(false)
    // The temp file is checked by reading it back, so a short or failed write never replaces the
    // note.
    if (!written) {
        runCatching { DocumentsContract.deleteDocument(resolver, temp) }
        return SaveResult.Failed(Failure.WriteIncomplete)
    }
    val finalUri = runCatching {
        // The original is moved aside so the temp file can take its name, and deleted only once it
        // has; if the rename fails, the original gets its name back.
        val aside = DocumentsContract.renameDocument(resolver, note.file.uri, "${note.file.name}.pocketprose-old")!!
        val placed = runCatching { DocumentsContract.renameDocument(resolver, temp, note.file.name) }.getOrNull()
        if (placed == null) DocumentsContract.renameDocument(resolver, aside, note.file.name)
        else runCatching { DocumentsContract.deleteDocument(resolver, aside) }
        placed
    }.getOrNull()
        ?: return SaveResult.Failed(Failure.NotPutInPlace).also { runCatching { DocumentsContract.deleteDocument(resolver, temp) } }
    // Seed the parse cache with the content that was just written.
    parseCache.put(Vault.sha256(rendered), updated)
    return SaveResult.Saved(finalUri, rendered, Vault.sha256(rendered))
}
