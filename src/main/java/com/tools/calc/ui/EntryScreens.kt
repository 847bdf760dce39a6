/*
 * Renders the detail view of one vault entry, looked up by id in VaultRepository, with chips,
 * field rows, attachments, notes and a long-press move to the recycle bin. Two remembered flags
 * control access: showGate swaps the whole screen for MasterPasswordGate, and gateOpen, once true,
 * lets secret values be revealed, copied and exported. FieldRow keeps its own reveal state, which
 * a pointer handler flips. It asks the parent to open the gate through onNeedGate.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tools.calc.data.Field
import com.tools.calc.data.VaultRepository

// 条目详情：标签、字段、附件、备注与移入回收站
@Composable
fun EntryDetailScreen(id: String, nav: Nav) {
    val actions = LocalActions.current
    // The entry is read again on every recomposition, so changes made in the repository appear
    // when the screen redraws.
    val entry = VaultRepository.entry(id)
    var showGate by remember { mutableStateOf(false) }
    // Seeded once from the repository when first composed. After that it changes only through a
    // successful verification below.
    var gateOpen by remember { mutableStateOf(VaultRepository.sensitiveGateOpen()) }
    // A missing entry, such as one just moved to the recycle bin, leaves the screen before any UI
    // is drawn.
    if (entry == null) { nav.pop(); return }
    // The password is passed as UTF-8 bytes. On success both flags change, so the detail view
    // comes back unlocked. On failure the gate stays up, and cancel returns to the still-locked
    // view.
    if (showGate) { MasterPasswordGate(onVerify = { VaultRepository.verifyMasterPassword(it.toByteArray(Charsets.UTF_8)).also { ok -> if (ok) { gateOpen = true; showGate = false } } }, onCancel = { showGate = false }); return }

    // Non-sensitive entries can always reveal. Sensitive ones can only reveal after the gate has
    // been passed in this composition.
    val canReveal = !entry.sensitive || gateOpen
    Column(Modifier.fillMaxSize().background(ground)) {
        TopRow(title = entry.title, onBack = { nav.pop() },
            trailing = { TextButton(onClick = { nav.push(Screen.Edit(entry.id)) }) { Text("编辑", color = blue, fontSize = 15.sp) } })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // 标签
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Chip(entry.category_.label, blue, blueSoft)
                if (entry.sensitive) Chip("高敏感 · 查看需验密", amber, amberSoft)
                if (entry.pinned) Chip("常用", muted, line)
            }
            // 字段列表
            entry.fields.forEach { f -> FieldRow(f, canReveal, onNeedGate = { showGate = true }, actions = actions, entrySensitive = entry.sensitive) }
            // This banner appears only while a sensitive entry is still locked.
            if (entry.sensitive && !gateOpen) Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(amberSoft).border(1.dp, Color(0xFFF5DFC0), RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, null, tint = amber, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(8.dp)); Text("高敏感项：验证主密码后可长按显示明文并复制", color = amber, fontSize = 12.sp)
            }
            // 附件
            if (entry.attachments.isNotEmpty()) {
                SectionHeader("附件 · ${entry.attachments.size}")
                entry.attachments.forEach { att ->
                    WhiteCard { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.AttachFile, null, tint = blue, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(att.name, color = ink, fontSize = 14.sp); Text("${att.size / 1024 + 1} KB", color = muted, fontSize = 11.sp) }; TextButton(onClick = { if (canReveal) actions.saveAttachmentOut(att) else showGate = true }) { Text("导出", color = blue, fontSize = 12.sp) } } }
                }
            }
            if (entry.notes.isNotBlank()) {
                SectionHeader("备注"); WhiteCard { Text(entry.notes, color = ink, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
            }
            Spacer(Modifier.height(8.dp))
            // The retention days are read from settings at composition. Deleting first notifies
            // listeners, then shows a toast and leaves the screen, since the entry no longer
            // resolves.
            LongPressDelete("长按移入回收站", "回收站保留 ${VaultRepository.settings().recycleBinDays} 天，可随时找回", onDelete = { VaultRepository.moveToRecycle(entry.id); actions.notifyChange(); actions.toast("已移入回收站"); nav.pop() })
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun FieldRow(f: Field, canReveal: Boolean, onNeedGate: () -> Unit, actions: AppActions, entrySensitive: Boolean) {
    // The state object is kept as well as the delegate so it can be passed to
    // FieldRowPointerInput, which writes it. Both read the same value.
    val revealedState = remember { mutableStateOf(false) }
    var revealed by revealedState
    // The mask length is clamped, so a 3-character secret shows 6 dots and a 40-character one
    // shows 20. Non-secret fields are always shown in plain text.
    val shown = if (f.secret && !revealed) "•".repeat(f.value.length.coerceIn(6, 20)) else f.value
    WhiteCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(f.label, color = muted, fontSize = 11.sp)
                Text(shown, color = ink, fontSize = 14.sp, fontFamily = if (f.secret) Mono else null)
            }
            if (f.secret) {
                // pointerInput is keyed on canReveal, so the gesture handler restarts with the new
                // value once the gate opens. Without the key it would keep the locked value it
                // first captured.
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(ground)
                    .pointerInput(canReveal) {
                        // 按住时显示明文，未验密时先要求验证
                        FieldRowPointerInput(canReveal, onNeedGate, revealedState)(this)
                    }, contentAlignment = Alignment.Center) { Icon(if (revealed) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, "显示", tint = muted, modifier = Modifier.size(15.dp)) }
                Spacer(Modifier.width(6.dp))
            }
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(ground).clickable {
                // For a secret field on a locked entry, copying asks for the gate instead.
                // Non-secret fields, and any field of a non-sensitive entry, are copied directly.
                if (f.secret && !canReveal) onNeedGate() else actions.copy(f.label, f.value)
            }, contentAlignment = Alignment.Center) { Icon(Icons.Outlined.ContentCopy, "复制", tint = muted, modifier = Modifier.size(15.dp)) }
        }
    }
}

/**
 * A small rounded label with the given text and background colours, used for the category,
 * sensitivity and pinned markers.
 */
@Composable fun Chip(text: String, fg: Color, bg: Color) {
    Text(text, Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp), color = fg, fontSize = 11.sp)
}

@Composable
fun TopRow(title: String, trailing: @Composable () -> Unit = {}, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = ink) }
        // weight(1f) lets the title take the leftover width, so the trailing slot stays at the
        // right edge.
        Text(title, Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        trailing()
    }
}
