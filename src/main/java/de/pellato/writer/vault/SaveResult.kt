package de.pellato.writer.vault

import android.net.Uri

/**
 * Outcome of saving one note; only [Saved] means the file on disk now holds [Saved.text].
 */
sealed interface SaveResult {
    data class Saved(
        val uri: Uri,
        /** The note as written to disk. */
        val text: String,
        val hash: String,
    ) : SaveResult

    /**
     * The text matched what was already stored, so nothing was written.
     */
    data object Unchanged : SaveResult

    /** The file changed on disk; [onDisk] is its current content. */
    data class Conflict(
        val onDisk: String,
    ) : SaveResult

    /** Not a note the vault may rewrite: it does not read back as it was written. */
    data object Refused : SaveResult

    /**
     * Writing was attempted and did not complete, for [reason].
     */
    data class Failed(
        val reason: Failure,
    ) : SaveResult
}
