/*
 * Function object that gives a tag its chip state by handing the captured decided map, counts and
 * total to SelectionTagSheet.stateOf.
 */
package de.pellato.writer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class OnSelectionChipState(private val decided: SnapshotStateMap<String, Boolean>, private val counts: Map<String, Int>, private val total: Int) : (String) -> ChipState {
  override fun invoke(tag: String): ChipState = SelectionTagSheet.stateOf(decided, counts, total,
      tag)
}
