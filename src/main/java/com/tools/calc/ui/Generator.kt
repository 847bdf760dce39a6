/*
 * Renders a password generator screen in Compose. Remembered state holds the length, four
 * character-class switches and the current password. Each change to any option calls a local
 * regen, which asks PasswordGen for a new password built from the current values. A launched
 * effect fills the password once when the screen first composes. The copy button passes the
 * password to the actions taken from LocalActions.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tools.calc.util.PasswordGen

@Composable
fun GeneratorScreen() {
    val actions = LocalActions.current
    // The length is a Float because Slider works in floats, and toInt truncates it for both the
    // options and the label.
    var length by remember { mutableStateOf(16f) }
    var upper by remember { mutableStateOf(true) }
    var lower by remember { mutableStateOf(true) }
    var digit by remember { mutableStateOf(true) }
    var symbol by remember { mutableStateOf(true) }
    var pw by remember { mutableStateOf("") }

    // The callbacks assign the new option value before calling regen, so generation reads the
    // updated state.
    fun regen() {
        pw = PasswordGen.generate(PasswordGen.Options(length.toInt(), upper, lower, digit, symbol))
    }

    // The Unit key runs this only when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { regen() }

    Column(Modifier.fillMaxSize().background(ground).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("生成器", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // Output
        WhiteCard {
            // The dash appears whenever pw is empty, for example before the launched effect has
            // run.
            Text(pw.ifEmpty { "—" }, color = ink, fontSize = 18.sp, fontFamily = Mono,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
        }

        // Length slider
        WhiteCard {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("长度", color = ink, fontSize = 14.sp)
                Text("${length.toInt()} 位", color = muted, fontSize = 13.sp)
            }
            // The range 8..40 spans 32, and 31 interior steps plus the two ends give 33 stops, so
            // each stop is one whole length.
            Slider(value = length, onValueChange = { length = it; regen() }, valueRange = 8f..40f, steps = 31)
        }

        WhiteCard {
            GenToggle("大写字母 A-Z", upper) { upper = it; regen() }
            GenToggle("小写字母 a-z", lower) { lower = it; regen() }
            GenToggle("数字 0-9", digit) { digit = it; regen() }
            GenToggle("符号 !@#$", symbol) { symbol = it; regen() }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { regen() }, modifier = Modifier.weight(1f)) { Text("重新生成") }
            // The guard keeps an empty password from ever being passed to actions.copy.
            Button(onClick = { if (pw.isNotEmpty()) actions.copy("生成的密码", pw) }, modifier = Modifier.weight(1f)) { Text("复制") }
        }
    }
}

@Composable
private fun GenToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
