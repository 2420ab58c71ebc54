package de.pellato.writer.vault

/**
 * The three cases separate all-or-nothing outcomes from a delete-all that stopped partway, so
 * callers can report leftovers.
 */
sealed interface DeleteResult {
    /** How many notes were removed. */
    data class Deleted(val count: Int) : DeleteResult

    /**
     * A delete-all stopped partway through. [deleted] notes were removed before the failure and
     * [remaining] filenames were left untouched.
     */
    data class Partial(val deleted: Int, val remaining: List<String>) : DeleteResult

    /** Nothing was deleted. */
    data class Failed(val reason: Failure) : DeleteResult
}
