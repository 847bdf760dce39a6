/*
 * Covers the recycle bin. A long press on the detail screen moves an entry to the bin. The bin
 * restores one entry and purges another together with its attachment file. Unlocking purges
 * entries deleted longer ago than the retention period. deleted() puts bin entries straight into
 * the repository, each with a stored attachment, and returns the blob file so tests can check that
 * purging removes it.
 */
package com.tools.calc

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.tools.calc.data.Entry
import com.tools.calc.data.VaultRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecycleBinTest : AppTest() {
    /**
     * 86,400,000 ms.
     */
    private val day = 24 * 3600 * 1000L

    /** An entry deleted [daysAgo] days ago, with one attachment; returns its blob file. */
    private fun deleted(id: String, daysAgo: Int): File {
        val att = VaultRepository.addAttachment("$id.txt", "secret $id".toByteArray())
        // deletedAt is set in the past, so 31 days ago is 31 × 86,400,000 ms before now.
        VaultRepository.upsert(Entry(id, "条目 $id", attachments = listOf(att), deletedAt = System.currentTimeMillis() - daysAgo * day))
        return File(rule.activity.filesDir, "att/${att.blobId}.bin").also { assertTrue(it.exists()) }
    }

    @Test fun longPressOnDetailMovesTheEntryToTheBin() {
        setUpVault()
        seed(Entry("a", "邮箱"))
        click("邮箱")
        // A plain tap only shows the long-press hint and leaves deletedAt null.
        rule.onNodeWithText("长按移入回收站").performTouchInput { click() }
        waitFor("请长按确认")
        assertNull(VaultRepository.entry("a")!!.deletedAt)
        rule.onNodeWithText("长按移入回收站").performTouchInput { longClick() }
        waitFor(EMPTY_LIST)
        assertNotNull(VaultRepository.entry("a")!!.deletedAt)
    }

    @Test fun binRestoresOneEntryAndPurgesTheOtherWithItsFile() {
        setUpVault()
        deleted("a", 1)
        val blobB = deleted("b", 1)
        click("设置")
        click("回收站")
        waitFor("条目 b")
        // The first restore button belongs to "a", as the assertion below shows.
        rule.onAllNodes(hasText("恢复") and hasClickAction())[0].performClick()
        rule.waitForIdle()
        assertNull(VaultRepository.entry("a")!!.deletedAt)
        rule.onNodeWithText("长按彻底删除").performTouchInput { longClick() }
        waitFor("回收站是空的")
        assertNull(VaultRepository.entry("b"))
        assertFalse(blobB.exists())
        back()
        // Backing out to the calculator locks the vault, and "a" must still be listed after
        // unlocking.
        back()
        waitFor("÷")
        unlock()
        waitFor("条目 a")
    }

    @Test fun unlockPurgesOnlyEntriesPastTheRetention() {
        setUpVault()
        val old = deleted("old", 31)
        val young = deleted("young", 29)
        back()
        // The purge happens during unlock: 31 days is past the default retention, while 29 days is
        // within it.
        unlock()
        assertNull(VaultRepository.entry("old"))
        assertFalse(old.exists())
        assertNotNull(VaultRepository.entry("young"))
        assertTrue(young.exists())
        assertEquals(1, VaultRepository.recycledEntries().size)
    }
}
