package de.pellato.writer.vault

import java.time.Instant

/**
 * Merge [notes] into one NEW note, in the order given.
 *
 * The sources are left exactly as they are; the result is written as a new file
 * named after [title].
 */
internal suspend fun Vault.mergeNotes(
    title: String,
    notes: List<IndexedNote>,
    now: Instant,
): CreateResult {
    val trimmed = title.trim()
    if (trimmed.isEmpty()) return CreateResult.Failed(Failure.TitleMissing)
    // The title check runs first, so a blank title with one note reports the missing title.
    if (notes.size < 2) return CreateResult.Failed(Failure.MergeNeedsTwo)

    // Only the note contents go to the merge, in list order; the source files are never touched
    // here.
    val text = Vault.mergedNoteText(trimmed, notes.map { it.note }, now)
    return createNamedAfter(trimmed, text)
}
