package de.pellato.writer.vault

import de.pellato.writer.markdown.Migration
import de.pellato.writer.markdown.Migration.Outcome

/**
 * Move every inline `#tag` into frontmatter, offering a title first, for every
 * note whose migration plan is a move.
 */
internal suspend fun Vault.migrateInline(index: NoteIndex): MigrationResult {
    val outcomes = index.notes.map { it to Migration.plan(it.note) }

    val moves = outcomes.mapNotNull { (indexed, outcome) ->
        when (outcome) {
            is Outcome.Move -> indexed to outcome
            Outcome.Untouched, is Outcome.Blocked -> null
        }
    }
    if (moves.isEmpty()) {
        return MigrationResult.NothingToMove
    }

    // Refuse the batch up front if any note cannot be written back losslessly.
    val cannotWrite = moves.filterNot { it.first.roundTrips }.map { it.first.file.name }
    if (cannotWrite.isNotEmpty()) {
        return MigrationResult.Refused(cannotWrite)
    }

    // Refuse a file that changed since it was indexed — on the ACTUAL bytes on
    // disk, read right now, compared with the hash the index recorded. An
    // unreadable file counts as changed.
    val stale = moves.filterNot { (indexed, _) ->
        val current = read(indexed.file.uri)
        // A null read fails this test, so an unreadable file is reported as stale.
        current != null && Vault.sha256(current) == indexed.contentHash
    }.map { it.first.file.name }
    if (stale.isNotEmpty()) {
        return MigrationResult.Stale(stale)
    }

    var migrated = 0
    for ((position, pair) in moves.withIndex()) {
        val (indexed, move) = pair
        when (val result = write(indexed, move.note)) {
            is SaveResult.Saved, SaveResult.Unchanged -> migrated += 1
            else -> {
                // Stop at the first failed write; the failed note and the rest are unattempted.
                val unattempted = moves.drop(position).map { (other, _) -> other.file.name }
                val reason = when (result) {
                    is SaveResult.Failed -> result.reason
                    is SaveResult.Conflict -> Failure.BatchConflict
                    SaveResult.Refused -> Failure.BatchRefused
                    else -> Failure.BatchStopped
                }
                // Notes written before the failure stay written; Partial reports how many.
                return MigrationResult.Partial(migrated, unattempted, reason)
            }
        }
    }

    // A tag filed in several notes is counted once.
    val tagsFiled = moves.flatMap { it.second.filed }.distinct().size
    val titled = moves.count { it.second.titled != null }
    return MigrationResult.Moved(migrated, tagsFiled, titled)
}
