/*
 * Either three export counts, or the Failure reason that stopped the export.
 */
package de.pellato.writer.vault

/** What an export contains. */
sealed interface ExportResult {
    data class Exported(val notes: Int, val attachments: Int, val verbatim: Int) : ExportResult

    data class Failed(val reason: Failure) : ExportResult
}
