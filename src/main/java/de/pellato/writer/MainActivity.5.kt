package de.pellato.writer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.pellato.writer.markdown.Migration
import de.pellato.writer.ui.LibraryScreen
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Library content of PocketProseApp: passes the current state and settings,
// plus the callbacks that change them, to LibraryScreen.
@Composable
internal fun PocketProseLibrary(
    settings: Settings,
    selectedUris: SnapshotStateList<String>,
    survey: Migration.Survey?,
    notes: List<IndexedNote>,
    scope: CoroutineScope,
    vault: Vault?,
    attachments: Attachments?,
    context: Context,
    drawerState: DrawerState,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    vaultName: MutableState<String>,
    failure: MutableState<VaultFailure?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    renamingTag: MutableState<Boolean>,
    retagging: MutableState<Boolean>,
    movingTags: MutableState<Boolean>,
    filters: MutableState<Filters>,
    selecting: MutableState<Boolean>,
    message: MutableState<String?>,
    libraryState: MutableState<*>,
    vaultState: MutableState<*>,
    filtersOpen: MutableState<Boolean>,
    moveTagsOpen: MutableState<Boolean>,
    tagSelectedOpen: MutableState<Boolean>,
    untagSelectedOpen: MutableState<Boolean>,
    moveSelectedOpen: MutableState<Boolean>,
    openUri: MutableState<String>,
    newNoteTitle: MutableState<String>,
    newNoteFolder: MutableState<String>,
    newNoteOpen: MutableState<Boolean>,
) {
    val name = vaultName.value
    val currentFailure = failure.value
    val isLoading = loading.value
    val isRefreshing = refreshing.value
    // A running bulk tag operation replaces the plain loading text.
    val workingRes = if (renamingTag.value) R.string.rename_tag_working
    else if (retagging.value) R.string.retag_working
    else if (movingTags.value) R.string.move_tags_working
    else R.string.library_loading
    // Null when no bulk tag operation is running, so only the plain loading text shows.
    val workingCaption: Int? = if (renamingTag.value) R.string.rename_tag_caption
    else if (retagging.value) R.string.retag_caption
    else if (movingTags.value) R.string.move_tags_caption
    else null
    val currentFilters = filters.value
    val sortBy = settings.sortBy
    val sortOrder = settings.sortOrder
    val pinTag = settings.pinTag
    val rowDensity = settings.rowDensity
    val isSelecting = selecting.value
    // Copies the list so LibraryScreen gets a fixed set. Reading it here also makes this
    // composable recompose when the selection changes.
    val selected = selectedUris.toSet()
    // The tag migration offer only shows while unfiltered and not yet declined.
    val migration = if (survey != null && !settings.moveTagsDeclined && filters.value.isEmpty()) survey else null
    val currentMessage = message.value

    // Keyed on the plain values it captures. The MutableState holders are read when the lambda
    // runs, so they need no key.
    val onRefresh: () -> Unit = remember(scope, vault, attachments, context) {
        {
            // Set before launching so the refresh indicator shows at once, not only after the
            // coroutine starts.
            refreshing.value = true
            scope.launch {
                refreshLibrary(scope, libraryState, vault, attachments, context, loading, vaultState, failure, vaultName, filters, refreshing)
            }
            Unit
        }
    }
    val onOpenFilters: () -> Unit = remember { { filtersOpen.value = true } }
    val onClearFilters: () -> Unit = remember { { filters.value = Filters() } }
    val onMoveTags: () -> Unit = remember { { moveTagsOpen.value = true } }
    val onDeclineMoveTags: () -> Unit = remember(settings, context) {
        {
            settings.moveTagsDeclined = true
            message.value = context.getString(R.string.move_tags_dismissed)
        }
    }
    val onSortChange: (SortBy, SortOrder) -> Unit = remember(settings) {
        { by, order ->
            settings.sortBy = by
            settings.sortOrder = order
        }
    }
    val onSetRowDensity: (RowDensity) -> Unit = remember(settings) {
        { settings.rowDensity = it }
    }
    val onToggleSelect: (IndexedNote) -> Unit = remember {
        { note ->
            val uri = note.file.uri.toString()
            // Toggling never adds the same URI twice, so the list holds each note at most once.
            if (selectedUris.contains(uri)) {
                selectedUris.remove(uri)
            } else {
                selectedUris.add(uri)
            }
        }
    }
    // Starts selection mode, optionally with the given note selected.
    val onStartSelecting: (IndexedNote?) -> Unit = remember {
        { note ->
            selecting.value = true
            // Clears any selection left from an earlier selection session before adding the
            // starting note.
            selectedUris.clear()
            if (note != null) {
                selectedUris.add(note.file.uri.toString())
            }
            // Closes the filters panel when selection mode starts.
            filtersOpen.value = false
        }
    }
    // Keyed on notes so Select all uses the current list; without the key it would keep selecting
    // the notes from the first composition.
    val onSelectAll: () -> Unit = remember(notes) {
        {
            selectedUris.clear()
            for (note in notes) {
                selectedUris.add(note.file.uri.toString())
            }
        }
    }
    val onEndSelecting: () -> Unit = remember { { endSelecting(selectedUris, selecting) } }
    val onTagSelected: () -> Unit = remember { { tagSelectedOpen.value = true } }
    val onUntagSelected: () -> Unit = remember { { untagSelectedOpen.value = true } }
    val onMoveSelected: () -> Unit = remember { { moveSelectedOpen.value = true } }
    val onOpenDrawer: () -> Unit = remember(scope, drawerState) {
        {
            // drawerState.open() suspends, so it has to run inside a coroutine.
            scope.launch { drawerState.open() }
            Unit
        }
    }
    val onPickFolder: () -> Unit = remember(folderPicker) { { folderPicker.launch(null) } }
    val onOpenNote: (IndexedNote) -> Unit = remember {
        { openUri.value = it.file.uri.toString() }
    }
    val onNewNote: () -> Unit = remember {
        {
            // Resets the fields so the new-note dialog starts empty instead of showing the
            // previous entry.
            newNoteTitle.value = ""
            newNoteFolder.value = ""
            newNoteOpen.value = true
        }
    }
    // Clearing the message after it is shown keeps it from being shown again on the next
    // composition.
    val onMessageShown: () -> Unit = remember { { message.value = null } }

    LibraryScreen(
        notes, name, currentFailure, isLoading, isRefreshing, onRefresh, workingRes, workingCaption,
        currentFilters, onOpenFilters, onClearFilters, migration, onMoveTags, onDeclineMoveTags,
        sortBy, sortOrder, onSortChange, pinTag, rowDensity, onSetRowDensity, isSelecting, selected,
        onToggleSelect, onStartSelecting, onSelectAll, onEndSelecting, onTagSelected, onUntagSelected,
        onMoveSelected, onOpenDrawer, onPickFolder, onOpenNote, onNewNote, currentMessage, onMessageShown,
    )
}
