package de.pellato.writer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

/**
 * Puts `![](name)` at the cursor of the focused prose block, on a line of its own: a line break is
 * added on either side where the cursor is not already at one.
 */
fun insertImage(document: NoteDocument, focused: MutableState<Int>, name: String) {
    document.bufferAt(focused.value).edit {
        val at = selection.max
        val text = asCharSequence()
        val line = buildString {
            if (at > 0 && text[at - 1] != '\n') append('\n')
            append("![]($name)")
            if (at < text.length && text[at] != '\n') append('\n')
        }
        replace(at, at, line)
        selection = TextRange(at + line.length)
    }
}
