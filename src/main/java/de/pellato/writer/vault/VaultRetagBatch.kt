package de.pellato.writer.vault

import de.pellato.writer.markdown.Tags

/*
 * The retag application layer: rewrite many notes' tag lines.
 *
 * Every candidate is validated before the first save runs: a note that
 * fails to round-trip refuses the whole batch, and a note whose file is
 * gone or whose content hash no longer matches makes it stale. A save
 * that fails after a clean validation ends the batch with Partial, which
 * reports how many notes were already written and which were not.
 */
internal suspend fun Vault.retagBatch(
    add: List<String>,
    notes: List<IndexedNote>,
    remove: Set<String>,
): RenameResult {
    // Normalizing before the membership checks lets differently spelled forms of the same tag
    // count as present; distinct stops a tag being appended twice.
    val normalized = add.map(Tags::normalize).distinct()
    // Candidates carry a tag to remove or lack one of the tags to add.
    val candidates =
        notes.filter { note ->
            note.tags.any { it in remove } ||
                normalized.any { added -> added !in note.tags }
        }
    if (candidates.isEmpty()) return RenameResult.NoSuchTag

    val nonRoundTrippers = candidates.filter { !it.roundTrips }
    if (nonRoundTrippers.isNotEmpty()) {
        return RenameResult.Refused(nonRoundTrippers.map { it.file.name })
    }
    val stale =
        candidates.filter { note ->
            val onDisk = read(note.file.uri)
            // A missing file or a changed hash means the index no longer matches the disk, so no
            // note is written.
            onDisk == null || Vault.sha256(onDisk) != note.contentHash
        }
    if (stale.isNotEmpty()) return RenameResult.Stale(stale.map { it.file.name })

    var written = 0
    for (note in candidates) {
        // Kept tags stay in their order and new ones are appended: tags [a, b], remove {a}, add
        // [c, b] gives [b, c].
        val tags = note.tags.filter { it !in remove } + normalized.filter { it !in note.tags }
        val result = save(note, note.note.body, tags)
        // Unchanged counts as written: the note already carries the target tags, so nothing is
        // left to do for it.
        if (result is SaveResult.Saved || result == SaveResult.Unchanged) {
            written++
            continue
        }
        val failure =
            when (result) {
                is SaveResult.Conflict -> Failure.BatchConflict
                is SaveResult.Failed -> result.reason
                SaveResult.Refused -> Failure.BatchRefused
                else -> Failure.BatchStopped
            }
        // Candidates are saved in order and each success increments written, so the first written
        // entries are exactly the notes already saved; the rest, starting with the one that just
        // failed, are reported as not written.
        val failed = candidates.drop(written).map { it.file.name }
        return RenameResult.Partial(written, failed, failure)
    }
    return RenameResult.Renamed(written)
}
