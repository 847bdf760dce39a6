/*
 * Collects input for three settings sub-screens: changing the master password, creating or
 * replacing a decoy vault, and listing recycled entries. Each form keeps its fields in remembered
 * Compose state and derives an `ok` flag that enables the submit button. A click first checks the
 * typed text synchronously with VaultRepository.matchesMaster, then sets busy and launches the
 * matching submit function in a composition-scoped coroutine. decoySeed supplies the fake entries
 * for a decoy vault, and PwField is the shared masked input used by both forms.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tools.calc.data.Entry
import com.tools.calc.data.Field
import com.tools.calc.data.VaultRepository

import kotlinx.coroutines.launch

// ----- 修改主密码 -----
// 须先输入当前主密码，由 matchesMaster 比对确认后才会提交新密码。
@Composable
fun ChangePasswordScreen(nav: Nav) {
    val actions = LocalActions.current
    var cur by remember { mutableStateOf("") }
    // The fields are kept as MutableState holders as well as `by` delegates because the holder
    // objects themselves are passed to changePasswordSubmit; the delegates read and write the same
    // state.
    val p1State = remember { mutableStateOf("") }
    var p1 by p1State
    var p2 by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Any edit to the current-password field clears curErr, so a stale error message disappears as
    // soon as the user types.
    var curErr by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // For example, a 12-character p1 equal to p2 with a non-empty cur enables the button; an
    // 11-character p1 or an empty cur keeps it disabled.
    val ok = p1.length >= 12 && p1 == p2 && cur.isNotEmpty()

    Column(Modifier.fillMaxSize().background(ground), verticalArrangement = Arrangement.Top) {
        TopRow("修改主密码", onBack = { nav.pop() })
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PwField(cur, "当前主密码", curErr) { cur = it; curErr = false }
            if (curErr) Text("当前主密码不正确", color = amber, fontSize = 12.sp)
            // The error flag needs a non-empty value, so an untouched field is not shown red; 5
            // characters flags an error, 12 does not.
            PwField(p1, "新主密码（≥12 位）", p1.isNotEmpty() && p1.length < 12) { p1 = it }
            PwField(p2, "再输一次", p2.isNotEmpty() && p1 != p2) { p2 = it }
            // Setting busy before the launch disables the button through `enabled`, so a second
            // tap cannot start another submit while one runs. A failed check returns before busy
            // is set, which leaves the form usable for a retry.
            Button(
                onClick = {
                    // 先确认旧密码，不匹配就报错且绝不改密码
                    if (!VaultRepository.matchesMaster(cur.toByteArray(Charsets.UTF_8))) {
                        curErr = true
                        return@Button
                    }
                    busy = true
                    scope.launch { changePasswordSubmit(actions, nav, p1State, busyState) }
                },
                enabled = ok && !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text(if (busy) "正在处理…" else "确认修改") }
            Text("修改后请重新做一次加密备份。", color = muted, fontSize = 12.sp)
        }
    }
}

// ----- 诱饵库 -----
// 设置一个诱饵密码，创建一个只含伪造条目的诱饵库。
@Composable
fun DecoySetupScreen(nav: Nav) {
    val actions = LocalActions.current
    val p1State = remember { mutableStateOf("") }
    var p1 by p1State
    var p2 by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var sameErr by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This is read on every recomposition and selects both the overwrite warning and the button
    // label.
    val already = VaultRepository.decoyExists()
    // Unlike the password change, no current password is asked for; only the length and the repeat
    // match gate the button.
    val ok = p1.length >= 12 && p1 == p2

    Column(Modifier.fillMaxSize().background(ground), verticalArrangement = Arrangement.Top) {
        TopRow("诱饵库", onBack = { nav.pop() })
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "诱饵库是一个独立的假库，放一些看似真实、无关紧要的账号。被迫交出密码时，输入诱饵密码只会打开这个假库；由于容器里两个库在数据上无法区分，别人无法证明真库的存在。",
                color = muted, fontSize = 13.sp,
            )
            if (already) Text("已设置诱饵库。重新设置会覆盖旧诱饵库（不影响真库）。", color = amber, fontSize = 12.sp)
            // The red state combines the same-as-master result with the length rule, and editing
            // p1 clears sameErr until the next click re-checks it.
            PwField(p1, "诱饵密码（≥12 位，须不同于主密码）", sameErr || (p1.isNotEmpty() && p1.length < 12)) {
                p1 = it; sameErr = false
            }
            PwField(p2, "再输一次", p2.isNotEmpty() && p1 != p2) { p2 = it }
            if (sameErr) Text("诱饵密码不能和主密码相同", color = amber, fontSize = 12.sp)
            // When p1 matches the master password, the handler sets sameErr and returns without
            // setting busy, so nothing is submitted.
            Button(
                onClick = {
                    // 诱饵密码不能与主密码相同
                    if (VaultRepository.matchesMaster(p1.toByteArray(Charsets.UTF_8))) { sameErr = true; return@Button }
                    busy = true
                    scope.launch { decoySetupSubmit(actions, nav, p1State, busyState) }
                },
                enabled = ok && !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text(if (busy) "正在创建…" else if (already) "覆盖诱饵库" else "创建诱饵库") }
        }
    }
}

/**
 * Each call builds three entries with fresh ids from newEntryId, so repeated setups never reuse
 * ids; the third Field argument is true only on the 密码 rows.
 */
internal fun decoySeed(): List<Entry> = listOf(
    Entry(VaultRepository.newEntryId(), "公司邮箱", "ACCOUNT",
        fields = listOf(Field("账号", "staff@example.com", false), Field("密码", "Qwer1234!", true),
            Field("网址", "mail.example.com", false))),
    Entry(VaultRepository.newEntryId(), "视频网站会员", "ACCOUNT",
        fields = listOf(Field("账号", "13800001111", false), Field("密码", "movie8899", true))),
    Entry(VaultRepository.newEntryId(), "测试服务器", "SERVER",
        fields = listOf(Field("主机 IP", "192.168.1.50", false), Field("端口", "22", false),
            Field("用户名", "ubuntu", false), Field("密码", "test-server-01", true))),
)

// ----- 回收站 -----
@Composable
fun RecycleBinScreen(nav: Nav) {
    val actions = LocalActions.current
    // This is not remembered, so the list is fetched again on every recomposition of this screen.
    val items = VaultRepository.recycledEntries()
    Column(Modifier.fillMaxSize().background(ground), verticalArrangement = Arrangement.Top) {
        TopRow("回收站", onBack = { nav.pop() })
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("回收站是空的", color = muted, fontSize = 13.sp)
            }
        } else {
            LazyColumn(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by entry id keeps each row's identity stable when an entry leaves
                // the list, so the remaining rows are not rebound to the wrong entry.
                items(items, key = { it.id }) { e ->
                    RecycleBinItem(e, actions)
                }
            }
        }
    }
}

@Composable
private fun PwField(value: String, label: String, isError: Boolean, onChange: (String) -> Unit) {
    // The value is always masked and kept on one line, and isError only changes the field's error
    // styling without blocking input.
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) }, isError = isError, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(), colors = amberFieldColors(),
    )
}
