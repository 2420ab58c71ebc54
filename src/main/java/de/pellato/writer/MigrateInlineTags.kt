/*
 * Runs the inline-tag move as one suspend sequence over shared Compose state. It raises the moving
 * and loading flags, hands the current index to the vault and turns the result into an optional
 * message. It then passes the same loading, index, error, folder and filter states to refresh. The
 * moving flag is dropped before refresh, but this function never clears the loading flag itself.
 */
package de.pellato.writer

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import de.pellato.writer.markdown.Migration
import de.pellato.writer.ui.moveTagsWhat
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.MigrationResult
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import de.pellato.writer.vault.migrateInline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Closes the drawer, moves inline tags of the indexed notes, reports the outcome and reloads the vault.
 * A full or partial move stops the app from offering the move again.
 */
internal suspend fun migrateInlineTags(drawerState: DrawerState, vault: Vault, settings: Settings, context: Context, survey: Migration.Survey, movingTags: MutableState<Boolean>, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>, message: MutableState<String?>, scope: CoroutineScope, reading: MutableState<Job?>, attachments: Attachments, error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>) {
    // `close()` suspends until the drawer has finished closing, so the move starts only after
    // that.
    drawerState.close()
    setMovingTags(movingTags, true)
    setLoading(loading, true)
    // The index is read once, and the move works on that value for the whole suspend call.
    val result = vault.migrateInline(currentIndex(index))
    val text = when (result) {
        is MigrationResult.Moved -> {
            settings.moveTagsDeclined = true
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 3 notes selects the English "other" form and prints 3.
            context.resources.getQuantityString(R.plurals.move_tags_done, result.notes, result.notes, context.getString(moveTagsWhat(survey)))
        }
        is MigrationResult.Stale -> context.getString(R.string.move_tags_stale, result.notes.first())
        is MigrationResult.Refused -> context.getString(R.string.move_tags_refused, result.notes.first())
        is MigrationResult.Partial -> { settings.moveTagsDeclined = true
            context.getString(R.string.move_tags_partial, result.migrated, result.remaining.size) }
        // No message is produced here, and null is handed to `setMessage`.
        MigrationResult.NothingToMove -> null
    }
    setMessage(message, text)
    // The moving flag is cleared before the reload, so only the loading flag stays raised while
    // refresh runs.
    setMovingTags(movingTags, false)
    refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters)
}
