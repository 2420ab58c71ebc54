package de.pellato.writer.vault

import android.provider.DocumentsContract
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save to a new note. The copy carries the revision with modified tags,
 * timestamp and title edit included, under a sequential "note 2.md",
 * "note 3.md"; the source is never written.
 */
internal suspend fun Vault.saveCopy(
    note: IndexedNote,
    newBody: String,
    newTags: List<String>,
    now: Instant,
    newTitle: String?,
): SaveResult {
    if (!note.roundTrips) return SaveResult.Refused
    val root = rootFolder() ?: return SaveResult.Failed(Failure.FolderUnreachable)
    val base = note.file.name.removeSuffix(".md")
    val existing = list().files.map { it.name }.toSet()
    // Numbering starts at 2 and takes the first free name: with "note 2.md" present, "note 3.md"
    // is used.
    val name = generateSequence(2) { it + 1 }.map { "$base $it.md" }.first { it !in existing }
    val updated = note.note.withTags(newBody, newTags, now, newTitle)
    // With no change to reconcile, the copy holds the source rendered as it is.
    val content = updated?.render() ?: note.note.render()
    val uri =
        runCatching { createNamed(root, name) }.getOrNull()
            ?: return SaveResult.Failed(Failure.CopyNotMade)
    val written =
        runCatching { withContext(Dispatchers.IO) {
            // "wt" truncates, so a document that already has content can't keep stale trailing
            // bytes.
            resolver.openOutputStream(uri, "wt")?.use {
                it.write(content.toByteArray(Charsets.UTF_8))
                it.flush()
            } ?: error("no stream")
            // The write counts only if reading it back yields exactly the rendered content.
            read(uri) == content
        } }.getOrDefault(false)
    if (!written) {
        // A copy that is not complete and verified is not kept.
        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
        return SaveResult.Failed(Failure.CopyIncomplete)
    }
    return SaveResult.Saved(uri, content, Vault.sha256(content))
}
