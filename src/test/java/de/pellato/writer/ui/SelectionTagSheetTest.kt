package de.pellato.writer.ui

import androidx.compose.runtime.mutableStateMapOf
import org.junit.Assert.assertEquals
import org.junit.Test

class SelectionTagSheetTest {
    private val counts = mapOf("all" to 5, "some" to 3)

    @Test
    fun chipsFollowTheCountsUntilDecided() {
        val decided = mutableStateMapOf<String, Boolean>()
        val state = { tag: String -> SelectionTagSheet.stateOf(decided, counts, 5, tag) }
        assertEquals(listOf(ChipState.ALL, ChipState.SOME, ChipState.NONE), listOf("all", "some", "other").map(state))
        decided["all"] = false
        decided["other"] = true
        assertEquals(listOf(ChipState.NONE, ChipState.ALL), listOf("all", "other").map(state))
    }

    @Test
    fun aTapPutsTheTagOnEveryFileUnlessItIsOnAll() {
        val decided = mutableStateMapOf<String, Boolean>()
        for (tag in listOf("all", "some", "new")) SelectionTagSheet.toggle(decided, counts, 5, tag)
        assertEquals(mapOf("all" to false, "some" to true, "new" to true), decided.toMap())
        SelectionTagSheet.toggle(decided, counts, 5, "some")
        assertEquals(false, decided["some"])
    }
}
