package de.pellato.writer.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup [gap] pixels below [anchor] (given relative to the popup's parent layout), or
 * above it when the window has no room below. An empty anchor, as a collapsed selection reports,
 * counts as [fallbackHeight] pixels tall.
 */
class BelowSelection(
    private val anchor: Rect,
    private val gap: Int,
    private val fallbackHeight: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val top = anchorBounds.top + anchor.top.toInt()
        val bottom = if (anchor.isEmpty) top + fallbackHeight else anchorBounds.top + anchor.bottom.toInt()
        val below = bottom + gap
        val y = if (below + popupContentSize.height <= windowSize.height) below
        else (top - gap - popupContentSize.height).coerceAtLeast(0)
        // Kept inside the window horizontally, starting at the selection's left edge.
        val x = (anchorBounds.left + anchor.left.toInt())
            .coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
