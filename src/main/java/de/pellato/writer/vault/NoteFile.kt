package de.pellato.writer.vault

import android.net.Uri

/** One note found in the vault folder. */
data class NoteFile(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val modifiedAt: Long,
)
