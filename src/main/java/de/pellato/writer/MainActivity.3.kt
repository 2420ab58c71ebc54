package de.pellato.writer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import de.pellato.writer.markdown.LinkRef
import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.CreateResult
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Any failure from the resolver query yields null, as do a null cursor and an empty one; callers
 * must handle a missing display name.
 */
private fun displayNameOf(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
}.getOrNull()

private fun createNote(
    scope: CoroutineScope, vault: Vault, context: Context, message: MutableState<String?>, reading: MutableState<Job?>,
    attachments: Attachments, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>,
    focusNewNote: MutableState<Boolean>, openNoteUri: MutableState<String?>, title: String, body: String = "",
): Job = scope.launch {
    // A failed create sets only the message and returns, leaving the index and the open note
    // untouched.
    val note = when (val result = vault.create(title, body)) {
        is CreateResult.Failed -> {
            message.value = context.getString(R.string.create_failed, context.describe(result.reason))
            return@launch
        }
        is CreateResult.Made -> result.uri
    }
    // The refresh is joined before the note is opened, so the new note is already in the index
    // when the editor looks it up.
    refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters).join()
    // The focus flag is set before the URI, so it is already true when the opened note first reads
    // it.
    focusNewNote.value = true
    openNoteUri.value = note.toString()
}

/**
 * These extension properties only rename value, so each call site reads as the flag it toggles.
 */
private var MutableState<Boolean>.asking: Boolean
    get() = value
    set(on) { value = on }

private var MutableState<Boolean>.exportingAll: Boolean
    get() = value
    set(on) { value = on }

private fun onZipTarget(
    scope: CoroutineScope, vault: Vault, context: Context, exportingAll: MutableState<Boolean>,
    exporting: MutableState<Boolean>, message: MutableState<String?>, uri: Uri?,
) {
    // A null URI means the save picker was cancelled, so nothing is written.
    if (uri == null) return
    scope.launch { writeZip(vault, uri, context, exportingAll, exporting, message) }
}

private fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner, scope: CoroutineScope, reading: MutableState<Job?>, vault: Vault, attachments: Attachments,
    context: Context, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>,
    openNote: IndexedNote?, openDocument: NoteDocument, openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>, message: MutableState<String?>,
): DisposableEffectResult {
    // Reload the vault on start and save the open note on stop.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // Every start reloads the whole vault, which picks up files changed while the app was
            // in the background.
            Lifecycle.Event.ON_START -> {
                refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters)
            }
            Lifecycle.Event.ON_STOP -> {
                // The save runs in a coroutine, since the observer callback cannot suspend.
                scope.launch {
                    saveOpenNote(openNote, openDocument, vault, context, index, openNoteUri, conflict, message)
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a recomposed effect from stacking a second observer
    // on the same lifecycle.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private var MutableState<Boolean>.selecting: Boolean
    get() = value
    set(on) { value = on }

private var MutableState<Boolean>.removing: Boolean
    get() = value
    set(on) { value = on }

private var MutableState<Boolean>.tagging: Boolean
    get() = value
    set(on) { value = on }

private var MutableState<Boolean>.renaming: Boolean
    get() = value
    set(on) { value = on }

private var MutableState<Boolean>.sortDescending: Boolean
    get() = value
    set(on) { value = on }

private fun endSelecting(selection: SnapshotStateList<String>, flag: MutableState<Boolean>) {
    // The mode flag is cleared before the list, so nothing sees selection mode with an empty
    // selection.
    flag.selecting = false
    selection.clear()
}

private fun DrawerState.onAction(scope: CoroutineScope) {
    // open() suspends while the drawer animates, so it needs a coroutine.
    scope.launch { open() }
}

private fun onDeleteConfirm(
    scope: CoroutineScope, removing: MutableState<Boolean>, vault: Vault, context: Context, message: MutableState<String?>,
    selection: SnapshotStateList<String>, selecting: MutableState<Boolean>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, attachments: Attachments, folderName: MutableState<String?>,
    filters: MutableState<Filters>, focusNewNote: MutableState<Boolean>, openNoteUri: MutableState<String?>,
) {
    // The dialog flag is cleared before the work starts, so the dialog closes at once instead of
    // staying up until the vault call finishes.
    removing.removing = false
    scope.launch {
        removeNotes(
            vault, context, message, selection, selecting, index, scope,
            error, attachments, folderName, filters, focusNewNote, openNoteUri,
        )
    }
}

private fun onTagsApply(
    scope: CoroutineScope, tagging: MutableState<Boolean>, vault: Vault, selection: List<IndexedNote>,
    context: Context, message: MutableState<String?>, selecting: MutableState<Boolean>, selection0: SnapshotStateList<String>,
    index: MutableState<NoteIndex?>, error: MutableState<VaultFailure?>,
    reading: MutableState<Job?>, attachments: Attachments, folderName: MutableState<String?>, filters: MutableState<Filters>,
    focusNewNote: MutableState<Boolean>, openNoteUri: MutableState<String?>, add: List<String>, remove: Set<String>,
) {
    tagging.tagging = false
    scope.launch {
        applyTags(
            vault, selection, add, remove, context, message, selecting, selection0, index,
            error, scope, reading, attachments, folderName, filters, focusNewNote, openNoteUri,
        )
    }
}

private fun onRenameConfirm(
    scope: CoroutineScope, renaming: MutableState<Boolean>, vault: Vault, selection: List<IndexedNote>, context: Context,
    message: MutableState<String?>, selection0: SnapshotStateList<String>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, attachments: Attachments, loading: MutableState<Boolean>,
    folderName: MutableState<String?>, filters: MutableState<Filters>, focusNewNote: MutableState<Boolean>,
    openNoteUri: MutableState<String?>, title: String, all: Boolean,
) {
    renaming.renaming = false
    scope.launch {
        renameFolder(
            vault, selection, title, context, all, message, selection0, index, scope, error,
            attachments, loading, folderName, filters, focusNewNote, openNoteUri,
        )
    }
}

private fun ManagedActivityResultLauncher<String, Uri?>.onExportRequest(
    asking: MutableState<Boolean>, exportingAll: MutableState<Boolean>, folderName: MutableState<String?>, all: Boolean,
) {
    asking.asking = false
    // This flag must be set before the picker opens, because the picker result handler reads it to
    // decide what to export.
    exportingAll.exportingAll = all
    // The suggested file name is the folder name, or "notes" when there is none, followed by the
    // local date in ISO yyyy-MM-dd form.
    launch("${folderName.value ?: "notes"} ${LocalDate.now()}.zip")
}

private fun leave(
    scope: CoroutineScope,
    openNote: IndexedNote?,
    openDocument: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
    focusNewNote: MutableState<Boolean>,
): Job = scope.launch {
    val closed = saveOpenNote(
        openNote,
        openDocument,
        vault,
        context,
        index,
        openNoteUri,
        conflict,
        message,
    )
    // The note is closed only when the save reports it closed; otherwise, as on a conflict, it
    // stays open with its URI and focus flag unchanged.
    if (closed) {
        focusNewNote.value = false
        openNoteUri.value = null
    }
}

private fun onLinkClick(
    scope: CoroutineScope, attachments: Attachments, context: Context, noteUri: String?, message: MutableState<String?>,
    link: LinkRef,
) {
    scope.launch { openLink(link, attachments, context, noteUri, message) }
}

private fun onAttachClick(
    scope: CoroutineScope, attachments: Attachments, openNote: IndexedNote?, openDocument: NoteDocument, vault: Vault,
    context: Context, index: MutableState<NoteIndex?>, openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>, message: MutableState<String?>, error: MutableState<VaultFailure?>,
) {
    scope.launch {
        attachFile(attachments, openNote, openDocument, vault, context, index, openNoteUri, conflict, message, error)
    }
}

private fun onMoveClick(
    scope: CoroutineScope, openNote: IndexedNote?, attachments: Attachments, openDocument: NoteDocument, vault: Vault,
    context: Context, index: MutableState<NoteIndex?>, openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>, message: MutableState<String?>, folder: String?,
) {
    scope.launch {
        moveNote(openNote, attachments, openDocument, vault, context, index, openNoteUri, conflict, message, folder)
    }
}
