package de.pellato.writer

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.pellato.writer.vault.Failure

@Composable
private fun DrawerActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Modifier order matters here. The outer padding insets the row 8dp from the drawer edges, and
    // clip comes before clickable so the ripple stays inside the rounded shape. The inner 12dp
    // padding lies inside the touch area, so it adds to the tappable size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Turns one of the vault's [Failure]s into a message for the user. */
internal fun Context.describe(failure: Failure): String = when (failure) {
    // This when has no else branch, so any new Failure case stops compilation until it gets a
    // message here.
    Failure.FolderUnreachable -> getString(R.string.failure_folder_unreachable)
    Failure.FolderUnlistable -> getString(R.string.failure_folder_unlistable)
    Failure.NoteUnreadable -> getString(R.string.failure_note_unreadable)
    Failure.TempFileNotMade -> getString(R.string.failure_temp_file_not_made)
    Failure.WriteIncomplete -> getString(R.string.failure_write_incomplete)
    Failure.NotPutInPlace -> getString(R.string.failure_not_put_in_place)
    Failure.TitleMissing -> getString(R.string.failure_title_missing)
    Failure.MergeNeedsTwo -> getString(R.string.failure_merge_needs_two)
    Failure.NoteNotWritten -> getString(R.string.failure_note_not_written)
    Failure.NoteNotMade -> getString(R.string.failure_note_not_made)
    Failure.NoteNotRenamed -> getString(R.string.failure_note_not_renamed)
    is Failure.RenamedDifferently -> getString(R.string.failure_renamed_differently, failure.actual)
    is Failure.ZipNotWritten -> {
        val detail = failure.detail
        // A null or blank detail falls back to the generic message, so the user never sees an
        // empty placeholder.
        if (detail.isNullOrBlank()) {
            getString(R.string.failure_zip_not_written)
        } else {
            getString(R.string.failure_zip_not_written_detail, failure.detail)
        }
    }
    Failure.CopyNotMade -> getString(R.string.failure_copy_not_made)
    Failure.CopyIncomplete -> getString(R.string.failure_copy_incomplete)
    Failure.BatchConflict -> getString(R.string.failure_batch_conflict)
    Failure.BatchRefused -> getString(R.string.failure_batch_refused)
    Failure.BatchStopped -> getString(R.string.failure_batch_stopped)
}
