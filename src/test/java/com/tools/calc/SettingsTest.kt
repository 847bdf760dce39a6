/*
 * Exercises the settings screen. Chosen options are stored in the vault and act on
 * lock-on-background, clipboard clearing and auto-lock. The master password changes only after the
 * current one checks out. A decoy password opens a separate vault of sample entries while the
 * master still opens the real one. Encrypted backups are exported and restored through the Docs
 * provider.
 */
package com.tools.calc

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.tools.calc.data.Entry
import com.tools.calc.data.Settings
import com.tools.calc.data.VaultRepository
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /**
     * Taps through the accessibility action, which reaches rows scrolled below the fold.
     */
    private fun settingsRow(text: String) = rule.onNode(hasText(text) and hasClickAction()).tap()
    private fun store() = File(rule.activity.filesDir, "store.dat")
    /**
     * Polls the latest toast, since toasts are not part of the Compose tree.
     */
    private fun waitToast(text: String) = rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text }
    private fun retype(label: String, text: String) = field(label).run { performTextClearance(); performTextInput(text) }

    @Test fun optionsAreStoredSurviveALockAndAct() {
        setUpVault()
        click("设置")
        settingsRow("自动锁定")
        settingsRow("1 分钟")
        settingsRow("剪贴板自动清空")
        settingsRow("15 秒")
        settingsRow("回收站保留")
        settingsRow("7 天")
        // The first switch is lock-on-background, which the expected Settings shows turned off.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].performClick()
        // Equality over the whole Settings value checks that each row wrote its own field.
        val chosen = Settings(autoLockSeconds = 60, lockOnBackground = false, clipboardClearSeconds = 15, recycleBinDays = 7)
        assertEquals(chosen, VaultRepository.settings())
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // With lock-on-background off, stopping and resuming the activity leaves the vault open.
        assertTrue(VaultRepository.isUnlocked)

        back()
        waitFor("÷")
        unlock()
        // The chosen settings survive a lock and unlock.
        assertEquals(chosen, VaultRepository.settings())
        click("设置")
        waitFor("15 秒")
        click("生成器")
        click("复制")
        // With 15 s clearing, the copy is still there at 14 s and gone by 16 s.
        pass(14)
        assertNotNull(clipboardText())
        pass(2)
        assertNull(clipboardText())

        click("设置")
        settingsRow("剪贴板自动清空")
        settingsRow("关闭")
        click("生成器")
        click("复制")
        // Compose's test input skips Activity.dispatchTouchEvent, which reports each touch here.
        rule.activity.onUserInteraction()
        // Auto-lock is 60 s and copies are no longer cleared, so at 50 s both the clip and the
        // open vault remain. 15 s more, 65 s in all, passes the limit.
        pass(50)
        assertNotNull(clipboardText())
        assertTrue(VaultRepository.isUnlocked)
        pass(15)
        assertFalse(VaultRepository.isUnlocked)
    }

    @Test fun changeMasterPasswordChecksTheCurrentOneThenReplacesIt() {
        setUpVault()
        seed(Entry("a", "邮箱"))
        click("设置")
        settingsRow("修改主密码")
        // A wrong current password is refused, and the master stays as it was.
        field("当前主密码").performTextInput("1234+5678*91")
        field("新主密码（≥12 位）").performTextInput(NEW)
        field("再输一次").performTextInput(NEW)
        click("确认修改")
        waitFor("当前主密码不正确")
        assertTrue(VaultRepository.matchesMaster(MASTER.toByteArray()))
        retype("当前主密码", MASTER)
        click("确认修改")
        waitToast("主密码已更新")
        rule.waitUntil { !has("确认修改") }

        back()
        calc(MASTER)
        // The old master now only computes: 1234 + 5678 × 90 = 512254.
        waitFor("512254")
        assertFalse(VaultRepository.isUnlocked)
        click("C")
        unlock(NEW)
        waitFor("邮箱")
    }

    @Test fun decoyPasswordOpensTheDecoyVaultAndTheMasterStillTheReal() {
        setUpVault()
        seed(Entry("a", "邮箱"))
        click("设置")
        settingsRow("诱饵库")
        val before = store().readBytes()
        // A decoy equal to the master is refused, and the store file is left unchanged byte for
        // byte.
        field("诱饵密码（≥12 位，须不同于主密码）").performTextInput(MASTER)
        field("再输一次").performTextInput(MASTER)
        click("创建诱饵库")
        waitFor("诱饵密码不能和主密码相同")
        assertArrayEquals(before, store().readBytes())
        retype("诱饵密码（≥12 位，须不同于主密码）", DECOY)
        retype("再输一次", DECOY)
        click("创建诱饵库")
        waitToast("诱饵库已设置")
        waitFor("已设置")

        back()
        unlock(DECOY)
        // The decoy vault opens with its own three sample entries and none of the real ones.
        waitFor("公司邮箱")
        assertEquals(setOf("公司邮箱", "视频网站会员", "测试服务器"), VaultRepository.activeEntries().map { it.title }.toSet())
        back()
        unlock(MASTER)
        waitFor("邮箱")
        // The real vault still holds only the seeded entry.
        assertEquals(listOf("a"), VaultRepository.activeEntries().map { it.id })
    }

    @Test fun backupWritesTheStoreAndRestoreReplacesItAndLocks() {
        setUpVault()
        seed(Entry("a", "邮箱"))
        click("设置")
        settingsRow("加密备份导出")
        // The export picker suggests calc-backup.dat, and the written file equals store.dat byte
        // for byte.
        assertEquals("calc-backup.dat", answerPicker("backup.dat").getStringExtra(Intent.EXTRA_TITLE))
        assertArrayEquals(store().readBytes(), doc("backup.dat").readBytes())
        // Added after the export, so it must be gone once the backup is restored.
        VaultRepository.upsert(Entry("b", "新增"))
        // A file that is no backup is refused, and the vault stays open and as it was.
        val stored = store().readBytes()
        doc("note.txt").writeText("not a backup")
        settingsRow("从备份恢复")
        answerPicker("note.txt")
        waitToast("恢复失败")
        assertTrue(VaultRepository.isUnlocked)
        assertArrayEquals(stored, store().readBytes())

        settingsRow("从备份恢复")
        answerPicker("backup.dat")
        // A successful restore locks the vault and returns to the calculator.
        waitFor("÷")
        assertFalse(VaultRepository.isUnlocked)
        unlock()
        waitFor("邮箱")
        // Only the entry present at export time remains.
        assertEquals(listOf("a"), VaultRepository.activeEntries().map { it.id })
    }

    private companion object {
        /**
         * Both are twelve characters long and valid sums, so they can be typed on the calculator
         * keys.
         */
        const val NEW = "5678*1234+99"
        const val DECOY = "9999+1111*22"
    }
}
