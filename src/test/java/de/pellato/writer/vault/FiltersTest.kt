package de.pellato.writer.vault

import org.junit.Assert.assertEquals
import org.junit.Test

class FiltersTest {
    private data class Item(
        override val title: String,
        override val tags: List<String> = emptyList(),
        override val body: String = "",
        override val hasAttachments: Boolean = false,
    ) : Filterable

    private val items = listOf(
        Item("Apple pie"),
        Item("Notes", body = "an APPLE a day", hasAttachments = true),
        Item("Tagged", tags = listOf("fruit/apple")),
        Item("apple PIE", tags = listOf("fruit")),
        Item("Other", tags = listOf("fruity")),
    )

    private fun titles(filters: Filters) = filters.select(items).map { it.title }

    @Test fun selectKeepsItemsPassingEveryFilter() {
        assertEquals(items.map { it.title }, titles(Filters()))
        assertEquals(listOf("Apple pie", "Notes", "Tagged", "apple PIE"), titles(Filters(text = " apple ")))
        assertEquals(listOf("Tagged", "apple PIE"), titles(Filters(tag = "fruit")))
        assertEquals(listOf("Notes"), titles(Filters(attachments = AttachmentFilter.WITH)))
        assertEquals(4, titles(Filters(attachments = AttachmentFilter.WITHOUT)).size)
        assertEquals(listOf("Apple pie", "apple PIE"), titles(Filters(duplicates = true)))
        assertEquals(listOf("apple PIE"), titles(Filters(text = "pie", tag = "fruit")))
    }
}
