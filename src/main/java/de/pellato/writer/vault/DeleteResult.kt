package de.pellato.writer.vault

/**
 * The three cases separate all-or-nothing outcomes from a delete-all that left some files, so
 * callers can report leftovers.
 */
sealed interface DeleteResult {
    /** How many notes were removed. */
    data class Deleted(val count: Int) : DeleteResult

    /**
     * A delete-all removed [deleted] notes; the [remaining] filenames could not be deleted.
     */
    data class Partial(val deleted: Int, val remaining: List<String>) : DeleteResult

    /** Nothing was deleted. */
    data class Failed(val reason: Failure) : DeleteResult
}
