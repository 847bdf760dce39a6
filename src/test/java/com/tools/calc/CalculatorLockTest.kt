/*
 * Drives the setup screen and the calculator lock. Setup checks length and confirmation before
 * writing store.dat, and a restart then opens on the calculator. Typed sums are computed unless
 * they equal the master password. Leaving the vault by back, by backgrounding or by idling locks
 * it and returns to the calculator.
 */
package com.tools.calc

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.tools.calc.data.VaultRepository
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorLockTest : AppTest() {

    @Test fun setupChecksThenCreatesTheVaultAndARestartOpensTheCalculator() {
        field("主密码（≥12 位）").performTextInput("12345")
        // Five characters is below the twelve-character minimum, so the hint shows and the create
        // button stays disabled.
        waitFor("至少 12 位")
        rule.onNodeWithText("创建保险箱").assertIsNotEnabled()
        field("主密码（≥12 位）").performTextClearance()
        field("主密码（≥12 位）").performTextInput(MASTER)
        field("再次确认").performTextInput("1234+5678*91")
        waitFor("两次不一致")
        rule.onNodeWithText("创建保险箱").assertIsNotEnabled()
        field("再次确认").performTextClearance()
        field("再次确认").performTextInput(MASTER)
        click("创建保险箱")
        waitFor(EMPTY_LIST)
        assertTrue(File(rule.activity.filesDir, "store.dat").exists())

        rule.activityRule.scenario.recreate()
        // "÷" is a calculator key, so its presence means the calculator is showing.
        waitFor("÷")
        assertFalse(has("设置主密码"))
    }

    @Test fun calculatorComputesAndTheMasterPasswordTypedAsASumUnlocks() {
        setUpVault()
        // Backing out of the list locks the vault and shows the calculator.
        back()
        waitFor("=")
        calc("12+3*4")
        waitFor("24")
        click("C")
        // A 12-character sum that is not the password is only computed.
        calc("1234+5678*91")
        // 1234 + 5678 × 91 = 1234 + 516698.
        waitFor("517932")
        assertFalse(VaultRepository.isUnlocked)
        click("C")
        unlock()
        waitFor(EMPTY_LIST)
    }

    @Test fun backBackgroundAndIdleEachLockAndTheMasterPasswordReopens() {
        setUpVault()
        back()
        waitFor("÷")
        assertFalse(VaultRepository.isUnlocked)
        unlock()

        // Stopping and resuming the activity counts as leaving it in the background, which locks
        // the vault by default.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("÷")
        assertFalse(VaultRepository.isUnlocked)
        unlock()

        // 300 s is the default auto-lock; the poll runs every 3 s.
        pass(290)
        assertTrue(VaultRepository.isUnlocked)
        // 290 + 15 = 305 s, which is past the 300 s limit plus one 3 s poll.
        pass(15)
        waitFor("÷")
        assertFalse(VaultRepository.isUnlocked)
        unlock()
        waitFor(EMPTY_LIST)
    }
}
