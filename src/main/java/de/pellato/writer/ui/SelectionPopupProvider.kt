package de.pellato.writer.ui

import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.awaitCancellation

/**
 * Takes over the text context menu and hands the selection's data over
 * instead, so [SelectionPopup] can render its own content beneath the
 * active selection.
 */
class SelectionPopupProvider : TextContextMenuProvider {
    /** `null` while no menu is requested, otherwise the live selection's data. */
    var request: TextContextMenuDataProvider? by mutableStateOf(null)
        /**
         * Only the suspend call sets or clears this, so the state matches the menu's lifetime.
         */
        private set

    override suspend fun showTextContextMenu(dataProvider: TextContextMenuDataProvider) {
        request = dataProvider
        // The menu counts as shown for as long as this call stays suspended, and it ends only when
        // the caller cancels it.
        try {
            awaitCancellation()
        } finally {
            // Clearing in finally means cancellation always drops the request, which removes the
            // popup.
            request = null
        }
    }
}
