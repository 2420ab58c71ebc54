package de.pellato.writer.vault

import java.time.Instant

/**
 * Create a NEW note in the vault from [title] and [body], stamped with [now].
 * The file is named after the trimmed title; a blank title is refused.
 */
internal suspend fun Vault.createNote(title: String, now: Instant, body: String): CreateResult {
    val trimmed = title.trim()
    // A title of only whitespace trims to empty and is refused before any text is built or file
    // created.
    if (trimmed.isEmpty()) return CreateResult.Failed(Failure.TitleMissing)

    // The trimmed title is used both inside the note text and as the file name, so the two always
    // agree.
    val text = Vault.newNoteText(trimmed, now, body)
    return createNamedAfter(trimmed, text)
}
