/*
 * Checks the generator tab end to end. It covers the default length and copying, and a new length
 * set through the slider's progress action. It turns off digits and symbols so that only letters
 * remain, checks that regenerating gives another password, and checks that the copy is later
 * cleared from the clipboard.
 */
package com.tools.calc

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneratorTest : AppTest() {
    /** Copies the shown password and returns it, checking that it is the one on screen. */
    private fun copied(): String {
        click("复制")
        // The copy must match text on screen, which shows that the clipboard holds the displayed
        // password.
        return clipboardText()!!.also { assertTrue(has(it)) }
    }

    @Test fun generatorObeysLengthAndClassesRegeneratesAndCopies() {
        setUpVault()
        click("生成器")
        waitFor("16 位")
        assertEquals(16, copied().length)

        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        waitFor("20 位")
        val switches = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
        switches[2].performClick()      // 数字
        switches[3].performClick()      // 符号
        val letters = copied()
        assertTrue(letters, Regex("[A-Za-z]{20}").matches(letters))
        click("重新生成")
        // Compares two separate draws of 20 random letters.
        assertNotEquals(letters, copied())

        // 31 s is past the default clearing delay: VaultEntriesTest sees the clip still there at
        // 29 s and gone at 31 s.
        pass(31)
        assertNull(clipboardText())
    }
}
