package de.pellato.writer.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

// Kopiert das gewählte Bild über onCopyImage und fügt es an der
// fokussierten Stelle ins Dokument ein.
internal suspend fun insertPickedImage(
    onCopyImage: suspend (Uri) -> String?,
    picked: Uri,
    onImagesChanged: () -> Unit,
    document: NoteDocument,
    focused: MutableState<Int>,
) {
    val name = onCopyImage(picked) ?: return   // kein Name zurück → nichts einfügen
    // onImagesChanged runs only after a copy returned a name and the image was inserted.
    insertImage(document, focused, name)
    onImagesChanged()
}
