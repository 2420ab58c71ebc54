package de.pellato.writer.vault

/** How a vault move went. */
sealed interface MigrationResult {

    /** The move ran, with the counts of notes, tags and titles. */
    data class Moved(val notes: Int, val tags: Int, val titles: Int) : MigrationResult

    /** Nothing had to move. */
    data object NothingToMove : MigrationResult

    /** The move did not run because the listed notes were stale. */
    data class Stale(val notes: List<String>) : MigrationResult

    /**
     * The move stopped part way: [migrated] notes were moved, [remaining] were not, and [reason]
     * says why.
     */
    data class Partial(
        val migrated: Int,
        val remaining: List<String>,
        val reason: Failure,
    ) : MigrationResult

    /** The move was refused for the listed notes. */
    data class Refused(val notes: List<String>) : MigrationResult
}
