package de.pellato.writer.vault

/**
 * Why listing the vault failed.
 */
enum class VaultFailure {
    /**
     * Each value names the step at which listing stopped.
     */
    NO_FOLDER_CHOSEN,
    FOLDER_UNREACHABLE,
    FOLDER_UNREADABLE,
    FOLDER_EMPTY,
}
