/*
 * Decorates one prose block's text field with a faded hint, in the shared prose style, that
 * appears only while the note is empty and this block is the document's first prose block.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import de.pellato.writer.R

// Platzhalter im ersten Prosa-Block der leeren Notiz —
// rein visuell, im Text selbst steht nichts.
internal class EmptyProseDecorator(
    private val document: NoteDocument,
    private val index: Int,
    private val scheme: ColorScheme,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(field: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            // Index must equal firstProseIndex, so an empty note with several blocks shows the
            // hint in one block only.
            if (document.isEmpty() && index == document.firstProseIndex) {
                Text(
                    text = stringResource(R.string.editor_empty),
                    color = scheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = LocalProseStyle.current,
                )
            }
            // Drawn after the hint, so the field is stacked above it.
            field()
        }
    }
}
