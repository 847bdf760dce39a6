/*
 * Launches MainActivity on a fresh install with a plain Compose rule, without AppTest's Docs
 * provider or queued dispatcher. It checks that the master-password setup screen shows with its
 * create button disabled, then prints the semantics tree to standard output.
 */
package com.tools.calc

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity on a fresh install. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsSetupWithCreateDisabled() {
        rule.onNodeWithText("设置主密码").assertIsDisplayed()
        rule.onNodeWithText("创建保险箱").assertIsNotEnabled()
        // The printed tree lists each node's text and actions, for reading the screen's structure.
        println(rule.onRoot().printToString())
    }
}
