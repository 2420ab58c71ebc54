package de.pellato.writer.ui

import androidx.compose.material3.SnackbarHostState

// Zeigt den Hinweis-Snackbar und wartet, bis er wieder verschwunden ist.
internal suspend fun showSnackbarHint(state: SnackbarHostState, hint: String) {
    // Callers resume only after dismissal or timeout; cancelling the calling coroutine also
    // dismisses the snackbar.
    state.showSnackbar(hint)
}
