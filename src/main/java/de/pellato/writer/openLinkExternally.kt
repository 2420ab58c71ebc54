package de.pellato.writer

import android.content.Context

import androidx.compose.runtime.MutableState

import de.pellato.writer.markdown.LinkRef
import de.pellato.writer.vault.Attachments

/**
 * Opens a markdown link through the platform.
 *
 * An absolute URL opens directly via [Attachments.openUrl]. Anything else is
 * resolved by [Attachments.resolve]; the resolved URI is MIME-typed and opened
 * via [Attachments.openExternally]. A target that does not resolve opens
 * nothing and leaves state untouched.
 *
 * If no activity can be started, [noOpener] is shown through [message] via
 * [setMessage].
 */
internal suspend fun openLinkExternally(
    link: LinkRef,
    attachments: Attachments,
    context: Context,
    noOpener: String,
    message: MutableState<String?>,
) {
    val intent =
        if (Attachments.isAbsoluteUrl(link.target)) {
            attachments.openUrl(link.target)
        } else {
            // An unresolvable relative target returns here before any intent exists, so no
            // activity starts and message stays as it was.
            val uri = attachments.resolve(link.target) ?: return
            attachments.openExternally(uri, attachments.mimeTypeOf(uri))
        }
    // Starting the activity can throw when nothing handles the intent; that failure becomes the
    // noOpener banner instead of propagating.
    runCatching { context.startActivity(intent) }.onFailure { setMessage(message, noOpener) }
}
