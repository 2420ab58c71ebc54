package de.pellato.writer

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import de.pellato.writer.markdown.Tags
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.RenameResult
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import de.pellato.writer.vault.renameTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Closes the drawer, renames a tag across the indexed notes, reports the outcome and reloads the vault.
 * After a rename the tag filter, start tag and pin tag follow the new name.
 */
internal suspend fun renameTag(drawerState: DrawerState, vault: Vault, tag: String, target: String, settings: Settings, context: Context, renameRunning: MutableState<Boolean>, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>, filters: MutableState<Filters>, message: MutableState<String?>, scope: CoroutineScope, reading: MutableState<Job?>, attachments: Attachments, error: MutableState<VaultFailure?>, folderName: MutableState<String?>) {
    drawerState.close()
    setRenameRunning(renameRunning, true)
    setLoading(loading, true)
    val result = vault.renameTag(currentIndex(index), tag, target)
    val text = when (result) {
        is RenameResult.Renamed -> {
            // A tag filter at or under the old name moves with it so the list keeps showing the
            // renamed tag's notes.
            currentFilters(filters).tag?.let { if (Tags.isUnder(it, tag)) setFilters(filters, currentFilters(filters).copy(tag = Tags.rename(listOf(it), tag, target).single())) }
            // Tags.rename is called with a one-item list, so single() unwraps its one result; tags
            // under the old name are rewritten too.
            settings.startTag?.let { if (Tags.isUnder(it, tag)) settings.startTag = Tags.rename(listOf(it), tag, target).single() }
            // The pin tag follows the same rule, but unlike the start tag it is not checked for
            // null.
            if (Tags.isUnder(settings.pinTag, tag)) settings.pinTag = Tags.rename(listOf(settings.pinTag), tag, target).single()
            // The count is passed twice: once to pick the plural form, once as its format
            // argument.
            context.resources.getQuantityString(R.plurals.rename_tag_done, result.count, result.count)
        }
        is RenameResult.Stale -> context.getString(R.string.rename_tag_stale, result.notes.first())
        is RenameResult.Refused -> context.getString(R.string.rename_tag_refused, result.notes.first())
        is RenameResult.Partial -> context.getString(R.string.rename_tag_partial, result.renamed, result.remaining.size)
        // A missing tag shows no message and leaves filters and settings as they are.
        RenameResult.NoSuchTag -> null
    }
    setMessage(message, text)
    // The running flag is cleared before the reload, so the plain loading text shows while notes
    // load.
    setRenameRunning(renameRunning, false)
    refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters)
}
