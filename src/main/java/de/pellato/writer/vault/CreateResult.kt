package de.pellato.writer.vault

import android.net.Uri

/** Outcome of making a new note. */
sealed interface CreateResult {
    /** The note was written to [uri] and read back intact. */
    data class Made(val uri: Uri) : CreateResult

    /** No note was made, for [reason]. */
    data class Failed(val reason: Failure) : CreateResult
}
