/*
 * Wraps the title text field in a box that overlays the new-note label, in the caller's text style
 * with a faded color, whenever the document's title buffer holds no text.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle

import de.pellato.writer.R

// Platzhalter im Titelfeld, solange der Titel leer ist.
internal class NoteTitleFieldDecorator(
    private val document: NoteDocument,
    private val scheme: ColorScheme,
    private val style: TextStyle,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(field: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            // Checks the title buffer's current text, so any character, even a space, hides the
            // label.
            if (document.titleBuffer.text.length == 0) {
                Text(
                    text = stringResource(R.string.new_note_label),
                    color = scheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = style,
                )
            }
            // Composed after the label, so the editable field is stacked on top of it.
            field()
        }
    }
}
