package de.pellato.writer

import androidx.compose.runtime.MutableState
import de.pellato.writer.vault.Filters
import de.pellato.writer.vault.NoteIndex

// The one-line reads and writes of PocketProseApp's states that the handler files use.

internal fun setMessage(message: MutableState<String?>, text: String?) { message.value = text }

internal fun setLoading(loading: MutableState<Boolean>, on: Boolean) { loading.value = on }

internal fun setConflict(conflict: MutableState<Boolean>, on: Boolean) { conflict.value = on }

internal fun setOpenNoteUri(openNoteUri: MutableState<String?>, uri: String?) { openNoteUri.value = uri }

internal fun setRenameRunning(renameRunning: MutableState<Boolean>, on: Boolean) { renameRunning.value = on }

internal fun setMovingTags(movingTags: MutableState<Boolean>, on: Boolean) { movingTags.value = on }

internal fun setFilters(filters: MutableState<Filters>, value: Filters) { filters.value = value }

internal fun currentFilters(filters: MutableState<Filters>): Filters = filters.value

/** The index read last; an empty one until the folder has been read. */
internal fun currentIndex(index: MutableState<NoteIndex?>): NoteIndex = index.value ?: NoteIndex(emptyList())
