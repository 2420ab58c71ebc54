/*
 * Supplies the app's snackbar look as one composable lambda held in an object, so every host that
 * uses it gets the same instance. The lambda takes the SnackbarData it is given, draws its message
 * (and its action label, if any) with theme colors inside an outlined shape, and sends button taps
 * back to that same data.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
object CommonSingletons {
    // Outlined snackbar; the action button is shown only when the message carries an action label.
    internal val snackbarLambda: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            modifier = Modifier
                .padding(12.dp)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline,
                    shape = ControlShape
                ),
            action = data.visuals.actionLabel?.let { actionLabel ->
                {
                    // performAction makes the waiting showSnackbar call return ActionPerformed,
                    // which tells the code that showed the message that the button was pressed.
                    TextButton(onClick = { data.performAction() }) {
                        Text(text = actionLabel)
                    }
                }
            },
            shape = ControlShape,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionContentColor = MaterialTheme.colorScheme.primary,
            content = {
                Text(
                    text = data.visuals.message
                )
            }
        )
    }
}
