/*
 * Reads one file's text under a permit from the caller's semaphore.
 */
package de.pellato.writer.vault

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun Vault.readNoteText(file: NoteFile, semaphore: Semaphore): Pair<NoteFile, String?> =
    semaphore.withPermit { file to read(file.uri) }
