/*
 * Shows the settings screen: it loads the stored settings into Compose state once, and every user
 * edit goes through one local save function. That function updates the on-screen copy, writes to
 * VaultRepository and calls actions.notifyChange. Numeric settings use collapsible inline pickers
 * built from option lists of display text and value pairs. The boolean setting uses a switch card,
 * and navigation or backup actions use arrow cards. The about section is a static card of
 * key/value lines plus the build version.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

import com.tools.calc.BuildConfig
import com.tools.calc.data.Settings
import com.tools.calc.data.VaultRepository

// ── 选项：显示文字 to 数值 ──
private val secOptions = listOf("1 分钟" to 60, "5 分钟" to 300, "10 分钟" to 600, "30 分钟" to 1800)
/**
 * Here the value 0 stands for off, matching the zero case in labelSeconds, so both paths give the
 * same label.
 */
private val clipOptions = listOf("15 秒" to 15, "30 秒" to 30, "60 秒" to 60, "关闭" to 0)
/**
 * These values are days, and its picker builds its label as "N 天" directly instead of using
 * labelFor.
 */
private val binOptions = listOf("7 天" to 7, "30 天" to 30, "90 天" to 90)

@Composable
fun SettingsScreen(nav: Nav) {
    val actions = LocalActions.current
    // remember with no keys reads the repository only when this screen enters composition, so
    // later edits are seen only through save.
    var s by remember { mutableStateOf(VaultRepository.settings()) }
    // Assigning s first triggers recomposition with the new values, and the write and notification
    // follow. Each caller passes s.copy with one field changed, so the other fields keep their
    // current values.
    fun save(ns: Settings) { s = ns; VaultRepository.updateSettings(ns); actions.notifyChange() }
    Column(
        Modifier.fillMaxSize().background(ground).verticalScroll(rememberScrollState()).padding(14.dp)
    ) {
        Text("设置", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        SectionHeader("安全")
        // labelFor prefers the option text, so 300 shows "5 分钟". A value outside the list falls
        // back to labelSeconds.
        InlinePicker(
            "自动锁定", labelFor(s.autoLockSeconds, secOptions), secOptions, s.autoLockSeconds
        ) { save(s.copy(autoLockSeconds = it)) }
        Spacer(Modifier.height(8.dp))
        ToggleCard("切到后台立即锁定", s.lockOnBackground) { save(s.copy(lockOnBackground = it)) }
        Spacer(Modifier.height(8.dp))
        InlinePicker(
            "剪贴板自动清空", labelFor(s.clipboardClearSeconds, clipOptions), clipOptions, s.clipboardClearSeconds
        ) { save(s.copy(clipboardClearSeconds = it)) }
        Spacer(Modifier.height(8.dp))
        NavCard("修改主密码") { nav.push(Screen.ChangePw) }

        SectionHeader("数据")
        NavCard("加密备份导出", "导出文件仍是密文，可存电脑 / U 盘") { actions.exportBackup() }
        Spacer(Modifier.height(8.dp))
        NavCard("从备份恢复", "用备份文件覆盖当前库") { actions.importBackup() }
        Spacer(Modifier.height(8.dp))
        // Any day count shows as "N 天", even one not in binOptions.
        InlinePicker("回收站保留", "${s.recycleBinDays} 天", binOptions, s.recycleBinDays) {
            save(s.copy(recycleBinDays = it))
        }
        Spacer(Modifier.height(8.dp))
        NavCard("回收站", "已删除的条目在此找回") { nav.push(Screen.RecycleBin) }
        Spacer(Modifier.height(8.dp))
        // decoyExists is a plain call, not state, so the subtitle changes only when this
        // composable recomposes for some other reason.
        NavCard("诱饵库", if (VaultRepository.decoyExists()) "已设置" else "未设置 · 被迫交密码时的假库") {
            nav.push(Screen.DecoySetup)
        }

        SectionHeader("关于")
        WhiteCard {
            InfoLine("行为", "离线 / 无广告 / 不联网 / 不收集")
            InfoLine("加密", "PBKDF2 + AES-256-GCM（本地）")
            InfoLine("锁定", "自动锁定 / 切后台锁 / 剪贴板清空 / 错误锁定")
            InfoLine("恐慌键", "摇一摇（可在[我的]关闭）")
            InfoLine("版本", BuildConfig.VERSION_NAME)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Minutes come from integer division, so 90 gives "1 分钟" and 45 gives "45 秒".
 */
private fun labelSeconds(sec: Int) = when {
    sec == 0 -> "关闭"
    sec >= 60 -> "${sec / 60} 分钟"
    else -> "$sec 秒"
}

// 先查选项里的文字，查不到再按秒数生成
private fun labelFor(value: Int, options: List<Pair<String, Int>>) = options.firstOrNull { it.second == value }?.first ?: labelSeconds(value)

/**
 * Each picker keeps its own open flag, so several can be expanded at once. Tapping the header
 * toggles the flag. Choosing an option reports its value and collapses the row. If selected
 * matches no option value, no chip is highlighted.
 */
@Composable
private fun InlinePicker(
    title: String,
    current: String,
    options: List<Pair<String, Int>>,
    selected: Int,
    onPick: (Int) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardW)
            .border(1.dp, line, RoundedCornerShape(14.dp))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, Modifier.weight(1f), color = ink, fontSize = 14.sp)
            Text(current, color = muted, fontSize = 13.sp)
        }
        // The chips are composed only while open, so a collapsed picker holds no option boxes.
        if (open) Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every chip gets weight 1f, so all options share the row width equally whatever the
            // label length.
            options.forEach { (label, value) ->
                val on = value == selected
                // onPick runs before open is cleared. The parent's new selected value arrives on
                // the next recomposition, not through this function.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) blue else ground)
                        .clickable { onPick(value); open = false }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(label, color = if (on) Color.White else muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Only the Switch is interactive and the row itself has no click handler. checked is owned by the
 * caller, so the switch shows whatever the caller passes back.
 */
@Composable
private fun ToggleCard(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardW)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), color = ink, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The whole card is clickable, and the subtitle line is omitted when null. The trailing arrow has
 * a null content description.
 */
@Composable
private fun NavCard(title: String, subtitle: String? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardW)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp)
            if (subtitle != null) Text(subtitle, color = muted, fontSize = 11.sp)
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Color(0xFFB4BDD6))
    }
}

/**
 * The key takes all leftover width through weight, so the value sits at its natural width against
 * the right edge.
 */
@Composable
private fun InfoLine(k: String, v: String) {
    Row(Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(k, Modifier.weight(1f), color = muted, fontSize = 13.sp)
        Text(v, color = ink, fontSize = 13.sp)
    }
}
