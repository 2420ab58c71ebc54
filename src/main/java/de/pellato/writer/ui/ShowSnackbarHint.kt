package de.pellato.writer.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

// Zeigt den Hinweis-Snackbar und wartet, bis er wieder verschwunden ist.
internal suspend fun showSnackbarHint(state: SnackbarHostState, hint: String) {
    // Callers resume only after dismissal or timeout; cancelling the calling coroutine also
    // dismisses the snackbar.
    state.showSnackbar(hint)
}

/**
 * Shows [message] as a snackbar hint, then clears it through [onMessageShown] however the snackbar
 * ends, its screen gone too; not when a newer message replaced it.
 */
@Composable
internal fun SnackbarMessage(snackbar: SnackbarHostState, message: String?, onMessageShown: () -> Unit) {
    val shownMessage by rememberUpdatedState(message)
    LaunchedEffect(message) {
        if (message != null) {
            try {
                showSnackbarHint(snackbar, message)
            } finally {
                if (shownMessage == message) onMessageShown()
            }
        }
    }
}
