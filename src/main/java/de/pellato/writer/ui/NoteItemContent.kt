/*
 * Draws the note at one index of a list as a row, followed by a divider inset 20dp on each side. A
 * note is marked pinned when any of its tags falls under pinTag. A click toggles selection while
 * selecting and opens the note otherwise. A long click starts selecting only when selection is not
 * already active.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.pellato.writer.RowDensity
import de.pellato.writer.SortBy
import de.pellato.writer.markdown.Tags
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote

@Composable
internal fun LazyItemScope.NoteItemContent(index: Int, items: List<IndexedNote>,
    density: RowDensity, sortBy: SortBy, filters: Filters,
    selecting: Boolean, selected: Set<String>,
    onToggleSelect: (IndexedNote) -> Unit, onOpenNote: (IndexedNote) -> Unit,
    onStartSelecting: (IndexedNote) -> Unit, pinTag: String) {
    val note = items[index]
    // The selected set is keyed by URI strings, so membership is tested with this string form.
    val uri = note.file.uri.toString()
    // Sorting by creation shows the created date; every other sort order shows the updated date.
    val date = if (sortBy == SortBy.CREATED) note.created else note.updated
    NoteRow(note = note,
        density = density, date = date, highlight = filters.duplicates,
        pinned = note.tags.any { Tags.isUnder(it, pinTag) },
        selecting = selecting, selected = uri in selected,
        onClick = { if (selecting) onToggleSelect(note) else onOpenNote(note) },
        onLongClick = { if (!selecting) onStartSelecting(note) })
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 20.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
