package de.pellato.writer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.pellato.writer.markdown.Scratch
import de.pellato.writer.vault.ExportResult
import de.pellato.writer.vault.Failure
import de.pellato.writer.vault.Vault
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the folder's notes as a zip to [uri]. Notes that round-trip go in without their scratch
 * lines; the others are copied byte for byte, since rewriting them could change them. With
 * [exportingAll] the folder's other files go in as well. The outcome is reported through [message].
 */
internal suspend fun writeZip(
    vault: Vault,
    uri: Uri,
    context: Context,
    exportingAll: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    exporting.value = true
    val result = withContext(Dispatchers.IO) {
        try {
            val (index, _) = vault.readAll()
            val names = index.notes.map { it.file.name }.toSet()
            val others = if (exportingAll.value) vault.list(others = true).files.filter { it.name !in names } else emptyList()
            var verbatim = 0
            ZipOutputStream(context.contentResolver.openOutputStream(uri)!!).use { zip ->
                for (note in index.notes) {
                    zip.putNextEntry(ZipEntry(note.file.name))
                    if (note.roundTrips) {
                        zip.write((note.note.frontmatter.raw + Scratch.strip(note.body)).toByteArray())
                    } else {
                        verbatim++
                        vault.resolver.openInputStream(note.file.uri)!!.use { it.copyTo(zip) }
                    }
                }
                for (file in others) {
                    zip.putNextEntry(ZipEntry(file.name))
                    vault.resolver.openInputStream(file.uri)!!.use { it.copyTo(zip) }
                }
            }
            ExportResult.Exported(index.notes.size - verbatim, others.size, verbatim)
        } catch (e: Exception) {
            ExportResult.Failed(Failure.ZipNotWritten(e.message))
        }
    }
    exporting.value = false
    message.value = when (result) {
        is ExportResult.Exported -> {
            val res = context.resources
            val notes = result.notes + result.verbatim
            context.getString(
                R.string.export_done,
                res.getQuantityString(R.plurals.export_done_notes, notes, notes),
                res.getQuantityString(R.plurals.export_done_attachments, result.attachments, result.attachments),
            )
        }
        is ExportResult.Failed -> context.getString(R.string.export_failed, context.describe(result.reason))
    }
}
