/*
 * The vault's main list. On each composition it reads the active entries from VaultRepository and
 * splits them into pinned and unpinned, with pinned ones first under their own header. A row opens
 * the detail screen. The pin button toggles the pin through the repository and then notifies the
 * app, so the list is rebuilt in its new order. The + button pushes the editor.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tools.calc.data.Entry
import com.tools.calc.data.VaultRepository

// 条目列表：常用（置顶）在前，其余在后
@Composable
fun VaultListScreen(nav: Nav) {
    val actions = LocalActions.current
    // Read on each composition; notifyChange recreates this screen after a change.
    val (pinned, others) = VaultRepository.activeEntries().partition { it.pinned }
    Column(Modifier.fillMaxSize().background(ground)) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("密码库", Modifier.weight(1f), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Screen.Edit with null opens the editor for a new entry, whose screen is titled 新建条目.
            IconButton(onClick = { nav.push(Screen.Edit(null)) }) { Icon(Icons.Outlined.Add, "新建条目", tint = blue) }
        }
        if (pinned.isEmpty() && others.isEmpty()) {
            Text("还没有条目，点右上角 + 新建", color = muted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
            // With no entries the list is skipped entirely, but the header row with + stays.
            return@Column
        }
        LazyColumn(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The 常用 header appears only when something is pinned, and 全部 only when both groups
            // are non-empty. A list with no pins shows no headers at all.
            if (pinned.isNotEmpty()) item { SectionHeader("常用") }
            // Keying by id keeps each row tied to its entry as entries move between the two
            // groups.
            items(pinned, key = { it.id }) { EntryRow(it, nav, actions) }
            if (pinned.isNotEmpty() && others.isNotEmpty()) item { SectionHeader("全部") }
            items(others, key = { it.id }) { EntryRow(it, nav, actions) }
        }
    }
}

@Composable
private fun EntryRow(e: Entry, nav: Nav, actions: AppActions) {
    WhiteCard(Modifier.clickable { nav.push(Screen.Detail(e.id)) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryTitle(e, Modifier.weight(1f))
            // The repository is changed first; notifyChange then rebuilds the list, which is how
            // the entry moves to the other group.
            IconButton(onClick = { VaultRepository.togglePin(e.id); actions.notifyChange() }) {
                Icon(if (e.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (e.pinned) "取消置顶" else "置顶",
                    tint = if (e.pinned) amber else muted)
            }
        }
    }
}

/** 条目名称与分类 */
@Composable
fun EntryTitle(e: Entry, modifier: Modifier = Modifier) {
    // Also used by the recycle bin rows. category_ supplies the label shown under the title.
    Column(modifier) {
        Text(e.title, color = ink, fontSize = 15.sp)
        Text(e.category_.label, color = muted, fontSize = 11.sp)
    }
}
