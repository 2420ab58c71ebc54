/*
 * Hosts the app's Compose UI and turns each launch or later intent into an Incoming request kept
 * in shared state. PocketProseApp builds a Vault and Attachments for the chosen folder and keeps
 * every piece of screen state in remembered MutableStates. It shows the settings, the open note's
 * editor or the library, with dialogs layered above. Work runs through private helpers that launch
 * coroutines on the composition scope. Reads go through refresh, which reuses a read still
 * running; a start of the lifecycle reloads and a stop saves. Saving the open note comes first in
 * rename and leave, and a share waits for the running read before it creates its note.
 */
package de.pellato.writer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.pellato.writer.markdown.LinkRef
import de.pellato.writer.markdown.Migration
import de.pellato.writer.markdown.Tags
import de.pellato.writer.ui.ConflictDialog
import de.pellato.writer.ui.DeleteNoteDialog
import de.pellato.writer.ui.DeleteNotesDialog
import de.pellato.writer.ui.DrawerWidth
import de.pellato.writer.ui.ExportDialog
import de.pellato.writer.ui.LibraryScreen
import de.pellato.writer.ui.MergeNotesDialog
import de.pellato.writer.ui.MoveTagsDialog
import de.pellato.writer.ui.NewNoteDialog
import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.ui.NoteEditor
import de.pellato.writer.ui.PocketProseTheme
import de.pellato.writer.ui.RenameNoteDialog
import de.pellato.writer.ui.RenameTagDialog
import de.pellato.writer.ui.SearchDialog
import de.pellato.writer.ui.SelectionTagSheet
import de.pellato.writer.ui.SettingsScreen
import de.pellato.writer.ui.SupportDialog
import de.pellato.writer.ui.TagDrawer
import de.pellato.writer.ui.TagsInTextDialog
import de.pellato.writer.ui.insertPickedImage
import de.pellato.writer.ui.isDark
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.CreateResult
import de.pellato.writer.vault.Failure
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexDump
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.NoteIndex
import de.pellato.writer.vault.RenameNoteResult
import de.pellato.writer.vault.SaveResult
import de.pellato.writer.vault.Vault
import de.pellato.writer.vault.VaultFailure
import de.pellato.writer.vault.renameNote
import de.pellato.writer.vault.select
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole UI; the pending request lives in this activity's state, so PocketProseApp can
 * read it during composition and set it back to null once handled.
 */
class MainActivity : AppCompatActivity() {

    // What launched us: a share, search, a new note, or nothing.
    private val incoming = mutableStateOf<Incoming?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the system bars; the insets padding further down keeps it out of
        // them on every side except the top.
        enableEdgeToEdge()
        if (savedInstanceState == null) {
            // a restored activity has already handled its launch intent
            incoming.value = Incoming.of(intent)
        }
        // One Settings instance per activity instance supplies the theme, the prose font values
        // and everything else PocketProseApp reads.
        val settings = Settings(this)
        setContent {
            // isDark turns the chosen theme mode into the single light or dark answer that both
            // the bar icons and the theme go by.
            val dark = isDark(settings.themeMode)
            // the status strip and the bottom nav sit over this app's own colors:
            // pin the bar icons to the theme, not to the system, which follows the
            // phone and not the app
            val view = LocalView.current
            // SideEffect runs after every successful composition, so a theme change reaches the
            // bar icons on the next recomposition.
            SideEffect {
                WindowCompat.getInsetsController(window, view).apply {
                    // Light-appearance bars draw dark icons, so both flags are the inverse of
                    // dark: a dark theme gets light icons.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            PocketProseTheme(
                mode = settings.themeMode,
                font = settings.proseFont,
                size = settings.proseSize,
                leading = settings.proseLeading,
            ) {
                // Pad the sides and the bottom to the safe drawing area; the top
                // inset is left to the content. The surface fills the background.
                val insets = WindowInsets.safeDrawing
                    .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Consuming the insets stops children that ask for safe drawing insets from
                    // padding the sides and bottom a second time.
                    Box(Modifier.windowInsetsPadding(insets).consumeWindowInsets(insets)) {
                        // The MutableState itself is passed, not its value, so the app can clear
                        // the request after acting on it.
                        PocketProseApp(settings, incoming)
                    }
                }
            }
        }
    }

    // A new intent while the app is open replaces the pending one, if it asks for anything.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see this one and not the launch
        // intent.
        setIntent(intent)
        // An intent that asks for nothing leaves any pending request in place.
        Incoming.of(intent)?.let { incoming.value = it }
    }
}

/**
 * The app: the vault of the folder in [settings] and its attachments, the states every screen
 * shares, the pickers, the drawer, and the library, the open note or the settings with the dialogs
 * over them. What [incoming] asks for is done once and then cleared.
 */
@Composable
internal fun PocketProseApp(settings: Settings, incoming: MutableState<Incoming?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val folder = settings.folder
    // Keyed on the folder: another folder yields a new Vault, and so new Attachments, which
    // restarts every effect keyed on vault. With no folder both are null.
    val vault = remember(folder) { folder?.let { Vault(context, it) } }
    val attachments = remember(vault) { vault?.let { Attachments(context, it) } }

    // Null until the first read finishes; code reads it through currentIndex rather than directly.
    val index = remember { mutableStateOf<NoteIndex?>(null) }
    // Starts true, and goes false once the first read ends or once the no-folder check below runs.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<VaultFailure?>(null) }
    val folderName = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Latest refresh job. refresh reuses it while it is active, and a share joins it so its note
    // lands in a fresh index.
    val reading = remember { mutableStateOf<Job?>(null) }
    // The library opens filtered to the start tag.
    val filters = remember { mutableStateOf(Filters(tag = settings.startTag)) }
    // Selection holds URI strings, not IndexedNote objects, so it survives reloads that replace
    // the note objects.
    val selection = remember { mutableStateListOf<String>() }
    val selecting = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf(false) }
    val tagging = remember { mutableStateOf(false) }
    val merging = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val exportingAll = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf(false) }
    val openNoteUri = remember { mutableStateOf<String?>(null) }
    val focusNewNote = remember { mutableStateOf(false) }
    // Bumping this forces the NoteDocument to be rebuilt from the index even though the open
    // note's URI is unchanged.
    val documentGeneration = remember { mutableStateOf(0) }
    val renameRunning = remember { mutableStateOf(false) }
    val movingTags = remember { mutableStateOf(false) }
    val retagging = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val settingsOpen = remember { mutableStateOf(false) }
    val supportOpen = remember { mutableStateOf(false) }
    val filtersOpen = remember { mutableStateOf(false) }
    // A non-null value opens the search dialog just as filtersOpen does; closing the dialog resets
    // both.
    val searchText = remember { mutableStateOf<String?>(null) }
    val surveyDialogOpen = remember { mutableStateOf(false) }
    val moveTagsOpen = remember { mutableStateOf(false) }
    val newNoteOpen = remember { mutableStateOf(false) }
    val newNoteTitle = remember { mutableStateOf("") }
    val newNoteFolder = remember { mutableStateOf("") }
    val renamingTag = remember { mutableStateOf<String?>(null) }
    val renameNoteOpen = remember { mutableStateOf(false) }
    val deleteNoteOpen = remember { mutableStateOf(false) }
    // Read during composition because the callbacks that use it run outside it, where
    // stringResource cannot be called.
    val noOpener = stringResource(R.string.attachment_no_app)

    val all = currentIndex(index)
    // Recomputed only when the index, the filters or the sort settings change: the filters pick
    // notes first, then sortedNotes orders them.
    val notes = remember(all, filters.value, settings.sortBy, settings.sortOrder) {
        sortedNotes(filters.value.select(all.notes), settings.sortBy, settings.sortOrder)
    }
    // Recomputed for each new index, so the migration offer and the drawer count follow reloads.
    val survey = remember(all) { surveyOf(all) }
    // Built from the filtered and sorted list, so bulk tagging and merging take the notes in the
    // order the library shows them.
    val selectedNotes = notes.filter { it.file.uri.toString() in selection }
    // Looked up by URI on every composition, so after a save or rename replaces the indexed note
    // the editor gets the new object. It is null when no note is open or the URI has left the
    // index.
    val openNote = all.notes.firstOrNull { it.file.uri.toString() == openNoteUri.value }
    // Rebuilt for another note or a reload only, not when a save replaces the indexed note.
    val document = remember(openNote?.file?.uri, documentGeneration.value) {
        // With no open note every field is empty; such a document is never shown, since the editor
        // needs a non-null openNote.
        NoteDocument(
            openNote?.file?.name.orEmpty(), openNote?.body.orEmpty(), openNote?.tags.orEmpty(),
            openNote?.note?.title.orEmpty(),
        )
    }
    // Reset to the document's first prose index whenever the document is rebuilt, so focus never
    // points into an older document.
    val focused = remember(document) { mutableStateOf(document.firstProseIndex) }

    // Without a folder there is nothing to read: the library asks for one.
    LaunchedEffect(vault) {
        if (vault == null) {
            loading.value = false
            error.value = VaultFailure.NO_FOLDER_CHOSEN
        }
    }
    val owner = LocalLifecycleOwner.current
    // The lifecycle observer needs a vault to read from; without one the library shows the
    // no-folder state set above.
    if (vault != null && attachments != null) {
        // Registering the observer on a started activity delivers ON_START, so a new folder is
        // read at once.
        DisposableEffect(owner, vault, openNote, document) {
            // Keyed on openNote and document because the observer captures them: a new pair
            // re-registers it so ON_STOP saves the current text. Each re-registration while
            // started also delivers ON_START, which refreshes unless a read is still active.
            observeLifecycle(
                owner, scope, reading, vault, attachments, context, loading, index, error, folderName, filters,
                openNote, document, openNoteUri, conflict, message,
            )
        }
    }
    // Keyed on vault too, so a share that arrives before a folder is chosen runs again once a
    // vault exists.
    LaunchedEffect(incoming.value, vault) {
        when (val request = incoming.value) {
            is Incoming.Shared -> {
                // A share waits for a folder, and for the first read, so the new note is in the
                // index that opens it.
                if (vault == null || attachments == null) return@LaunchedEffect
                // Null when no read has been started, in which case there is nothing to wait for.
                reading.value?.join()
                // createNote launches its own job; the request is cleared right after the launch,
                // not after the note exists.
                createNote(
                    scope, vault, context, message, reading, attachments, loading, index, error, folderName,
                    filters, focusNewNote, openNoteUri, request.title, request.body,
                )
            }
            // Search opens the same filter dialog as the library's filter button.
            Incoming.Search -> filtersOpen.value = true
            Incoming.NewNote -> newNoteOpen.value = true
            null -> return@LaunchedEffect
        }
        // Clearing the key restarts this effect with null, which returns without doing anything.
        incoming.value = null
    }

    // The picked tree URI is null when the user backs out, and then the folder stays as it was.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Without a kept grant the folder is unreachable at the next start.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // The vault is built from settings.folder, keyed by remember(folder), so storing the
            // new tree is what switches the vault.
            settings.folder = uri
        }
    }
    // The input is the suggested file name built by onExportRequest; the result is the chosen
    // target or null on cancel.
    val zipPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) {
        if (vault != null) onZipTarget(scope, vault, context, exportingAll, exporting, message, it)
    }
    // The image is only taken when a note is open and a vault exists; a cancelled pick gives null
    // and is dropped.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        if (picked != null && vault != null && attachments != null && openNote != null) {
            scope.launch {
                // insertPickedImage gets a copy function that lands the file in the vault's root
                // folder, and a callback that saves the note and drops cached attachments once its
                // images changed.
                insertPickedImage({ copyIntoFolder(context, vault, it) }, picked, {
                    onImagesChanged(
                        scope, attachments, openNote, document, vault, context, index, openNoteUri, conflict,
                        message, documentGeneration,
                    )
                }, document, focused)
            }
        }
    }

    // Drawer gestures are off in the editor and in settings, so a swipe there does not pull the
    // tag drawer open.
    ModalNavigationDrawer(
        drawerContent = {
            PocketProseDrawerSheet(
                scope, drawerState, survey, index, filters, searchText, surveyDialogOpen, settingsOpen, supportOpen,
                renamingTag,
            )
        },
        drawerState = drawerState,
        gesturesEnabled = openNote == null && !settingsOpen.value,
    ) {
        // Settings take precedence over everything; the editor needs an open note and a vault;
        // anything else shows the library, which also covers the no-folder and loading states.
        if (settingsOpen.value) {
            SettingsScreen(
                settings, all.allTags.sorted(), folderName.value, onChangeFolder = { folderPicker.launch(null) },
                onExport = { asking.value = true }, onBack = { settingsOpen.value = false },
            )
        } else if (openNote != null && vault != null && attachments != null) {
            NoteEditor(
                document, openNote, attachments, all.allTags, focusNewNote.value, focused,
                onBack = { leave(scope, openNote, document, vault, context, index, openNoteUri, conflict, message, focusNewNote) },
                onRename = { renameNoteOpen.value = true },
                onDelete = { deleteNoteOpen.value = true },
                onShare = {
                    onShareClick(scope, openNote, attachments, document, vault, context, index, openNoteUri, conflict, message, noOpener)
                },
                onAddImage = { imagePicker.launch("image/*") },
                onLinkClick = { onLinkClick(scope, attachments, context, noOpener, message, it) },
                onImagesChanged = {
                    onImagesChanged(
                        scope, attachments, openNote, document, vault, context, index, openNoteUri, conflict,
                        message, documentGeneration,
                    )
                },
                message = message.value,
                onMessageShown = { message.value = null },
            )
        } else {
            PocketProseLibrary(
                settings, selection, survey, notes, scope, vault, attachments, context, drawerState, folderPicker,
                folderName, error, loading, refreshing, renameRunning, retagging, movingTags, filters, selecting, message,
                reading, index, filtersOpen, moveTagsOpen, tagging, removing, merging, openNoteUri, newNoteTitle,
                newNoteFolder, newNoteOpen,
            )
        }
    }

    // Closing the dialog clears both flags, whichever one opened it.
    if (filtersOpen.value || searchText.value != null) {
        val close = { filtersOpen.value = false; searchText.value = null }
        SearchDialog(
            filters.value,
            onApply = { filters.value = it; close() },
            onClear = { filters.value = Filters(); close() },
            onDismiss = close,
        )
    }
    if (asking.value) {
        // The Boolean from the dialog says whether all notes go into the archive; it is kept in
        // exportingAll for the write that follows the picker.
        ExportDialog(
            all.size, onExport = { zipPicker.onExportRequest(asking, exportingAll, folderName, it) },
            onDismiss = { asking.value = false },
        )
    }
    if (supportOpen.value) SupportDialog(onDismiss = { supportOpen.value = false })
    if (newNoteOpen.value) {
        NewNoteDialog(
            newNoteTitle.value, onTitleChange = { newNoteTitle.value = it },
            onCreate = {
                newNoteOpen.value = false
                // A blank title is refused by the vault, with its message.
                if (vault != null && attachments != null) {
                    createNote(
                        scope, vault, context, message, reading, attachments, loading, index, error, folderName,
                        filters, focusNewNote, openNoteUri, newNoteTitle.value,
                    )
                }
            },
            onDismiss = { newNoteOpen.value = false },
        )
    }
    // Everything below needs a vault, so returning here keeps the selection, tag and open-note
    // dialogs from showing without a folder.
    if (vault == null || attachments == null) return
    if (removing.value) {
        DeleteNotesDialog(
            selection.size,
            onConfirm = {
                onDeleteConfirm(
                    scope, removing, vault, context, message, selection, selecting, index, error, attachments,
                    folderName, filters, reading, loading,
                )
            },
            onDismiss = { removing.value = false },
        )
    }
    if (tagging.value) {
        SelectionTagSheet(
            counts = selectedNotes.flatMap { it.tags }.groupingBy { it }.eachCount(),
            total = selectedNotes.size,
            known = all.allTags,
            onApply = { add, remove ->
                onTagsApply(
                    scope, tagging, vault, selectedNotes, context, message, selecting, selection, index, error,
                    reading, attachments, folderName, filters, retagging, loading, add, remove,
                )
            },
            onDismiss = { tagging.value = false },
        )
    }
    if (merging.value) {
        MergeNotesDialog(
            selection.size,
            onMerge = { title, deleteOriginals ->
                onMergeConfirm(
                    scope, merging, vault, selectedNotes, context, message, selection, index, error, attachments,
                    loading, folderName, filters, selecting, reading, title, deleteOriginals,
                )
            },
            onDismiss = { merging.value = false },
        )
    }
    // A null survey means no note has inline tags or a title to move, so neither migration dialog
    // can show.
    if (survey != null && surveyDialogOpen.value) {
        TagsInTextDialog(
            survey, onMove = { surveyDialogOpen.value = false; moveTagsOpen.value = true },
            onDismiss = { surveyDialogOpen.value = false },
        )
    }
    if (survey != null && moveTagsOpen.value) {
        MoveTagsDialog(
            survey,
            onConfirm = {
                moveTagsOpen.value = false
                scope.launch {
                    // migrateInlineTags suspends for the whole migration, so it runs in its own
                    // coroutine after the dialog has closed.
                    migrateInlineTags(
                        drawerState, vault, settings, context, survey, movingTags, loading, index, message, scope,
                        reading, attachments, error, folderName, filters,
                    )
                }
            },
            onDismiss = { moveTagsOpen.value = false },
        )
    }
    renamingTag.value?.let { tag ->
        RenameTagDialog(
            tag, all.allTags, counting = { from -> all.notes.count { note -> note.tags.any { Tags.isUnder(it, from) } } },
            onRename = { target ->
                renamingTag.value = null
                scope.launch {
                    renameTag(
                        drawerState, vault, tag, target, settings, context, renameRunning, loading, index, filters,
                        message, scope, reading, attachments, error, folderName,
                    )
                }
            },
            onDismiss = { renamingTag.value = null },
        )
    }
    // Everything below needs an open note; the captured openNote is that note for the dialogs that
    // follow.
    if (openNote == null) return
    if (conflict.value) {
        ConflictDialog(
            onKeepBoth = {
                scope.launch {
                    saveOpenNoteAsCopy(
                        vault, openNote, document, context, conflict, message, scope, reading, attachments, loading,
                        index, error, folderName, filters, openNoteUri,
                    )
                }
            },
            onDiscard = {
                conflict.value = false
                // The editor is rebuilt from the file as it is on disk now.
                scope.launch {
                    // The join makes the new index land before the generation bump; bumping
                    // earlier would rebuild the document from the old index.
                    refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters).join()
                    documentGeneration.value++
                }
            },
        )
    }
    if (renameNoteOpen.value) {
        // Every current file name goes to the dialog so it can check the new stem against names
        // already taken.
        RenameNoteDialog(
            openNote.file.name, all.notes.map { it.file.name }.toSet(),
            onRename = { stem ->
                renameNoteOpen.value = false
                renameNote(scope, vault, context, openNote, document, index, openNoteUri, conflict, message, stem)
            },
            onDismiss = { renameNoteOpen.value = false },
        )
    }
    if (deleteNoteOpen.value) {
        DeleteNoteDialog(
            openNote.title,
            onConfirm = {
                deleteNoteOpen.value = false
                scope.launch {
                    // The failure text is resolved here, from the context, before the coroutine
                    // runs.
                    deleteOpenNote(
                        vault, openNote, context.getString(R.string.delete_failed), openNoteUri, scope, reading,
                        attachments, context, loading, index, error, folderName, filters, message,
                    )
                }
            },
            onDismiss = { deleteNoteOpen.value = false },
        )
    }
}

/** [notes] in the chosen order; notes without the date sorted by stay last in either order. */
private fun sortedNotes(notes: List<IndexedNote>, by: SortBy, order: SortOrder): List<IndexedNote> {
    // Picks which timestamp the date sorts use; the title and length sorts never call it.
    val date: (IndexedNote) -> Instant? = { if (by == SortBy.CREATED) it.created else it.updated }
    val key: Comparator<IndexedNote> = when (by) {
        SortBy.TITLE -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }
        // compareBy on a nullable key would put nulls first; the nulls-last key below has already
        // split them off.
        SortBy.CREATED, SortBy.UPDATED -> compareBy(date)
        SortBy.LENGTH -> compareBy { it.words }
    }
    // Reversing the key alone keeps the nulls-last step below outside the reversal.
    val ordered = if (order == SortOrder.DESCENDING) key.reversed() else key
    // Title and word count are never null, so these sorts need no nulls-last step.
    if (by == SortBy.TITLE || by == SortBy.LENGTH) return notes.sortedWith(ordered)
    // false sorts before true, so notes with a date come first. For example, dates 1, 3 and null
    // in descending order give 3, 1, null, and in ascending order 1, 3, null.
    return notes.sortedWith(compareBy<IndexedNote> { date(it) == null }.then(ordered))
}

/** How many notes have inline tags to move and titles to take; null when there is nothing. */
private fun surveyOf(index: NoteIndex): Migration.Survey? {
    // Each note gets a plan; only Move outcomes are counted, other outcomes are dropped.
    val moves = index.notes.map { Migration.plan(it.note) }.filterIsInstance<Migration.Outcome.Move>()
    // A Move counts as tagged when it files any tag and as titled when it takes a title. Two
    // moves, one filing tags with a title and one filing tags only, give tagged 2 and titled 1.
    return Migration.Survey(moves.count { it.filed.isNotEmpty() }, moves.count { it.titled != null })
        .takeIf { it.tagged + it.titled > 0 }
}

/** Copies a picked file into the folder under its own name; the name it got there, or null. */
private suspend fun copyIntoFolder(context: Context, vault: Vault, picked: Uri): String? {
    // The provider's display name becomes the file name; with no name to give the file, nothing is
    // copied.
    val name = withContext(Dispatchers.IO) { displayNameOf(context, picked) } ?: return null
    // No root folder, or no file made there, ends the copy before any bytes are read.
    val target = vault.rootFolder()?.let { vault.createNamed(it, name) } ?: return null
    withContext(Dispatchers.IO) {
        // Mode wt writes from the start and truncates whatever the target held.
        context.contentResolver.openInputStream(picked)!!.use { input ->
            context.contentResolver.openOutputStream(target, "wt")!!.use { input.copyTo(it) }
        }
    }
    // The provider may have given the copy another name when this one was taken.
    return vault.displayName(target)
}

// Reuses a refresh that is still running instead of starting a second one.
internal fun refresh(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    vault: Vault,
    attachments: Attachments,
    context: Context,
    loading: MutableState<Boolean>,
    index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>,
    folderName: MutableState<String?>,
    filters: MutableState<Filters>,
): Job {
    // A read still running is handed back, so callers that join it wait for that read instead of
    // starting a parallel one.
    val running = job.value
    if (running != null && running.isActive) return running
    val launched =
        scope.launch {
            // readAll gives the index and the failure together; both are stored as given, so a
            // null failure clears an earlier error.
            val (loaded, failure) = vault.readAll()
            // These writes run on the scope's dispatcher; rememberCoroutineScope's scope runs on
            // the main thread, where snapshot state is safe to set.
            loading.value = false
            index.value = loaded
            error.value = failure
            folderName.value = vault.rootName()
            // Drop cached attachments after reloading the index.
            attachments.forget()
            // Clear the tag filter when no remaining tag lies under it.
            val tag = filters.value.tag
            // The filter is checked against the new index. If it was work/a and no tag under
            // work/a is left, the tag filter is dropped so the library does not sit on an empty
            // list.
            if (tag != null && currentIndex(index).allTags.none { Tags.isUnder(it, tag) }) {
                filters.value = filters.value.copy(tag = null)
            }
            IndexDump.write(context, loaded)
        }
    // launch returns at once, so the job is stored before the read ends and a second call while it
    // runs sees it as active.
    job.value = launched
    return launched
}

/**
 * Saves the open note and reports whether the caller may go on: true when nothing needed saving or
 * the save went through, false on a conflict or a failed write.
 */
internal suspend fun saveOpenNote(
    note: IndexedNote?,
    document: NoteDocument,
    vault: Vault,
    context: Context,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
): Boolean {
    // Nothing to save when no note is open, or when the document was built for a different file
    // than this note, whose text must not go into it.
    if (note == null || document.name != note.file.name) return true
    // Unchanged and Refused leave the index as it is and still let the caller go on.
    when (val result = vault.save(note, document.body(), document.tags, title = document.title())) {
        is SaveResult.Unchanged -> {}
        is SaveResult.Refused -> {}
        is SaveResult.Saved -> {
            // The save can give the note a new URI, so the indexed entry is replaced and the open
            // URI follows it; otherwise openNote would turn null at the next lookup.
            index.value = currentIndex(index).replacing(note, result.uri, result.text, result.hash)
            openNoteUri.value = result.uri.toString()
        }
        is SaveResult.Conflict -> {
            // Raising the flag shows the conflict dialog; false keeps callers such as leave and
            // rename from going on.
            conflict.value = true
            return false
        }
        is SaveResult.Failed -> {
            message.value =
                context.getString(R.string.save_failed, context.describe(result.reason))
            return false
        }
    }
    return true
}

private fun renameNote(
    scope: CoroutineScope,
    vault: Vault,
    context: Context,
    openNote: IndexedNote,
    document: NoteDocument,
    index: MutableState<NoteIndex?>,
    openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>,
    message: MutableState<String?>,
    stem: String,
): Job =
    scope.launch {
        // Save pending edits before renaming.
        if (!saveOpenNote(openNote, document, vault, context, index, openNoteUri, conflict, message)) return@launch
        // Look up the open note again by its current URI.
        val uri = openNoteUri.value ?: return@launch
        // The save above may have replaced the indexed note, so the note captured when the dialog
        // opened could be stale.
        val current = currentIndex(index).notes.firstOrNull { it.file.uri.toString() == uri } ?: return@launch
        when (val result = vault.renameNote(stem, current)) {
            is RenameNoteResult.Renamed -> {
                // The index is updated in place, without a reread, and the open URI moves to the
                // renamed file.
                index.value = currentIndex(index).renamed(current, result.uri, result.name)
                openNoteUri.value = result.uri.toString()
            }
            // Already that name — nothing to do.
            RenameNoteResult.Unchanged -> {}
            // Another note already has that name; the note stays as it was.
            RenameNoteResult.Taken ->
                message.value = context.getString(R.string.rename_note_taken)
            is RenameNoteResult.Failed ->
                message.value = context.getString(R.string.rename_note_failed, context.describe(result.reason))
        }
    }

/**
 * Any exception from the query gives null, as does a null cursor or one with no rows.
 */
private fun displayNameOf(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
}.getOrNull()

private fun createNote(
    scope: CoroutineScope, vault: Vault, context: Context, message: MutableState<String?>, reading: MutableState<Job?>,
    attachments: Attachments, loading: MutableState<Boolean>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, folderName: MutableState<String?>, filters: MutableState<Filters>,
    focusNewNote: MutableState<Boolean>, openNoteUri: MutableState<String?>, title: String, body: String = "",
): Job = scope.launch {
    // A blank title comes back as a failure with its reason, shown as the create failure message.
    val note = when (val result = vault.create(title, body)) {
        is CreateResult.Failed -> {
            message.value = context.getString(R.string.create_failed, context.describe(result.reason))
            return@launch
        }
        is CreateResult.Made -> result.uri
    }
    // The join puts the new note in the index before its URI is opened; otherwise the openNote
    // lookup would find nothing and the library would stay.
    refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters).join()
    // Tells the editor this note is new, which NoteEditor receives as focusNewNote.
    focusNewNote.value = true
    openNoteUri.value = note.toString()
}

private fun onZipTarget(
    scope: CoroutineScope, vault: Vault, context: Context, exportingAll: MutableState<Boolean>,
    exporting: MutableState<Boolean>, message: MutableState<String?>, uri: Uri?,
) {
    // A null target means the user cancelled the save picker.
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
            // refresh reuses a read still running, so repeated starts do not stack reads.
            Lifecycle.Event.ON_START -> {
                refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters)
            }
            Lifecycle.Event.ON_STOP -> {
                // The save uses the note and document captured at registration, which is why the
                // effect re-registers when they change.
                scope.launch {
                    observeSaveOpenNote(openNote, openDocument, vault, context, index, openNoteUri, conflict, message)
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer keeps an older closure from saving a stale document on a later stop.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Leaves selection mode and forgets every selected URI at once.
 */
internal fun endSelecting(selection: SnapshotStateList<String>, flag: MutableState<Boolean>) {
    flag.value = false
    selection.clear()
}

/**
 * open() suspends while the drawer animates, so it needs a coroutine.
 */
private fun DrawerState.onAction(scope: CoroutineScope) {
    scope.launch { open() }
}

private fun onDeleteConfirm(
    scope: CoroutineScope, removing: MutableState<Boolean>, vault: Vault, context: Context, message: MutableState<String?>,
    selection: SnapshotStateList<String>, selecting: MutableState<Boolean>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, attachments: Attachments, folderName: MutableState<String?>,
    filters: MutableState<Filters>, reading: MutableState<Job?>, loading: MutableState<Boolean>,
) {
    // Each confirm handler closes its dialog before launching the work, so the dialog is gone
    // while the bulk operation runs.
    removing.value = false
    scope.launch {
        deleteSelectedNotes(
            vault, context, index, selection, message, selecting, scope,
            reading, attachments, loading, error, folderName, filters,
        )
    }
}

private fun onTagsApply(
    scope: CoroutineScope, tagging: MutableState<Boolean>, vault: Vault, selectedNotes: List<IndexedNote>,
    context: Context, message: MutableState<String?>, selecting: MutableState<Boolean>, selection: SnapshotStateList<String>,
    index: MutableState<NoteIndex?>, error: MutableState<VaultFailure?>,
    reading: MutableState<Job?>, attachments: Attachments, folderName: MutableState<String?>, filters: MutableState<Filters>,
    retagging: MutableState<Boolean>, loading: MutableState<Boolean>, add: List<String>, remove: Set<String>,
) {
    // The add and remove sets come from the sheet as chosen; retagNotes gets the selected notes as
    // built at this composition.
    tagging.value = false
    scope.launch {
        retagNotes(
            vault, selectedNotes, add, remove, context, retagging, loading, selection, selecting, message,
            scope, reading, attachments, index, error, folderName, filters,
        )
    }
}

private fun onMergeConfirm(
    scope: CoroutineScope, merging: MutableState<Boolean>, vault: Vault, selectedNotes: List<IndexedNote>, context: Context,
    message: MutableState<String?>, selection: SnapshotStateList<String>, index: MutableState<NoteIndex?>,
    error: MutableState<VaultFailure?>, attachments: Attachments, loading: MutableState<Boolean>,
    folderName: MutableState<String?>, filters: MutableState<Filters>, selecting: MutableState<Boolean>,
    reading: MutableState<Job?>, title: String, deleteOriginals: Boolean,
) {
    // deleteOriginals says whether the merged notes are removed after the merge.
    merging.value = false
    scope.launch {
        mergeNotes(
            vault, selectedNotes, title, context, deleteOriginals, message, selection, selecting, scope, reading,
            attachments, loading, index, error, folderName, filters,
        )
    }
}

private fun ManagedActivityResultLauncher<String, Uri?>.onExportRequest(
    asking: MutableState<Boolean>, exportingAll: MutableState<Boolean>, folderName: MutableState<String?>, all: Boolean,
) {
    // The choice of all or not is stored before the picker opens; onZipTarget reads it once a
    // target has been picked.
    asking.value = false
    exportingAll.value = all
    // The suggested name is the folder name, a space, today's ISO date and .zip; without a known
    // folder name it is notes.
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
    // A null note or a document for another file counts as saved, so the editor still closes.
    val saved = saveOpenNote(
        openNote,
        openDocument,
        vault,
        context,
        index,
        openNoteUri,
        conflict,
        message,
    )
    // The note is closed only when the save lets the caller go on; otherwise, as on a conflict, it
    // stays open with its URI and focus flag unchanged.
    if (saved) {
        focusNewNote.value = false
        openNoteUri.value = null
    }
}

private fun onLinkClick(
    scope: CoroutineScope, attachments: Attachments, context: Context, noOpener: String, message: MutableState<String?>,
    link: LinkRef,
) {
    // Opening may suspend while the attachment is looked up, so it runs in a coroutine; noOpener
    // is the message when no app can take it.
    scope.launch { openLinkExternally(link, attachments, context, noOpener, message) }
}

private fun onImagesChanged(
    scope: CoroutineScope, attachments: Attachments, openNote: IndexedNote, openDocument: NoteDocument, vault: Vault,
    context: Context, index: MutableState<NoteIndex?>, openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>, message: MutableState<String?>, documentGeneration: MutableState<Int>,
) {
    scope.launch {
        // The generation is handed on so the document can be rebuilt once the images have changed.
        saveAndForgetAttachments(attachments, openNote, openDocument, vault, context, index, openNoteUri, conflict, message, documentGeneration)
    }
}

private fun onShareClick(
    scope: CoroutineScope, openNote: IndexedNote, attachments: Attachments, openDocument: NoteDocument, vault: Vault,
    context: Context, index: MutableState<NoteIndex?>, openNoteUri: MutableState<String?>,
    conflict: MutableState<Boolean>, message: MutableState<String?>, noOpener: String,
) {
    scope.launch {
        // The note is saved as part of sharing, with the same conflict and failure handling as any
        // other save.
        shareOpenNote(openNote, attachments, openDocument, vault, context, index, openNoteUri, conflict, message, noOpener)
    }
}

@Composable
private fun PocketProseDrawerSheet(
    scope: CoroutineScope,
    drawerState: DrawerState,
    survey: Migration.Survey?,
    index: MutableState<NoteIndex?>,
    filters: MutableState<Filters>,
    searchText: MutableState<String?>,
    surveyDialogOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    supportOpen: MutableState<Boolean>,
    renamingTag: MutableState<String?>,
) {
    // A fixed width from DrawerWidth instead of the default drawer width.
    ModalDrawerSheet(
        modifier = Modifier.width(DrawerWidth),
        drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        DrawerSheetContent(
            scope = scope,
            drawerState = drawerState,
            survey = survey,
            index = index,
            filters = filters,
            searchText = searchText,
            surveyDialogOpen = surveyDialogOpen,
            settingsOpen = settingsOpen,
            supportOpen = supportOpen,
            renamingTag = renamingTag,
        )
    }
}

@Composable
private fun DrawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    survey: Migration.Survey?,
    index: MutableState<NoteIndex?>,
    filters: MutableState<Filters>,
    searchText: MutableState<String?>,
    surveyDialogOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    supportOpen: MutableState<Boolean>,
    renamingTag: MutableState<String?>,
) {
    Column {
        // The tree and count come from the current index, so a reload updates the drawer.
        TagDrawer(
            tagTree = currentIndex(index).tagTree,
            allCount = currentIndex(index).size,
            selectedTag = filters.value.tag,
            onTagSelected = remember(scope, drawerState) {
                fun(tag: String?) {
                    // A null tag clears the tag filter and leaves the other filters as they are.
                    filters.value = filters.value.copy(tag = tag)
                    scope.launch {
                        drawerState.close()
                    }
                }
            },
            modifier = Modifier.weight(1f, fill = false),
            onSearch = remember {
                fun(query: String) {
                    // A non-null query is what opens the search dialog in PocketProseApp.
                    searchText.value = query
                }
            },
            tagsInTextCount = survey?.tagged,
            onShowTagsInText = remember(scope, drawerState) {
                {
                    scope.launch {
                        drawerState.close()
                    }
                    // The flag is set without waiting for the close animation, so the dialog opens
                    // while the drawer slides away.
                    surveyDialogOpen.value = true
                }
            },
            onRenameTag = remember(scope, drawerState) {
                fun(tag: String) {
                    // The drawer closes first: its scrim would sit over the rename dialog.
                    scope.launch { drawerState.close() }
                    renamingTag.value = tag
                }
            },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        DrawerActionRow(
            icon = Icons.Filled.Settings,
            label = stringResource(R.string.settings_title),
            onClick = remember(scope, drawerState) {
                {
                    scope.launch {
                        drawerState.close()
                    }
                    // Opening settings also turns off the drawer's gestures until settings close.
                    settingsOpen.value = true
                }
            },
        )
        DrawerActionRow(
            icon = Icons.Filled.Favorite,
            label = stringResource(R.string.drawer_support),
            onClick = remember(scope, drawerState) {
                {
                    scope.launch {
                        drawerState.close()
                    }
                    // The support dialog is shown from PocketProseApp while this flag is true.
                    supportOpen.value = true
                }
            },
        )
        Spacer(Modifier.height(8.dp))
    }
}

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
    vaultName: MutableState<String?>,
    failure: MutableState<VaultFailure?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    renameRunning: MutableState<Boolean>,
    retagging: MutableState<Boolean>,
    movingTags: MutableState<Boolean>,
    filters: MutableState<Filters>,
    selecting: MutableState<Boolean>,
    message: MutableState<String?>,
    reading: MutableState<Job?>,
    index: MutableState<NoteIndex?>,
    filtersOpen: MutableState<Boolean>,
    moveTagsOpen: MutableState<Boolean>,
    tagSelectedOpen: MutableState<Boolean>,
    deleteSelectedOpen: MutableState<Boolean>,
    mergeSelectedOpen: MutableState<Boolean>,
    openUri: MutableState<String?>,
    newNoteTitle: MutableState<String>,
    newNoteFolder: MutableState<String>,
    newNoteOpen: MutableState<Boolean>,
) {
    // Values are read once here, so LibraryScreen gets plain values while the callbacks below
    // write back to the states.
    val name = vaultName.value
    val currentFailure = failure.value
    val isLoading = loading.value
    val isRefreshing = refreshing.value
    // A running bulk tag operation replaces the plain loading text.
    val workingRes = if (renameRunning.value) R.string.rename_tag_working
    else if (retagging.value) R.string.retag_working
    else if (movingTags.value) R.string.move_tags_working
    else R.string.library_loading
    // Plain loading has no caption; each bulk operation shows one.
    val workingCaption: Int? = if (renameRunning.value) R.string.rename_tag_caption
    else if (retagging.value) R.string.retag_caption
    else if (movingTags.value) R.string.move_tags_caption
    else null
    val currentFilters = filters.value
    val sortBy = settings.sortBy
    val sortOrder = settings.sortOrder
    val pinTag = settings.pinTag
    val rowDensity = settings.rowDensity
    val isSelecting = selecting.value
    // A plain set copy of the selection for LibraryScreen's membership checks.
    val selected = selectedUris.toSet()
    // The tag migration offer only shows while unfiltered and not yet declined.
    val migration = if (survey != null && !settings.moveTagsDeclined && filters.value.isEmpty) survey else null
    val currentMessage = message.value

    // refreshing goes true before the launch so the pull indicator stays up until refreshLibrary
    // clears it.
    val onRefresh: () -> Unit = remember(scope, vault, attachments, context) {
        {
            refreshing.value = true
            scope.launch {
                refreshLibrary(scope, reading, vault, attachments, context, loading, index, failure, vaultName, filters, refreshing)
            }
        }
    }
    val onOpenFilters: () -> Unit = remember { { filtersOpen.value = true } }
    val onClearFilters: () -> Unit = remember { { filters.value = Filters() } }
    val onMoveTags: () -> Unit = remember { { moveTagsOpen.value = true } }
    // The decline is stored in settings, so the offer stays hidden on later starts as well.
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
            // Tapping a selected note deselects it; each URI is in the list at most once.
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
            // Any earlier selection is dropped; the given note, if any, starts the new one.
            selectedUris.clear()
            if (note != null) {
                selectedUris.add(note.file.uri.toString())
            }
            // The filter dialog is closed so it does not sit over selection mode.
            filtersOpen.value = false
        }
    }
    // Keyed on notes, so select all takes the current filtered list and not the one from an
    // earlier composition.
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
    val onDeleteSelected: () -> Unit = remember { { deleteSelectedOpen.value = true } }
    val onMergeSelected: () -> Unit = remember { { mergeSelectedOpen.value = true } }
    val onOpenDrawer: () -> Unit = remember(scope, drawerState) {
        {
            scope.launch { drawerState.open() }
        }
    }
    val onPickFolder: () -> Unit = remember(folderPicker) { { folderPicker.launch(null) } }
    val onOpenNote: (IndexedNote) -> Unit = remember {
        { openUri.value = it.file.uri.toString() }
    }
    val onNewNote: () -> Unit = remember {
        {
            // Both fields start empty each time the dialog opens, so a cancelled title does not
            // carry over.
            newNoteTitle.value = ""
            newNoteFolder.value = ""
            newNoteOpen.value = true
        }
    }
    val onMessageShown: () -> Unit = remember { { message.value = null } }

    LibraryScreen(
        notes, name, currentFailure, isLoading, isRefreshing, onRefresh, workingRes, workingCaption,
        currentFilters, onOpenFilters, onClearFilters, migration, onMoveTags, onDeclineMoveTags,
        sortBy, sortOrder, onSortChange, pinTag, rowDensity, onSetRowDensity, isSelecting, selected,
        onToggleSelect, onStartSelecting, onSelectAll, onEndSelecting, onTagSelected, onDeleteSelected,
        onMergeSelected, onOpenDrawer, onPickFolder, onOpenNote, onNewNote, currentMessage, onMessageShown,
    )
}

/**
 * Pull to refresh: reads the folder again and clears [refreshing] once that read has ended. Without
 * a folder there is nothing to read.
 */
private suspend fun refreshLibrary(
    scope: CoroutineScope, reading: MutableState<Job?>, vault: Vault?, attachments: Attachments?, context: Context,
    loading: MutableState<Boolean>, index: MutableState<NoteIndex?>, error: MutableState<VaultFailure?>,
    folderName: MutableState<String?>, filters: MutableState<Filters>, refreshing: MutableState<Boolean>,
) {
    // Without a vault nothing is read, but the indicator is still cleared below.
    if (vault != null && attachments != null) {
        refresh(scope, reading, vault, attachments, context, loading, index, error, folderName, filters).join()
    }
    // Runs after the join, so the indicator stays up for the whole read, including a read that was
    // already running.
    refreshing.value = false
}

@Composable
private fun DrawerActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clipping before clickable gives the ripple rounded corners; the outer padding insets the row
    // from the drawer edge, the inner padding lies inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label beside the icon names the action.
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Turns one of the vault's [Failure]s into a message for the user. */
internal fun Context.describe(failure: Failure): String = when (failure) {
    // The when covers every Failure the vault can report, so each one maps to its own string.
    Failure.FolderUnreachable -> getString(R.string.failure_folder_unreachable)
    Failure.FolderUnlistable -> getString(R.string.failure_folder_unlistable)
    Failure.NoteUnreadable -> getString(R.string.failure_note_unreadable)
    Failure.TempFileNotMade -> getString(R.string.failure_temp_file_not_made)
    Failure.WriteIncomplete -> getString(R.string.failure_write_incomplete)
    Failure.NotPutInPlace -> getString(R.string.failure_not_put_in_place)
    Failure.TitleMissing -> getString(R.string.failure_title_missing)
    Failure.MergeNeedsTwo -> getString(R.string.failure_merge_needs_two)
    Failure.NoteNotWritten -> getString(R.string.failure_note_not_written)
    Failure.NoteNotMade -> getString(R.string.failure_note_not_made)
    Failure.NoteNotRenamed -> getString(R.string.failure_note_not_renamed)
    is Failure.RenamedDifferently -> getString(R.string.failure_renamed_differently, failure.actual)
    is Failure.ZipNotWritten -> {
        val detail = failure.detail
        // A blank or missing detail falls back to the message without a detail, so the user never
        // sees an empty slot.
        if (detail.isNullOrBlank()) {
            getString(R.string.failure_zip_not_written)
        } else {
            getString(R.string.failure_zip_not_written_detail, detail)
        }
    }
    Failure.CopyNotMade -> getString(R.string.failure_copy_not_made)
    Failure.CopyIncomplete -> getString(R.string.failure_copy_incomplete)
    Failure.BatchConflict -> getString(R.string.failure_batch_conflict)
    Failure.BatchRefused -> getString(R.string.failure_batch_refused)
    Failure.BatchStopped -> getString(R.string.failure_batch_stopped)
}
