package de.pellato.writer.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

/**
 * [content] is only ever shown while a selection request is active: it is
 * composed (and anchored) beneath the selection's reported bounds while one
 * exists, and simply not composed once it doesn't, so callers don't need to
 * re-derive that condition themselves.
 */
@Composable
fun SelectionPopup(
    provider: SelectionPopupProvider,
    coordinates: LayoutCoordinates?,
    content: @Composable () -> Unit,
) {
    // No request means no active selection, so nothing is composed and any earlier popup leaves
    // the composition.
    val request = provider.request ?: return
    val layoutCoordinates = coordinates ?: return
    // Reading bounds through detached coordinates is not valid, so the popup waits until the
    // layout is attached again.
    if (!layoutCoordinates.isAttached) return

    val anchor = request.contentBounds(layoutCoordinates)
    // The gap and fallback height are given in dp and rounded to whole pixels here, because the
    // position provider works in pixels.
    val (gap, fallbackHeight) = with(LocalDensity.current) { 8.dp.roundToPx() to 25.dp.roundToPx() }
    Popup(popupPositionProvider = BelowSelection(anchor, gap, fallbackHeight)) {
        content()
    }
}
