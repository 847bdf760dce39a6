/*
 * Shows one card in the recycle bin: the entry's title and category, a restore button, and a
 * long-press control that deletes the entry for good. Both handlers are built for this entry from
 * AppActions.
 */
package com.tools.calc.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tools.calc.data.Entry

/** 回收站里的一条：恢复，或长按彻底删除 */
@Composable
fun RecycleBinItem(e: Entry, actions: AppActions) {
    WhiteCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryTitle(e, Modifier.weight(1f))
            // Restoring clears the entry's deletedAt, as RecycleBinTest checks.
            TextButton(onClick = RecycleBinRestoreAction(e, actions)) { Text("恢复", color = blue) }
        }
        Spacer(Modifier.height(6.dp))
        LongPressDelete("长按彻底删除", "删除后无法找回", onDelete = RecycleBinPurgeAction(e, actions))
    }
}
