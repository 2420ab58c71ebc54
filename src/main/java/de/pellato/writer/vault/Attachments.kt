package de.pellato.writer.vault

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The files that notes refer to (images, linked documents), found relative to the vault folder,
 * and the Intents that open or share them. Lookups and bitmaps are cached until [forget].
 */
class Attachments(context: Context, private val vault: Vault) {
    private val resolver = context.contentResolver
    private val uris = ConcurrentHashMap<String, Uri>()
    private val bitmaps = ConcurrentHashMap<Uri, ImageBitmap>()

    /** The document that [path] (relative to the vault folder, maybe percent-encoded) names, or null. */
    suspend fun resolve(path: String): Uri? = uris[path] ?: withContext(Dispatchers.IO) {
        var current = vault.rootFolder() ?: return@withContext null
        for (segment in decode(path).split('/').filter { it.isNotEmpty() && it != "." }) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(vault.tree, DocumentsContract.getDocumentId(current))
            val id = vault.query(children, Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)?.use {
                generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }
                    .firstOrNull { (_, name) -> name == segment }?.first
            } ?: return@withContext null
            current = DocumentsContract.buildDocumentUriUsingTree(vault.tree, id)
        }
        current.also { uris[path] = it }
    }

    /** The image at [uri], or null when it can't be read or decoded. */
    suspend fun bitmap(uri: Uri): ImageBitmap? = bitmaps[uri] ?: withContext(Dispatchers.IO) {
        runCatching { resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
            ?.also { bitmaps[uri] = it }
    }

    fun mimeTypeOf(uri: Uri): String? = resolver.getType(uri)

    fun openUrl(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Views [uri] in another app, which may read it through the granted permission. */
    fun openExternally(uri: Uri, mime: String?): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** A chooser that sends [uri] as a stream. */
    fun share(uri: Uri, mime: String?): Intent {
        val send = Intent(Intent.ACTION_SEND).setType(mime ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, null)
    }

    /** Drops the cached lookups and bitmaps, as after the folder was read again. */
    fun forget() {
        uris.clear()
        bitmaps.clear()
    }

    companion object {
        private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

        /** Whether [target] has a scheme (`https:`, `mailto:`…) rather than being a path in the folder. */
        fun isAbsoluteUrl(target: String): Boolean = SCHEME.containsMatchIn(target)

        /** [path] with its percent-escapes decoded, as the file's name reads. */
        fun decode(path: String): String = Uri.decode(path)
    }
}
