/*
 * Tests VaultContainer against files in a temporary folder by creating a container, unlocking it,
 * rewriting one slot and corrupting the file. The slot check treats the file as an 18-byte prefix
 * followed by SLOT_COUNT equal slots, then compares the raw bytes of the slot that was not
 * written.
 */
package com.tools.calc.crypto

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VaultContainerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Low memory and a single iteration keep each key derivation cheap.
     */
    private val kdf = Crypto.KdfParams(memKB = 64, iterations = 1, parallelism = 1)
    private val pw = "1234+5678*90".toByteArray()

    @Test fun wrongPasswordOpensNothingAndASavedSlotLeavesTheOther() {
        val file = File(tmp.root, "store.dat")
        val slot = VaultContainer.createNew(file, pw, "real".toByteArray(), kdf)
        // A password that differs only in its last character must give null, not an exception.
        assertNull(VaultContainer.unlock(file, "1234+5678*91".toByteArray()))

        val slotLen = ((file.length() - 18) / VaultContainer.SLOT_COUNT).toInt()
        val other = 1 - slot
        fun otherBytes() = file.readBytes().copyOfRange(18 + other * slotLen, 18 + (other + 1) * slotLen)
        val before = otherBytes()
        VaultContainer.saveSlot(file, slot, pw, "changed".toByteArray())
        assertArrayEquals(before, otherBytes())
        assertArrayEquals("changed".toByteArray(), VaultContainer.unlock(file, pw)!!.plaintext)
    }

    @Test fun badMagicAndOversizedPayloadAreRefused() {
        val file = File(tmp.root, "store.dat")
        VaultContainer.createNew(file, pw, "real".toByteArray(), kdf)
        // Overwriting the first byte must make unlock throw, unlike a wrong password.
        file.writeBytes(file.readBytes().also { it[0] = 'X'.code.toByte() })
        assertThrows(IllegalArgumentException::class.java) { VaultContainer.unlock(file, pw) }
        assertThrows(IllegalArgumentException::class.java) {
            VaultContainer.createNew(File(tmp.root, "big.dat"), pw, ByteArray(512 * 1024 - 3), kdf)
        }
    }
}
