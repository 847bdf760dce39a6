/*
 * Shared Compose building blocks for the calculator UI: a composition local that hands
 * `AppActions` down the tree, a monospace font alias, a section header, a bordered white card, a
 * delete control that needs a long press, and a full-screen master-password prompt. The card and
 * the delete control use the same rounded, bordered look. The password gate keeps its own input
 * and error state and leaves the outcome to its caller: it reports the typed text through
 * `onVerify` and only shows an error when that returns false.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * With no default value, reading `LocalActions.current` outside a `CompositionLocalProvider` that
 * supplies `AppActions` throws `IllegalStateException("no actions")`. Being static, a changed
 * value recomposes the whole provided subtree rather than only the readers.
 */
val LocalActions = staticCompositionLocalOf<AppActions> { error("no actions") }

val Mono = FontFamily.Monospace

@Composable
fun SectionHeader(text: String) {
    Text(
        text = text,
        color = muted,
        fontSize = 12.sp,
        letterSpacing = 2.sp,
        modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp),
    )
}

/** 白底带细边的容器卡片 */
@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Order matters: the caller's modifier comes first, the clip comes before the background so
    // the fill gets rounded corners, and padding comes last so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardW)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .padding(12.dp),
        content = content,
    )
}

/** 长按删除按钮：单击只显示提示，长按才执行删除 */
@Composable
fun LongPressDelete(label: String, hint: String, onDelete: () -> Unit) {
    // A tap sets this to true, and nothing in this composable sets it back, so the confirmation
    // prompt stays shown for as long as this composable remains in the composition.
    var armed by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardW)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .pointerInput(Unit) {
                // Keyed on `Unit`, the detector starts once and is not restarted on recomposition.
                // A long press deletes straight away without a prior tap, while a tap only
                // switches the hint text. Placing it before padding makes the padded area
                // touchable too.
                detectTapGestures(
                    onLongPress = { onDelete() },
                    onTap = { armed = true },
                )
            }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = muted, fontSize = 14.sp)
        Text(
            if (armed) "请长按确认" else hint,
            color = Color(0xFF98A2BE),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** 主密码门：敏感操作前再次验证主密码 */
@Composable
fun MasterPasswordGate(
    title: String = "验证主密码",
    subtitle: String = "此条目为高敏感项，查看明文需再输一次主密码",
    onVerify: (String) -> Boolean,
    onCancel: () -> Unit,
) {
    // Typing clears `error`, so the message shows only until the next edit after a failed attempt.
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(ground).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(80.dp))
        Icon(Icons.Outlined.Lock, null, Modifier.size(40.dp), tint = amber)
        Spacer(Modifier.height(16.dp))
        Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))
        // Input is masked and uses a numeric password keyboard, so the master password is entered
        // as digits.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it; error = false },
            modifier = Modifier.fillMaxWidth(),
            isError = error,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, colors = amberFieldColors(),
        )
        // `align(Alignment.Start)` overrides the column's centred alignment so the message lines
        // up with the field's left edge.
        if (error) Text("主密码不正确", color = amber, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp).align(Alignment.Start))
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
            // On success nothing happens here, and the caller is expected to react inside
            // `onVerify`. On failure the typed text is kept and only the error flag is set.
            Button(
                onClick = { if (!onVerify(input)) error = true },
                modifier = Modifier.weight(1f),
            ) { Text("验证") }
        }
    }
}

@Composable
fun amberFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = blue,
    cursorColor = blue,
    errorBorderColor = amber,
    errorLabelColor = amber,
    errorCursorColor = amber,
    errorSupportingTextColor = amber,
    errorTextColor = ink,
)
