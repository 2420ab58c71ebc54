package de.pellato.writer.vault

import de.pellato.writer.markdown.Tags

/**
 * Renames a tag or subtree across the whole vault.
 *
 * A batch that stops part way is reported as [RenameResult.Partial].
 */
internal suspend fun Vault.renameTag(index: NoteIndex, from: String, to: String): RenameResult {
    val affected = index.notes.filter { note -> note.tags.any { Tags.isUnder(it, from) } }
    if (affected.isEmpty()) return RenameResult.NoSuchTag

    // Decided for the whole batch before anything is written.
    val unsafe = affected.filterNot { it.roundTrips }
    // One note that does not round-trip refuses the whole batch, so nothing is written.
    if (unsafe.isNotEmpty()) return RenameResult.Refused(unsafe.map { it.file.name })

    // Every note is read up front; a note whose text no longer matches its indexed hash stops the batch.
    val texts = affected.map { note -> note to read(note.file.uri) }
    // An unreadable note counts as stale too.
    val stale = texts.filter { (note, text) -> text == null || Vault.sha256(text) != note.contentHash }
    if (stale.isNotEmpty()) return RenameResult.Stale(stale.map { (note, _) -> note.file.name })

    var saved = 0
    // Notes are saved in order; the first failure stops the loop, and the failed list holds that
    // note and every later one.
    for ((position, pair) in texts.withIndex()) {
        val (note, _) = pair
        val renamed = Tags.rename(note.tags, from, to)
        // Only tags change; the body is written back as indexed.
        when (val result = save(note, note.note.body, renamed)) {
            is SaveResult.Saved, SaveResult.Unchanged -> saved++
            else -> {
                val failure = when (result) {
                    is SaveResult.Conflict -> Failure.BatchConflict
                    is SaveResult.Failed -> result.reason
                    SaveResult.Refused -> Failure.BatchRefused
                    // Any other non-saved result falls through to a generic stop.
                    else -> Failure.BatchStopped
                }
                return RenameResult.Partial(
                    renamed = saved,
                    remaining = texts.drop(position).map { (n, _) -> n.file.name },
                    reason = failure,
                )
            }
        }
    }
    return RenameResult.Renamed(saved)
}
