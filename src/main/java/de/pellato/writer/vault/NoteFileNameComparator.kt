package de.pellato.writer.vault

/** Compares [NoteFile] entries by their name. */
class NoteFileNameComparator(private val comparator: Comparator<String>) :
    Comparator<NoteFile> {
    /**
     * Notes with equal names compare as equal, which a sort keeps in their incoming order.
     */
    override fun compare(left: NoteFile, right: NoteFile): Int =
        comparator.compare(left.name, right.name)
}
