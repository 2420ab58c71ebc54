package de.pellato.writer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.RowDensity
import de.pellato.writer.vault.IndexedNote
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The list's dates, short and in the device's zone. */
private val RowDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(ZoneId.systemDefault())

/**
 * One note in the library: title, the excerpt in [RowDensity.FULL] rows, and a line with the date
 * [date] holds, the tags and the attachment and pin marks. [highlight] marks titles while
 * duplicates are shown.
 */
@Composable
fun NoteRow(
    note: IndexedNote,
    density: RowDensity,
    date: Instant?,
    highlight: Boolean,
    pinned: Boolean,
    selecting: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) colors.secondaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 20.dp, vertical = if (density == RowDensity.FULL) 14.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's click toggles it, so the box only shows the state.
        if (selecting) Checkbox(checked = selected, onCheckedChange = null)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                note.title,
                style = MaterialTheme.typography.titleMedium,
                color = if (highlight) colors.primary else colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (density == RowDensity.FULL && note.excerpt.isNotBlank()) {
                Text(
                    note.excerpt,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                date?.let { Text(RowDate.format(it), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant) }
                Text(
                    note.tags.joinToString(" ") { "#$it" },
                    Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (note.hasAttachments) {
                    Icon(Icons.Outlined.AttachFile, stringResource(R.string.note_has_attachments), Modifier.size(14.dp), tint = colors.onSurfaceVariant)
                }
                if (pinned) {
                    Icon(Icons.Outlined.PushPin, stringResource(R.string.note_pinned), Modifier.size(14.dp), tint = colors.onSurfaceVariant)
                }
            }
        }
    }
}
