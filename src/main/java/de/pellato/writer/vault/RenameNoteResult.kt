package de.pellato.writer.vault

import android.net.Uri

/**
 * Every outcome of renaming one note; callers branch on the case instead of catching errors.
 */
sealed interface RenameNoteResult {
    /** The file now has [name]. */
    data class Renamed(
        val uri: Uri,
        val name: String,
    ) : RenameNoteResult

    /** Nothing was renamed. */
    data object Unchanged : RenameNoteResult

    /** That name is already another note's. */
    data object Taken : RenameNoteResult

    /**
     * The rename was attempted but did not finish, for [reason].
     */
    data class Failed(
        val reason: Failure,
    ) : RenameNoteResult
}
