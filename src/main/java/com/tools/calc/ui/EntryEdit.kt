/*
 * Renders the screen that creates a new vault entry or edits an existing one, looked up by the
 * optional id. Title, category, flags, notes, field rows and attachments are held as local Compose
 * state, seeded once from the existing entry or from the category defaults. Nothing reaches
 * VaultRepository until Save, except picked attachment files, which are added to the repository as
 * soon as they are chosen. Save builds an Entry from the local state, upserts it, notifies
 * listeners and pops back.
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
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tools.calc.data.Attachment
import com.tools.calc.data.Category
import com.tools.calc.data.Entry
import com.tools.calc.data.Field
import com.tools.calc.data.VaultRepository

/**
 * Builds the starting field rows for a category; the secret flag is true only on the password or
 * key row, and the server layout pre-fills port 22 and user root. Because this `when` is an
 * expression over the Category enum, adding a category will not compile until it gets a branch
 * here.
 */
private fun defaultFields(c: Category): List<FieldState> = when (c) {
    Category.ACCOUNT -> listOf(
        FieldState("账号", "", false),
        FieldState("密码", "", true),
        FieldState("网址", "", false),
    )
    Category.APIKEY -> listOf(
        FieldState("名称/ID", "", false),
        FieldState("Secret Key", "", true),
    )
    Category.SERVER -> listOf(
        FieldState("主机 IP", "", false),
        FieldState("端口", "22", false),
        FieldState("用户名", "root", false),
        FieldState("密码 / 私钥", "", true),
    )
}

@Composable
fun EntryEditScreen(id: String?, nav: Nav) {
    val actions = LocalActions.current
    // A null id, or an id with no stored entry, leaves `existing` null, which puts every later
    // branch into create mode.
    val existing = id?.let { VaultRepository.entry(it) }

    var title by remember { mutableStateOf(existing?.title ?: "") }
    var category by remember { mutableStateOf(existing?.category_ ?: Category.ACCOUNT) }
    var pinned by remember { mutableStateOf(existing?.pinned ?: false) }
    var sensitive by remember { mutableStateOf(existing?.sensitive ?: false) }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    // Existing fields are copied into new FieldState objects, so edits change only these copies
    // and the stored Entry stays untouched until Save replaces it.
    val fields = remember {
        mutableStateListOf<FieldState>().apply {
            if (existing != null) addAll(existing.fields.map { FieldState(it.label, it.value, it.secret) })
            else addAll(defaultFields(Category.ACCOUNT))
        }
    }
    val attachments = remember {
        mutableStateListOf<Attachment>().apply { if (existing != null) addAll(existing.attachments) }
    }

    Column(Modifier.fillMaxSize().background(ground)) {
        TopRow(
            title = if (existing == null) "新建条目" else "编辑",
            onBack = { nav.pop() },
            trailing = {
                TextButton(onClick = {
                    if (title.isBlank()) { actions.toast("请填写名称"); return@TextButton }
                    val e = (existing ?: Entry(VaultRepository.newEntryId(), title)).copy(
                        title = title.trim(),
                        category = category.name,
                        pinned = pinned,
                        sensitive = sensitive,
                        notes = notes.trim(),
                        fields = fields.filter { it.label.isNotBlank() || it.value.isNotBlank() }
                            .map { Field(it.label.trim().ifBlank { "字段" }, it.value, it.secret) },
                        attachments = attachments.toList(),
                    )
                    VaultRepository.upsert(e)
                    actions.notifyChange()
                    nav.pop()
                }) { Text("保存", color = blue) }
            },
        )

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(title, { title = it }, label = { Text("名称") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)

            Text("分类", fontSize = 12.sp, color = muted)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Draws one equal-width chip per category, with the selected one filled blue.
                Category.entries.forEach { c ->
                    val on = c == category
                    Box(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .background(if (on) blue else cardW)
                            .border(1.dp, if (on) blue else line, RoundedCornerShape(16.dp))
                            .clickable {
                                category = c
                                // Seed default field layout for new entries when switching type.
                                if (existing == null) { fields.clear(); fields.addAll(defaultFields(c)) }
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(c.label, fontSize = 12.sp, color = if (on) Color.White else muted, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal) }
                }
            }

            SectionHeader("字段")
            // Each card edits its FieldState in place through the label, value and secret setters.
            // The delete button removes by the index captured during this composition.
            fields.forEachIndexed { i, f ->
                WhiteCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(f.label, { f.label = it }, label = { Text("字段名") },
                            modifier = Modifier.weight(0.9f), singleLine = true)
                        Spacer(Modifier.width(8.dp))
                        IconButton(onClick = { fields.removeAt(i) }) {
                            Icon(Icons.Outlined.Close, "删除", tint = muted, modifier = Modifier.size(18.dp))
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(f.value, { f.value = it }, label = { Text("值") }, modifier = Modifier.fillMaxWidth(),
                        singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(f.secret, { f.secret = it })
                        Text("敏感字段（默认打码，长按显示）", fontSize = 12.sp, color = muted)
                    }
                }
            }
            // Appends an empty, non-secret row. It is dropped at save time if it is still blank.
            OutlinedButton(onClick = { fields.add(FieldState("", "", false)) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.Add, null); Text(" 添加字段")
            }

            SectionHeader("附件")
            attachments.forEachIndexed { i, att ->
                WhiteCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.AttachFile, null, tint = blue, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(att.name, modifier = Modifier.weight(1f), fontSize = 13.sp, color = ink)
                        // Removing drops the attachment only from this local list. The saved entry
                        // then omits it.
                        IconButton(onClick = { attachments.removeAt(i) }) {
                            Icon(Icons.Outlined.Close, "删除", tint = muted, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
            // The picker hands back a name and bytes. VaultRepository.addAttachment turns them
            // into an Attachment right away, but the entry only references it once Save runs.
            OutlinedButton(onClick = {
                actions.pickAttachment { name, bytes ->
                    attachments.add(VaultRepository.addAttachment(name, bytes))
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.AddPhotoAlternate, null); Text(" 添加图片/文件")
            }

            SectionHeader("备注")
            // Notes are trimmed on save, so leading and trailing blank lines are not kept.
            OutlinedTextField(notes, { notes = it },
                modifier = Modifier.fillMaxWidth().height(90.dp))

            WhiteCard {
                // Both switches only change local state, and they take effect when Save copies
                // them into the entry.
                ToggleRow("置顶到常用", pinned) { pinned = it }
                Spacer(Modifier.height(4.dp))
                ToggleRow("标为高敏感（查看明文需二次验密）", sensitive) { sensitive = it }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp, color = ink)
        Switch(checked, onCheckedChange = onChange)
    }
}
