package de.pellato.writer

import android.content.Context
import androidx.compose.runtime.MutableState
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reloads the vault. */
internal suspend fun refreshNotes(scope: CoroutineScope, reading: MutableState<Job?>, vault: Vault, attachments: Attachments, context: Context, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>, error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>) { refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters) }
