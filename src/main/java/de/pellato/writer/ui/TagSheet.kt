/*
 * Two bottom sheets for editing tags. TagSheet serves one note and passes each chip tap straight
 * to its caller. SelectionTagSheet serves several files: it collects an add-or-remove choice per
 * tag and hands them all over only when Apply is pressed. Both read typed tags through
 * NewTagField, which checks them with Tags, and draw them with TagChip under GroupLabel headings.
 * The multi-file sheet works out each chip's look through the SelectionTagSheet object, from its
 * choice map or else from the counts and total.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.markdown.Tags

/** Edits the tags of the current note; each toggle is reported through [onToggle] right away. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagSheet(
    selected: List<String>,
    known: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open at full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This set is rebuilt on every recomposition from selected, so check marks follow the caller's
    // list. The groupings below are remembered only by known and do not follow it.
    val onTags = selected.toSet()
    // Tags on the note lead; each part is sorted case-insensitively.
    val pool = remember(known) {
        (known + onTags).sortedWith(compareByDescending<String> { it in onTags }.then(String.CASE_INSENSITIVE_ORDER))
    }
    // Tags added during this sitting.
    val session = remember(known) { mutableStateListOf<String>() }
    // Added tags are put at the front of the on-note group.
    val onNote = remember(known) { pool.filter { it in onTags }.toMutableStateList() }
    // Because the groups are keyed only on known, a toggled chip stays where it is. A tag removed
    // from the note stays in the on-note group, and a folder tag added to the note stays in rest,
    // so chips do not jump while the user taps.
    val rest = remember(known) {
        pool.filterNot { it in onTags }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(bottom = 12.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    DialogHeading(
                        Icons.AutoMirrored.Outlined.Label,
                        stringResource(R.string.tag_sheet_title),
                    )
                }
                OutlinedButton(onClick = onDismiss, shape = ControlShape) {
                    Text(stringResource(R.string.action_done))
                }
            }

            // A tag found in neither group goes to the front of the on-note group. onToggle runs
            // only when the tag is not already on the note, because a toggle would remove it.
            // Typing "work" when it is already on the note changes nothing. Typing it when it is
            // only in rest adds it, and its chip stays in rest.
            NewTagField(
                onAdd = { tag ->
                    if (tag !in session) session.add(tag)
                    if (tag !in onNote && tag !in rest) onNote.add(0, tag)
                    if (tag !in onTags) onToggle(tag)
                },
            )

            // Each section and its heading appear only when it has chips.
            if (onNote.isNotEmpty()) {
                GroupLabel(stringResource(R.string.tag_sheet_on_note))
                TagChips(tags = onNote, checked = onTags, onToggle = onToggle)
            }
            if (rest.isNotEmpty()) {
                GroupLabel(stringResource(R.string.tag_sheet_from_folder))
                TagChips(tags = rest, checked = onTags, onToggle = onToggle)
            }
        }
    }
}

/**
 * Edits the tags of several files at once. A chip shows "n/total" when only some of the [total]
 * files carry that tag. Nothing changes until [onApply] receives the tags to add to every file
 * and the tags to remove from them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectionTagSheet(
    counts: Map<String, Int>,
    total: Int,
    known: Set<String>,
    onApply: (add: List<String>, remove: Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Explicit intent per chip; untouched chips resolve from the counts and total.
    val intent = remember(known) { mutableStateMapOf<String, Boolean>() }
    // tags present in the selection lead, sorted case-insensitively
    val onSelection = remember(known, counts) {
        // The list is copied into a state list so typed tags can be put at its front. It is also
        // keyed on counts, so a new counts map rebuilds the list and drops inserted tags, while
        // intent, keyed only on known, keeps its choices.
        counts.keys.sortedWith(String.CASE_INSENSITIVE_ORDER).toMutableStateList()
    }
    // the remaining known tags follow
    val pool = remember(known, counts) { (known - counts.keys).sortedWith(String.CASE_INSENSITIVE_ORDER) }

    // state and flip close over intent, counts and total, so the chip rows get callbacks that take
    // only the tag.
    fun state(tag: String): ChipState = SelectionTagSheet.stateOf(intent, counts, total, tag)

    fun flip(tag: String) = SelectionTagSheet.toggle(intent, counts, total, tag)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(bottom = 12.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    DialogHeading(
                        Icons.AutoMirrored.Outlined.Label,
                        pluralStringResource(R.plurals.retag_title, total, total),
                    )
                }
                // intent is split by value: true entries become the add list and false entries the
                // remove set. For example, {a=true, b=false} gives onApply([a], {b}). The button
                // stays disabled until at least one tag has an explicit choice.
                Button(
                    onClick = { onApply(intent.filterValues { it }.keys.toList(), intent.filterValues { !it }.keys) },
                    enabled = intent.isNotEmpty(),
                    shape = ControlShape,
                ) { Text(stringResource(R.string.action_apply)) }
            }

            // The choice is set to true even when some files already carry the tag, so applying
            // puts it on every file.
            NewTagField(
                onAdd = { tag ->
                    if (tag !in onSelection && tag !in pool) onSelection.add(0, tag)
                    intent[tag] = true // a new tag goes on every file
                },
            )

            if (onSelection.isNotEmpty()) {
                GroupLabel(stringResource(R.string.retag_on_selection))
                SelectionChips(tags = onSelection, counts = counts, total = total, stateOf = ::state, onToggle = ::flip)
            }
            if (pool.isNotEmpty()) {
                GroupLabel(stringResource(R.string.tag_sheet_from_folder))
                SelectionChips(tags = pool, counts = counts, total = total, stateOf = ::state, onToggle = ::flip)
            }
        }
    }
}

/** How many of the selected files a chip's tag is (to be) on. */
enum class ChipState { ALL, SOME, NONE }

/** The chip rules of the [SelectionTagSheet] composable; [decided] holds the explicit choices by tag. */
object SelectionTagSheet {
    /**
     * An explicit choice wins. Otherwise a tag missing from counts counts as 0. With total 3, a
     * count of 3 gives ALL, 1 gives SOME, and 0 gives NONE. The 0 case is tested first, so with
     * total 0 a missing tag reads NONE.
     */
    fun stateOf(decided: SnapshotStateMap<String, Boolean>, counts: Map<String, Int>, total: Int, tag: String): ChipState = when (decided[tag]) {
        true -> ChipState.ALL
        false -> ChipState.NONE
        null -> when (counts[tag] ?: 0) {
            0 -> ChipState.NONE
            total -> ChipState.ALL
            else -> ChipState.SOME
        }
    }

    // A tap puts a tag on all files unless it is already on all of them, in which case it is cleared.
    fun toggle(decided: SnapshotStateMap<String, Boolean>, counts: Map<String, Int>, total: Int, tag: String) {
        // Example: a tag on 2 of 3 files with no choice reads SOME, so a tap stores true (ALL).
        // The next tap stores false (NONE), and the one after that stores true again. Once tapped,
        // a chip switches only between ALL and NONE and never shows SOME again.
        decided[tag] = stateOf(decided, counts, total, tag) != ChipState.ALL
    }
}

@Composable
private fun SelectionChips(
    tags: List<String>,
    counts: Map<String, Int>,
    total: Int,
    stateOf: (String) -> ChipState,
    onToggle: (String) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (tag in tags) {
            // A chip is checked only in the ALL state. The "count/total" label appears only for
            // SOME, which in stateOf is reached only through counts, so the count shown is the
            // real number.
            val state = stateOf(tag)
            TagChip(
                tag = tag,
                checked = state == ChipState.ALL,
                onClick = { onToggle(tag) },
                detail = if (state == ChipState.SOME) "${counts[tag]}/$total" else null,
            )
        }
    }
}

/** Field for typing a new tag; [onAdd] receives it once [Tags.accepts] it. */
@Composable
private fun NewTagField(onAdd: (String) -> Unit) {
    // typed holds the field text after Tags.typed filters each edit. The tag is checked and added
    // in its Tags.normalize form, not as typed.
    var typed by remember { mutableStateOf("") }
    val tag = Tags.normalize(typed)
    val valid = Tags.accepts(tag)
    // Explain why a non-empty entry is rejected
    val error = when {
        // An empty entry shows no error. A rejected entry that contains a space gets the no-spaces
        // message, and any other rejected entry gets the no-hash message.
        tag.isEmpty() || valid -> null
        ' ' in tag -> R.string.tag_no_spaces
        else -> R.string.tag_no_hash
    }
    // add does nothing when the tag is not accepted, so pressing Done on bad input keeps the text.
    // After a successful add the field is cleared for the next tag.
    fun add() {
        if (valid) {
            onAdd(tag)
            typed = ""
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = Tags.typed(it) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.tag_sheet_add)) },
                isError = error != null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { add() }),
                singleLine = true,
                shape = ControlShape,
            )
            // The plus button uses the same valid flag as add(), so it is enabled exactly when the
            // keyboard's Done action would add.
            IconButton(onClick = ::add, enabled = valid) { Icon(Icons.Outlined.Add, stringResource(R.string.tag_sheet_add)) }
        }
        error?.let { Text(stringResource(it), Modifier.padding(top = 4.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun TagChips(
    tags: List<String>,
    checked: Set<String>,
    onToggle: (String) -> Unit,
) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // checked is looked up per chip in the given set; the rows themselves do not change it.
        for (tag in tags) TagChip(tag, tag in checked, { onToggle(tag) })
    }
}

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * A checked chip is filled with the secondary container color, has no border and ends with a close
 * mark. An unchecked chip is transparent with an outline.
 */
@Composable
private fun TagChip(
    tag: String,
    checked: Boolean,
    onClick: () -> Unit,
    // selection retag appends the count a chip carries, only where it carries some
    detail: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        shape = ControlShape,
        color = if (checked) colors.secondaryContainer else Color.Transparent,
        contentColor = if (checked) colors.onSecondaryContainer else colors.onSurfaceVariant,
        border = if (checked) null else BorderStroke(1.dp, colors.outline),
    ) {
        // The end padding shrinks from 12dp to 8dp on checked chips, where the close icon takes
        // the trailing space.
        Row(Modifier.padding(start = 12.dp, top = 8.dp, end = if (checked) 8.dp else 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tag, style = MaterialTheme.typography.bodyMedium, fontWeight = if (checked) FontWeight.Medium else FontWeight.Normal)
            detail?.let { Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            // Checked chips show a close mark
            if (checked) Icon(Icons.Filled.Close, contentDescription = null, Modifier.size(16.dp))
        }
    }
}
