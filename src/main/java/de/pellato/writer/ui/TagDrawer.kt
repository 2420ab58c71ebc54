package de.pellato.writer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pellato.writer.R
import de.pellato.writer.markdown.Tags

/**
 * The drawer's upper part: all notes, search, the notes with tags still in their text, and the tag
 * tree with counts. A tag's branches open with its arrow; a long press on a tag asks to rename it.
 */
@Composable
fun TagDrawer(
    tagTree: List<Tags.Node>,
    allCount: Int,
    selectedTag: String?,
    onTagSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
    onSearch: (String) -> Unit,
    tagsInTextCount: Int?,
    onShowTagsInText: () -> Unit,
    onRenameTag: (String) -> Unit,
) {
    // Paths of the opened tags; all start closed.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // The tree flattened to the rows on show, each with its depth.
    fun visible(nodes: List<Tags.Node>, depth: Int): List<Pair<Tags.Node, Int>> = nodes.flatMap { node ->
        listOf(node to depth) + if (expanded[node.path] == true) visible(node.children, depth + 1) else emptyList()
    }
    val rename = stringResource(R.string.rename)

    LazyColumn(modifier.padding(vertical = 12.dp)) {
        item {
            DrawerRow(Icons.AutoMirrored.Outlined.Notes, stringResource(R.string.drawer_all_notes), allCount, selectedTag == null, onClick = { onTagSelected(null) })
        }
        item { DrawerRow(Icons.Outlined.Search, stringResource(R.string.search_open), null, false, onClick = { onSearch("") }) }
        if (tagsInTextCount != null && tagsInTextCount > 0) {
            item {
                DrawerRow(Icons.Outlined.Tag, pluralStringResource(R.plurals.drawer_tags_in_text, tagsInTextCount, tagsInTextCount), null, false, onClick = onShowTagsInText)
            }
        }
        item {
            Text(
                stringResource(if (tagTree.isEmpty()) R.string.drawer_no_tags else R.string.drawer_tags),
                Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        for ((node, depth) in visible(tagTree, 0)) {
            item(key = node.path) {
                DrawerRow(
                    Icons.AutoMirrored.Outlined.Label,
                    node.segment,
                    node.total,
                    selectedTag == node.path,
                    depth,
                    onClick = { onTagSelected(node.path) },
                    onLongClick = { onRenameTag(node.path) },
                    longClickLabel = rename,
                ) {
                    if (node.children.isNotEmpty()) {
                        val open = expanded[node.path] == true
                        IconButton(onClick = { expanded[node.path] = !open }, Modifier.size(24.dp)) {
                            Icon(
                                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                                stringResource(if (open) R.string.drawer_collapse else R.string.drawer_expand),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawerRow(
    icon: ImageVector,
    label: String,
    count: Int?,
    selected: Boolean,
    depth: Int = 0,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String? = null,
    trailing: @Composable () -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    // Laid out as the drawer's action rows below it, indented by depth in the tag tree.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp + 16.dp * depth, end = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) colors.secondaryContainer else Color.Transparent)
            .combinedClickable(onLongClickLabel = longClickLabel, onLongClick = onLongClick, onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = colors.onSurfaceVariant)
        Text(label, Modifier.weight(1f), color = colors.onSurface, style = MaterialTheme.typography.bodyLarge)
        count?.let { Text(it.toString(), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
        trailing()
    }
}
