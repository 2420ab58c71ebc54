package de.pellato.writer.ui

import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider

/**
 * Suppresses the platform text context menu: showing it does nothing.
 */
internal object NoTextContextMenu : TextContextMenuProvider {
    /**
     * Returning at once means no menu ever appears for text fields using this provider.
     */
    override suspend fun showTextContextMenu(dataProvider: TextContextMenuDataProvider) = Unit
}
