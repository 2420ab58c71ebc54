package de.pellato.writer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.markdown.Tags

/**
 * Renames one tag (or namespace). Renaming onto a tag that's already in use merges them.
 *
 * The field is tag-shaped at the keystrokes ([Tags.typed]) rather than validated at the end.
 */
@Composable
fun RenameTagDialog(
    tag: String,
    known: Set<String>,
    counting: (String) -> Int,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on tag, so the field starts over from the new name if the dialog is shown again for a
    // different tag.
    var text by remember(tag) { mutableStateOf(tag) }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Validation, the merge check and onRename all use this normalized form, never the raw text.
    val normalized = Tags.normalize(text)
    // Counted once per tag rather than on every keystroke, since the field's edits don't change
    // how many places the old name is used.
    val affected = remember(tag) { counting(tag) }
    // It merges when any known tag outside the renamed one already sits at or under the new name.
    val merges = normalized.isNotEmpty() && normalized != tag && known.any { !Tags.isUnder(it, tag) && Tags.isUnder(it, normalized) }
    val valid = Tags.accepts(normalized)
    // Same name again is a no-op, not something to blame the user for — so it neither enables the
    // button nor lights up as an error.
    val canConfirm = valid && normalized != tag
    // The space check comes first; any other rejected name gets the hash message.
    val problem = when {
        // An empty field isn't flagged as an error; the scope line shows instead, and the button
        // stays disabled, as Tags.accepts refuses the empty name.
        normalized.isEmpty() || valid -> null
        ' ' in normalized -> R.string.tag_no_spaces
        else -> R.string.tag_no_hash
    }

    // Keyed on Unit, so focus and keyboard are requested once when the dialog enters composition,
    // not after each edit. The keyboard controller may be null, in which case only focus moves.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        keyboard?.show()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogHeading(Icons.AutoMirrored.Outlined.Label, stringResource(R.string.rename_tag_title, tag)) },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = Tags.typed(it) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    label = { Text(stringResource(R.string.rename_tag_label)) },
                    isError = problem != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { if (canConfirm) onRename(normalized) }),
                )
                // One line that says what confirming will do: merge, or how many places the rename
                // touches. Shows the problem with the name instead when there is one.
                Text(
                    problem?.let { stringResource(it) } ?: when {
                        // Reached only when the name has no problem.
                        merges -> stringResource(R.string.rename_tag_merges, normalized)
                        else -> pluralStringResource(R.plurals.rename_tag_scope, affected, affected)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (problem != null) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRename(normalized) }, enabled = canConfirm) {
                Text(stringResource(if (merges) R.string.rename_tag_confirm_merge else R.string.rename_tag_confirm))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
