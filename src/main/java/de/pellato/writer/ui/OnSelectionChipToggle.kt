/*
 * Function object that toggles a tag by handing the captured decided map, counts and total to
 * SelectionTagSheet.toggle.
 */
package de.pellato.writer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class OnSelectionChipToggle(private val decided: SnapshotStateMap<String, Boolean>, private val counts: Map<String, Int>, private val total: Int) : (String) -> Unit {
  override fun invoke(tag: String): Unit = SelectionTagSheet.toggle(decided, counts, total, tag)
}
