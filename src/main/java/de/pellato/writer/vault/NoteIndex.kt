package de.pellato.writer.vault

import android.net.Uri
import de.pellato.writer.markdown.Note
import de.pellato.writer.markdown.Tags

/** The notes read from the vault, in listing order, with what the tag drawer shows. */
class NoteIndex(val notes: List<IndexedNote>) {
    val allTags: Set<String> = notes.flatMap { it.tags }.toSet()
    val tagTree: List<Tags.Node> by lazy { Tags.tree(notes.map { it.tags }) }
    val size: Int get() = notes.size

    /** This index with [note] replaced by the one just saved as [text] at [uri]. */
    fun replacing(note: IndexedNote, uri: Uri, text: String, hash: String): NoteIndex =
        NoteIndex(notes.map { if (it.file.uri == note.file.uri) indexed(note.file.copy(uri = uri), Note.parse(text), text, hash) else it })

    /** This index with [note]'s file now called [name] at [uri]. */
    fun renamed(note: IndexedNote, uri: Uri, name: String): NoteIndex =
        NoteIndex(notes.map { if (it.file.uri == note.file.uri) it.copy(file = it.file.copy(uri = uri, name = name)) else it })
}

/**
 * [note] as read from [file]: it round-trips when rendering gives [text] back and its frontmatter
 * is one that the writers understand, else the vault refuses to rewrite it.
 */
internal fun indexed(file: NoteFile, note: Note, text: String, hash: String): IndexedNote =
    IndexedNote(file, note, hash, note.render() == text && note.frontmatter.understood)
