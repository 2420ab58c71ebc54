/*
 * Jumps a list to its first item without animation, skipping empty lists.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.lazy.LazyListState
import de.pellato.writer.vault.IndexedNote

internal suspend fun scrollToTopIfNotEmpty(items: List<IndexedNote>, listState: LazyListState) {
    if (items.isNotEmpty()) listState.scrollToItem(0)
}
