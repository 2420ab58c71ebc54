/*
 * Turns a per-note key function into an index lookup; indexes past the list throw.
 */
package de.pellato.writer.ui

import de.pellato.writer.vault.IndexedNote

class ItemKey(private val itemKey: (IndexedNote) -> Any, private val items: List<IndexedNote>) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(items[index])
}
