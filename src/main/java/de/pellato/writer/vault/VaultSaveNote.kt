package de.pellato.writer.vault

import java.time.Instant

/**
 * The in-place save: round-trip gate, then a write of the reconciled
 * note. [now] and [newTitle] are handed to the reconciliation; when it
 * yields no change, nothing is written.
 */
internal suspend fun Vault.saveNote(
    note: IndexedNote,
    newBody: String,
    newTags: List<String>,
    now: Instant,
    newTitle: String?,
): SaveResult {
    // Only notes that round-trip are rewritten in place.
    if (!note.roundTrips) return SaveResult.Refused
    // A null from withTags means the reconciled note equals the current one, so no write happens.
    val updated =
        note.note.withTags(newBody, newTags, now, newTitle)
            ?: return SaveResult.Unchanged
    return write(note, updated)
}
