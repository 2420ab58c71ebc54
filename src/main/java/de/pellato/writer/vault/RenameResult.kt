package de.pellato.writer.vault

/**
 * Outcome of renaming a tag across notes; only [Partial] leaves some notes changed and others not.
 */
sealed interface RenameResult {
    /**
     * [count] notes were rewritten with the new tag.
     */
    data class Renamed(
        val count: Int,
    ) : RenameResult

    /** The tag could not be found. */
    data object NoSuchTag : RenameResult

    /** The rename was refused because of [notes]. */
    data class Refused(
        val notes: List<String>,
    ) : RenameResult

    /** [notes] are out of date. */
    data class Stale(
        val notes: List<String>,
    ) : RenameResult

    /** Stopped midway: [renamed] were done, [remaining] were not, because of [reason]. */
    data class Partial(
        val renamed: Int,
        val remaining: List<String>,
        val reason: Failure,
    ) : RenameResult
}
