/*
 * Collects a new master password twice, checks it, and passes it to the caller's suspend callback
 * on a coroutine. Three remembered states hold the two entries and a busy flag. Booleans derived
 * from them are recomputed on every recomposition and drive the hint texts, the fields' error
 * styling and whether the button is enabled.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 设置主密码。
 */
@Composable
fun SetupScreen(onCreate: suspend (String) -> Unit) {
    // KeyboardType.NumberPassword only picks the soft keyboard; onValueChange stores whatever text
    // arrives, without filtering.
    var pwd by remember { mutableStateOf("") }
    var pwd2 by remember { mutableStateOf("") }
    // busy guards against launching onCreate more than once and switches the button label.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // An empty field shows no error: 0 characters gives false, 5 gives true, 12 gives false.
    val tooShort = pwd.isNotEmpty() && pwd.length < 12
    val mismatch = pwd2.isNotEmpty() && pwd != pwd2
    // Unlike the two hints, this also needs at least 12 characters, so two empty fields never
    // enable the button.
    val canSubmit = pwd.length >= 12 && pwd == pwd2

    Column(
        Modifier
            .fillMaxSize()
            .background(ground)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(56.dp))
        Text("设置主密码", color = ink, fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(
            "把这里当作你的保险箱。主密码由数字与运算符组成，至少 12 位。" +
                "以后在计算器界面输入它、按「=」即可进入；输错只会当普通算式计算，毫无破绽。",
            color = muted, fontSize = 13.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "⚠ 主密码无法找回，也没有任何后门。请务必牢记，并做好加密备份。",
            color = amber, fontSize = 12.sp
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = pwd, onValueChange = { pwd = it },
            label = { Text("主密码（≥12 位）") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            isError = tooShort,
            colors = amberFieldColors()
        )
        if (tooShort) Text("至少 12 位", color = amber, fontSize = 12.sp,
            modifier = Modifier.align(Alignment.Start).padding(top = 4.dp))
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = pwd2, onValueChange = { pwd2 = it },
            label = { Text("再次确认") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            isError = mismatch,
            colors = amberFieldColors()
        )
        if (mismatch) Text("两次不一致", color = amber, fontSize = 12.sp,
            modifier = Modifier.align(Alignment.Start).padding(top = 4.dp))

        Spacer(Modifier.height(24.dp))
        // The lambda is rebuilt only when canSubmit, scope or onCreate change, so its captured
        // canSubmit stays current. pwd and busy are read through their state delegates when
        // clicked, so they are current too. The repeated check stops a second tap from launching
        // again before recomposition disables the button.
        val createSafe = remember(canSubmit, scope, onCreate) { {
            if (canSubmit && !busy) {
                busy = true
                // onCreate runs in the composition-bound scope, so leaving the composition cancels
                // it.
                scope.launch { onCreate(pwd) }
            }
        } }
        Button(
            onClick = createSafe,
            enabled = canSubmit && !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) { Text(if (busy) "正在创建…" else "创建保险箱") }
    }
}
