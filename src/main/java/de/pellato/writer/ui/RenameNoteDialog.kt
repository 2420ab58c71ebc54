/*
 * Shows a dialog for renaming a Markdown note, where the user edits the name without its ".md"
 * suffix. On each recomposition the typed text is turned into a file stem with Vault.fileStem.
 * That stem is compared with the current name and the taken names through Vault.normalizedName.
 * Those checks decide whether confirming is enabled and which hint appears under the field. The
 * confirm button and the keyboard Done action both pass the computed stem, not the raw text, to
 * onRename.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.vault.Vault

@Composable
fun RenameNoteDialog(
    name: String,
    taken: Set<String>,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // For example "Ideas.md" gives "Ideas". A name without that suffix is kept whole.
    val stem = name.removeSuffix(".md")
    // Keyed on name, so the field resets to the new stem if the dialog is shown for a different
    // note.
    var text by remember(name) { mutableStateOf(stem) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Recomputed from the current text on every recomposition, so the hint and the enabled state
    // follow each keystroke.
    val newStem = Vault.fileStem(text)
    val candidate = newStem + ".md"
    // True when the typed text changes something once turned into a file stem.
    val normalized = newStem != text.trim()
    // A name that normalizes to the current file is not a collision, just no rename.
    val isNoOp = Vault.normalizedName(candidate) == Vault.normalizedName(name)
    // Skipped for a no-op, so the note's own name in taken does not mark the input as a collision.
    val isTaken =
        !isNoOp && taken.any { Vault.normalizedName(it) == Vault.normalizedName(candidate) }
    // A blank entry, a collision or a rename to the same file leaves confirming disabled.
    val enabled = text.isNotBlank() && !isTaken && !isNoOp
    // The file stays the same although the typed text differs from the current stem.
    val titleDropped = isNoOp && text.trim() != stem

    // Keyed on Unit, so focus and the soft keyboard are requested once when the dialog enters
    // composition. The keyboard controller may be null, in which case only focus is requested.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rename_note_title)) },
        text = {
            Column {
                // Done calls onRename under the same enabled check as the confirm button.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.rename_note_placeholder)) },
                    singleLine = true,
                    isError = isTaken,
                    suffix = { Text(".md") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (enabled) onRename(newStem) }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                )
                // Explains the outcome of the current input below the field.
                val hint = when {
                    // Order matters: a collision outranks every other hint. An unchanged file is
                    // checked before plain normalization, so the combined message wins when both
                    // apply.
                    isTaken -> stringResource(R.string.rename_note_taken)
                    titleDropped && normalized -> stringResource(R.string.rename_note_dropped_unchanged)
                    titleDropped -> stringResource(R.string.rename_note_unchanged)
                    normalized -> stringResource(R.string.rename_note_dropped, candidate)
                    else -> stringResource(R.string.rename_note_keeps_title)
                }
                Text(
                    hint,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isTaken) {
                        // Only a collision uses the error color; every other hint is
                        // informational.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRename(newStem) }, enabled = enabled) { Text(stringResource(R.string.rename)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
