/*
 * Lays out an image segment of a note as a wrapping row of images, followed by the segment's
 * trailing text when that text is not empty. Each image loads its bitmap in the background through
 * Attachments. The image shows once loaded, a small label naming the path shows if the path cannot
 * be resolved or the bitmap comes back null, and nothing shows while loading. When a remove
 * callback is given, long-pressing an image opens a one-item menu that passes that image's
 * reference back to the caller.
 */
package de.pellato.writer.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.markdown.ImageRef
import de.pellato.writer.markdown.Segment
import de.pellato.writer.vault.Attachments

/** Images followed by their trailing text. Long-press opens a menu to remove an image. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoteImages(
    segment: Segment.Images,
    attachments: Attachments,
    onRemove: ((ImageRef) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        segment.images.forEach { ref ->
            Removable(onRemove = onRemove?.let { r -> { r(ref) } }) {
                NoteImage(ref, attachments)
            }
        }
        if (segment.trailing.isNotEmpty()) {
            Text(
                segment.trailing,
                color = MaterialTheme.colorScheme.onSurface,
                style = LocalProseStyle.current,
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Removable(
    onRemove: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Each image keeps its own menu flag, so opening one menu leaves the others closed.
    val menu = remember { mutableStateOf(false) }
    Box(
        // Only removable images react to long-press
        if (onRemove == null) Modifier
        else Modifier.combinedClickable(
            onClick = {},
            onLongClick = { menu.value = true },
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Placed inside the Box, so the menu is positioned relative to the image it belongs to.
        DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.image_remove)) },
                onClick = {
                    menu.value = false
                    onRemove?.invoke()
                },
            )
        }
    }
}

@Composable
private fun NoteImage(ref: ImageRef, attachments: Attachments) {
    // Both states are keyed on the path, so a new path resets them to null and false; until
    // loading finishes, nothing is drawn.
    val bitmap = remember(ref.path) { mutableStateOf<ImageBitmap?>(null) }
    val missing = remember(ref.path) { mutableStateOf(false) }
    // A change of path cancels the running load and starts a new one.
    LaunchedEffect(ref.path) {
        val uri = attachments.resolve(ref.path)
        if (uri == null) missing.value = true
        else {
            bitmap.value = attachments.bitmap(uri)
            // A path that resolves but yields no bitmap is treated the same as an unresolved one.
            missing.value = bitmap.value == null
        }
    }
    val bmp = bitmap.value
    if (bmp != null) {
        Image(
            bmp,
            contentDescription = ref.alt.ifBlank { stringResource(R.string.image_untitled) },
            contentScale = ContentScale.Fit,
        )
    } else if (missing.value) {
        MissingImage(ref.path)
    }
}

@Composable
private fun MissingImage(path: String) {
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Text(
            stringResource(R.string.image_missing, Attachments.decode(path)),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
