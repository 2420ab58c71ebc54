/*
 * Adapts a per-note content-type function into an index lookup over a fixed note list.
 */
package de.pellato.writer.ui

import de.pellato.writer.vault.IndexedNote

class ItemContentType(
    private val itemContentType: (IndexedNote) -> Any?,
    private val items: List<IndexedNote>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentType(items[index])
}
