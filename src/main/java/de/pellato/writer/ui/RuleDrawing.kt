package de.pellato.writer.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density

/** Modifier and text-layout callback used to draw rules. */
internal class RuleDrawing(
    val modifier: Modifier,
    val onTextLayout: (Density, () -> TextLayoutResult?) -> Unit,
)
