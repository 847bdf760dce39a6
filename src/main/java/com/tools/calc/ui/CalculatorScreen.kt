/*
 * A four-function calculator whose "=" key also unlocks the vault. Each keypress edits the text
 * state. "=" copies the text, marks the screen busy so that further keys are ignored, and offers
 * the text's UTF-8 bytes to VaultRepository.unlock on a background dispatcher. If the vault opens,
 * the display is cleared and onUnlock runs. Otherwise the same text goes to Arithmetic.evaluate,
 * and its result, or the error label, replaces the display.
 */
package com.tools.calc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tools.calc.data.VaultRepository
import com.tools.calc.util.Arithmetic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown in place of a result when Arithmetic.evaluate returns null. press() treats it as an empty
 * display, so it never becomes part of a new expression.
 */
private const val ERROR = "错误"

// Key label to the text it types; the operators type the same ASCII characters as a keyboard.
private val keyRows = listOf(
    listOf("C" to "C", "⌫" to "⌫", "÷" to "/", "×" to "*"),
    listOf("7" to "7", "8" to "8", "9" to "9", "−" to "-"),
    listOf("4" to "4", "5" to "5", "6" to "6", "+" to "+"),
    listOf("1" to "1", "2" to "2", "3" to "3", "." to "."),
    listOf("0" to "0", "=" to "="),
)

/**
 * 计算器：也是保险库的锁屏。按「=」时先拿算式试开保险库，打不开才当算式计算，界面上不露痕迹。
 */
@Composable
fun CalculatorScreen(onUnlock: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // expr is captured before the launch, so keys pressed while busy cannot change what is tried.
    // runCatching counts an exception from unlock as a failed attempt. busy is reset before either
    // branch runs. On success the text is cleared before onUnlock, so the typed password is not
    // left on the display.
    fun equals() {
        val expr = text
        busy = true
        scope.launch {
            // Under 12 characters is shorter than any password setup accepts, so it is not tried.
            val opened = expr.length >= 12 && withContext(Dispatchers.Default) {
                runCatching { VaultRepository.unlock(expr.toByteArray(Charsets.UTF_8)) }.getOrDefault(false)
            }
            busy = false
            // Evaluation runs after withContext returns, back in the composition's scope. A failed
            // unlock of "1234+5678*91" therefore shows 517932.
            if (opened) { text = ""; onUnlock() } else text = Arithmetic.evaluate(expr) ?: ERROR
        }
    }

    fun press(key: String) {
        // Keys are dropped while an unlock attempt is running.
        if (busy) return
        // After an error the next key starts over.
        val current = if (text == ERROR) "" else text
        when (key) {
            "C" -> text = ""
            "⌫" -> text = current.dropLast(1)
            "=" -> if (current.isNotEmpty()) equals()
            else -> text = current + key
        }
    }

    Column(Modifier.fillMaxSize().background(ground).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomEnd) {
            // The text holds ASCII operators for Arithmetic; they are swapped for the key glyphs
            // only when drawn.
            Text(
                text.replace('*', '×').replace('/', '÷').replace('-', '−'),
                color = ink, fontSize = 40.sp, fontFamily = Mono, textAlign = TextAlign.End, lineHeight = 46.sp,
            )
        }
        keyRows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (label, key) ->
                    val op = key !in "0123456789."
                    // "0" and "=" take weight 2, so the two-key last row spans the same width as
                    // the four-key rows above it.
                    Box(
                        Modifier.weight(if (key == "0" || key == "=") 2f else 1f).height(64.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (key == "=") blue else if (op) blueSoft else cardW)
                            .clickable { press(key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (key == "=") Color.White else if (op) blue else ink, fontSize = 24.sp)
                    }
                }
            }
        }
    }
}
