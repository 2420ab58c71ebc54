/*
 * Pairs listed note files with an optional VaultFailure; both default to empty.
 */
package de.pellato.writer.vault

data class VaultListing(
    val files: List<NoteFile> = emptyList(),
    val error: VaultFailure? = null,
)
