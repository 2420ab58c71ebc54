package de.pellato.writer.vault

/** Why a vault operation did not do what was asked; each case names the step that failed. */
sealed interface Failure {
    data object FolderUnreachable : Failure
    data object FolderUnlistable : Failure
    data object NoteUnreadable : Failure
    data object TempFileNotMade : Failure
    data object WriteIncomplete : Failure
    data object NotPutInPlace : Failure
    data object TitleMissing : Failure
    data object MergeNeedsTwo : Failure
    data object NoteNotWritten : Failure
    data object NoteNotMade : Failure
    data object NoteNotRenamed : Failure
    data object CopyNotMade : Failure
    data object CopyIncomplete : Failure
    data object BatchConflict : Failure
    data object BatchRefused : Failure
    data object BatchStopped : Failure

    /** The provider renamed the note, but to [actual] rather than the name asked for. */
    data class RenamedDifferently(val actual: String) : Failure

    /** The export archive could not be written; [detail] is the cause when one is known. */
    data class ZipNotWritten(val detail: String?) : Failure
}
