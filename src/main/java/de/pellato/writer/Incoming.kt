package de.pellato.writer

import android.content.Intent
import de.pellato.writer.vault.Vault

sealed class Incoming {
    /** A plain share dropped into the vault. */
    data class Shared(val title: String, val body: String) : Incoming()
    /** Open in search mode. */
    data object Search : Incoming()
    /** Open a fresh blank note. */
    data object NewNote : Incoming()

    companion object {
        /**
         * These action strings must match whatever launches the app with them, or the intent falls
         * through to null.
         */
        const val ACTION_SEARCH = "de.pellato.writer.action.SEARCH"
        const val ACTION_NEW_NOTE = "de.pellato.writer.action.NEW_NOTE"

        /** What the intent asks for: a share, search, a new note, or nothing. */
        fun of(intent: Intent?): Incoming? = when (intent?.action) {
            ACTION_SEARCH -> Search
            ACTION_NEW_NOTE -> NewNote
            // Only a non-blank text extra becomes a share; a send with no text, or only
            // whitespace, yields null, as does any unknown action.
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Shared(
                        title = Vault.proposedTitle(it, intent.getStringExtra(Intent.EXTRA_SUBJECT)),
                        body = it,
                    )
                }
            else -> null
        }
    }
}
