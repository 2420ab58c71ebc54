/*
 * Reads each listed file concurrently, at most eight at once through one shared semaphore, and
 * returns file-text pairs in listing order.
 */
package de.pellato.writer.vault

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun Vault.readAllTexts(listing: VaultListing): List<Pair<NoteFile, String?>> = coroutineScope {
    val semaphore = Semaphore(8)
    listing.files.map { file -> async { readNoteText(file, semaphore) } }.awaitAll()
}
