package de.pellato.writer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pellato.writer.markdown.Migration
import de.pellato.writer.ui.NoteDocument
import de.pellato.writer.ui.TagDrawer
import de.pellato.writer.ui.drawerWidth
import de.pellato.writer.vault.Attachments
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.IndexedNote
import de.pellato.writer.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds a click handler. Each call launches its own save coroutine in the given scope.
 */
private fun onDocumentAction(
    scope: CoroutineScope,
    vault: Vault,
    note: IndexedNote,
    document: NoteDocument,
    context: Context,
): () -> Unit {
    return {
        scope.launch {
            NoteLoad.save(vault, note, document, context)
        }
    }
}

private fun onNoteAction(
    scope: CoroutineScope,
    noteDialogOpen: MutableState<Boolean>,
    vault: Vault,
    note: IndexedNote,
    action: String,
): () -> Unit {
    // The dialog closes at once. The action then runs in the background, so the UI never waits on
    // it.
    return fun() {
        noteDialogOpen.value = false
        scope.launch {
            NoteActions.execute(
                vault = vault,
                note = note,
                action = action,
            )
        }
    }
}

private fun onSurveyDismiss(
    scope: CoroutineScope,
    surveyDialogOpen: MutableState<Boolean>,
    vault: Vault,
    settings: Settings,
    survey: Migration.Survey?,
): () -> Unit {
    // The dialog is hidden before acknowledging. A null survey is passed through as is.
    return fun() {
        surveyDialogOpen.value = false
        scope.launch {
            Migration.acknowledge(
                survey = survey,
                base = vault,
                store = settings,
            )
        }
    }
}

private fun onSearchClose(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    pendingText: MutableState<String?>,
    vault: Vault,
    attachments: Attachments,
    context: Context,
): () -> Unit {
    // The search state clears synchronously, so the search UI closes even if the sweep below is
    // slow or fails.
    return fun () {
        searching.value = false
        pendingText.value = null
        scope.launch {
            // runCatching discards any exception from the sweep. A failed sweep leaves the closed
            // search untouched.
            runCatching {
                Migration.sweep(
                    base = vault,
                    cache = vault.residentCache,
                    attachments = attachments,
                    holdings = TargetHoldings.of(
                        context = context,
                    )
                )
            }
        }
    }
}

private fun onTagSelected(
    scope: CoroutineScope,
    searchText: MutableState<String?>,
    drawerState: DrawerState,
    vault: Vault,
    tag: String,
    settings: Settings,
    attachments: Attachments,
    context: Context,
): (String) -> Unit {
    // The tag is moved from the captured tag to the chosen target. The pending search text clears
    // before the move starts.
    return fun(target: String) {
        searchText.value = null
        scope.launch {
            // A failure in moveTag skips the sweep. Either way, the exception is swallowed here.
            runCatching {
                vault.moveTag(tag, target)
                Migration.sweep(
                    base = vault,
                    cache = vault.residentCache,
                    attachments = attachments,
                    holdings = TargetHoldings.of(
                        context = context,
                        prefs = settings,
                    ),
                )
            }
            // This launch starts only after the move and sweep have finished or failed. The drawer
            // therefore stays open until that work is done.
            scope.launch { drawerState.close() }
        }
    }
}

@Composable
private fun PocketProseDrawerSheet(
    scope: CoroutineScope,
    drawerState: DrawerState,
    survey: Migration.Survey?,
    index: MutableState<NoteIndex>,
    filters: MutableState<Filters>,
    searchText: MutableState<String?>,
    surveyDialogOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    supportOpen: MutableState<Boolean>,
) {
    ModalDrawerSheet(
        modifier = Modifier.width(drawerWidth),
        drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        drawerSheetContent(
            scope = scope,
            drawerState = drawerState,
            survey = survey,
            index = index,
            filters = filters,
            searchText = searchText,
            surveyDialogOpen = surveyDialogOpen,
            settingsOpen = settingsOpen,
            supportOpen = supportOpen,
        )
    }
}

@Composable
private fun drawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    survey: Migration.Survey?,
    index: MutableState<NoteIndex>,
    filters: MutableState<Filters>,
    searchText: MutableState<String?>,
    surveyDialogOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    supportOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TagDrawer(
            tagTree = index.value.tagTree,
            allCount = index.value.size,
            selectedTag = filters.value.tag,
            onTagSelected = remember(scope, drawerState) {
                fun(tag: String?) {
                    // copy keeps every other filter. Only the tag changes, and a null tag is
                    // stored as is.
                    filters.value = filters.value.copy(tag = tag)
                    scope.launch {
                        drawerState.close()
                    }
                }
            },
            modifier = Modifier.weight(1f, fill = false),
            onSearch = remember {
                fun(query: String) {
                    searchText.value = query
                }
            },
            untouchedCount = survey?.tagged,
            onShowUntagged = remember(scope, drawerState) {
                {
                    // close() animates in its own coroutine. The flag below is set right away,
                    // without waiting for the drawer to finish closing.
                    scope.launch {
                        drawerState.close()
                    }
                    surveyDialogOpen.value = true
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
                    supportOpen.value = true
                }
            },
        )
        Spacer(Modifier.height(8.dp))
    }
}
