package com.tools.calc

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tools.calc.data.VaultRepository
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity in Robolectric, driven as a user would; the vault singleton is locked after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun lockVault() = VaultRepository.lock()

    fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits (in real time: Argon2 runs off the main thread) until [text] shows. */
    fun waitFor(text: String) = rule.waitUntil(30_000) { has(text) }

    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** Creates the vault on the setup screen and waits for the empty list. */
    fun setUpVault() {
        field("主密码（≥12 位）").performTextInput(MASTER)
        field("再次确认").performTextInput(MASTER)
        click("创建保险箱")
        waitFor(EMPTY_LIST)
    }

    /** Types [expr] on the calculator keys and presses "=". */
    fun calc(expr: String) {
        expr.forEach { click(KEYS[it] ?: it.toString()) }
        click("=")
    }

    fun unlock(pw: String = MASTER) {
        calc(pw)
        rule.waitUntil(30_000) { VaultRepository.isUnlocked }
        rule.waitForIdle()
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Lets [seconds] pass on the main looper's clock, running the timers that fall due. */
    fun pass(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    companion object {
        const val MASTER = "1234+5678*90"
        const val EMPTY_LIST = "还没有条目，点右上角 + 新建"
        val KEYS = mapOf('*' to "×", '/' to "÷", '-' to "−")
    }
}
