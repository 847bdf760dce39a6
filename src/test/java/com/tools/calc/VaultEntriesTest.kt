/*
 * Tests the list, editor and detail screens over seeded or typed entries. It covers pinning and
 * order in the list, category templates and validation in the editor, and masking, hold-to-reveal
 * and clipboard clearing on the detail screen. It also covers the master-password gate on
 * sensitive entries and encrypted attachments with export. role() collects nodes by semantic role,
 * and top() reads a node's top edge in root coordinates so tests can compare on-screen order.
 * BackgroundClipboard changes clipboard reads in one test so that the app sees what a background
 * app sees.
 */
package com.tools.calc

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.tools.calc.data.Entry
import com.tools.calc.data.Field
import com.tools.calc.data.VaultRepository
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowClipboardManager
import org.robolectric.shadows.ShadowToast

class VaultEntriesTest : AppTest() {
    private fun role(r: Role) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, r))
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listShowsEntriesPinsToTheTopAndOpensDetailAndAdd() {
        setUpVault()
        seed(Entry("a", "邮箱"), Entry("b", "跳板机", "SERVER"))
        // The SERVER entry's category label shows once the list has been rebuilt.
        waitFor("服务器凭据")
        assertFalse(has("常用"))
        // Neither entry is pinned yet, so index 1 is the second row's pin, the one for 跳板机.
        rule.onAllNodesWithContentDescription("置顶")[1].performClick()
        waitFor("常用")
        assertTrue(VaultRepository.entry("b")!!.pinned)
        // A smaller top means higher on screen, so the pinned entry now comes first.
        assertTrue(top("跳板机") < top("邮箱"))

        click("邮箱")
        waitFor("编辑")
        back()
        rule.onNodeWithContentDescription("新建条目").performClick()
        waitFor("新建条目")
    }

    @Test fun newEntryIsSeededByCategoryCheckedSavedAndEditedInPlace() {
        setUpVault()
        rule.onNodeWithContentDescription("新建条目").performClick()
        waitFor("网址")
        // Choosing the server category replaces the template fields: 主机 IP appears and 网址 goes.
        click("服务器凭据")
        waitFor("主机 IP")
        assertFalse(has("网址"))
        click("保存")
        // Saving without a name only shows a toast; nothing is stored.
        assertEquals("请填写名称", ShadowToast.getTextOfLatestToast())
        assertTrue(VaultRepository.activeEntries().isEmpty())

        field("名称").performTextInput("跳板机")
        // The first value field is 主机 IP.
        rule.onAllNodes(hasSetTextAction() and hasText("值"))[0].performTextInput("10.0.0.8")
        rule.onAllNodesWithContentDescription("删除")[1].performClick()       // 端口
        rule.onNode(hasText(" 添加字段")).tap()
        rule.onAllNodes(hasSetTextAction() and hasText("字段名")).onLast().performTextInput("口令")
        rule.onAllNodes(hasSetTextAction() and hasText("值")).onLast().performTextInput("s3cret")
        // Ticking the last field's checkbox marks it secret, which is the third Field argument.
        role(Role.Checkbox).onLast().tap()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("机房 B")
        // The first switch pins the entry and the last marks it sensitive, as the assertions below
        // show.
        role(Role.Switch).onFirst().tap()
        role(Role.Switch).onLast().tap()
        click("保存")
        waitFor("跳板机")

        val e = VaultRepository.activeEntries().single()
        assertEquals("SERVER", e.category)
        // 用户名 keeps its template value root, the empty password field stays secret, and the
        // removed port field is absent.
        assertEquals(listOf(Field("主机 IP", "10.0.0.8"), Field("用户名", "root"), Field("密码 / 私钥", "", true),
            Field("口令", "s3cret", true)), e.fields)
        assertEquals("机房 B", e.notes)
        assertTrue(e.pinned && e.sensitive)

        click("跳板机")
        click("编辑")
        field("名称").performTextClearance()
        field("名称").performTextInput("跳板机 2")
        click("保存")
        waitFor("跳板机 2")
        // Editing keeps the id and replaces the entry instead of adding a second one.
        assertEquals(e.id, VaultRepository.activeEntries().single { it.title == "跳板机 2" }.id)
        assertEquals(1, VaultRepository.activeEntries().size)
    }

    /**
     * Needed only for the last step, which reads the clipboard as a background app would.
     */
    @Config(shadows = [BackgroundClipboard::class])
    @Test fun detailMasksRevealsWhileHeldCopiesAndClearsTheClipboard() {
        setUpVault()
        seed(Entry("a", "邮箱", fields = listOf(Field("账号", "me@example.com"), Field("密码", "s3cret-pass", true))))
        click("邮箱")
        // The 11-character password is masked as 11 dots.
        waitFor("•".repeat(11))
        assertFalse(has("s3cret-pass"))
        val eye = rule.onNodeWithContentDescription("显示")
        eye.performTouchInput { down(center) }
        waitFor("s3cret-pass")
        eye.performTouchInput { up() }
        // One frame after release, the value is masked again.
        rule.mainClock.advanceTimeByFrame()
        assertFalse(has("s3cret-pass"))

        // Index 1 is the password's copy button; index 0 copies the account.
        rule.onAllNodesWithContentDescription("复制")[1].performClick()
        assertEquals("s3cret-pass", clipboardText())
        // The password is cleared between 29 and 31 s.
        pass(29)
        assertEquals("s3cret-pass", clipboardText())
        pass(2)
        assertNull(clipboardText())
        // Something copied meanwhile is left alone.
        rule.onAllNodesWithContentDescription("复制")[1].performClick()
        val cm = rule.activity.getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("", "other"))
        pass(31)
        assertEquals("other", clipboardText())
        // In the background the clip can't be read; the password is cleared all the same.
        rule.onAllNodesWithContentDescription("复制")[1].performClick()
        BackgroundClipboard.inBackground = true
        pass(31)
        BackgroundClipboard.inBackground = false
        // The app clears the clip even though it could not read it.
        assertNull(clipboardText())
    }

    @Test fun sensitiveEntryRevealsOnlyAfterTheMasterPassword() {
        setUpVault()
        seed(Entry("a", "网银", sensitive = true, fields = listOf(Field("密码", "s3cret-pass", true))))
        click("网银")
        rule.onNodeWithContentDescription("复制").performClick()
        // Copying a sensitive value first asks for the master password and leaves the clipboard
        // empty.
        waitFor("验证主密码")
        assertNull(clipboardText())
        rule.onNode(hasSetTextAction()).performTextInput("1234+5678*91")
        click("验证")
        waitFor("主密码不正确")
        // A wrong password keeps the gate closed.
        assertFalse(VaultRepository.sensitiveGateOpen())
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(MASTER)
        click("验证")
        waitFor("高敏感 · 查看需验密")
        rule.onNodeWithContentDescription("显示").performTouchInput { down(center) }
        waitFor("s3cret-pass")
    }

    @Test fun attachmentIsStoredEncryptedListedAndExportedAfterTheGate() {
        // 24 bytes repeated 40 times, 960 bytes in all.
        val content = "passport scan 0123456789".repeat(40).toByteArray()
        doc("passport.png").writeBytes(content)
        setUpVault()
        rule.onNodeWithContentDescription("新建条目").performClick()
        field("名称").performTextInput("证件")
        rule.onNode(hasText(" 添加图片/文件")).tap()
        answerPicker("passport.png")
        waitFor("passport.png")
        val blob = File(rule.activity.filesDir, "att").listFiles()!!.single()
        // Decoding as ISO-8859-1 maps one char to each byte, so the check looks for the plain text
        // anywhere in the blob file.
        assertFalse(String(blob.readBytes(), Charsets.ISO_8859_1).contains("passport scan"))
        role(Role.Switch).onLast().tap()      // 高敏感
        click("保存")
        click("证件")
        waitFor("附件 · 1")
        // 960 / 1024 + 1 = 1, so the size shows as 1 KB.
        waitFor("${content.size / 1024 + 1} KB")

        click("导出")
        // The entry is sensitive, so export also waits for the master password.
        waitFor("验证主密码")
        rule.onNode(hasSetTextAction()).performTextInput(MASTER)
        click("验证")
        click("导出")
        // The save picker suggests the attachment's original name, and the exported bytes equal
        // the imported ones.
        assertEquals("passport.png", answerPicker("out.png").getStringExtra(android.content.Intent.EXTRA_TITLE))
        assertArrayEquals(content, doc("out.png").readBytes())
    }
}

/** The clipboard as Android 10+ shows it to an app in the background: no clip can be read. */
@Implements(ClipboardManager::class)
class BackgroundClipboard : ShadowClipboardManager() {
    /**
     * While inBackground is set, every clip read gets null. The flag is a companion field shared
     * across tests, so a test that sets it resets it afterwards.
     */
    @Implementation override fun getPrimaryClip(): ClipData? = if (inBackground) null else super.getPrimaryClip()

    companion object { var inBackground = false }
}
