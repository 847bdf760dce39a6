package com.tools.calc.crypto

import java.io.File
import java.nio.ByteBuffer

/**
 * Fixed-layout single-file vault container with TWO password-encrypted payload
 * slots; only one (chosen at random at creation) holds real data, the other is
 * indistinguishable random bytes.
 *
 * Layout:
 *   [ MAGIC "CALC" (4) ][ VERSION (1) ][ argon2 params: memKB(4) iter(4) par(4) ]
 *   [ SLOT_COUNT (1) ]
 *   then SLOT_COUNT fixed-size slots, each:
 *       [ salt (16) ][ nonce (12) ][ ciphertext+tag (fixed-size payload) ]
 *   Every slot's ciphertext decrypts to a fixed-size, random-padded plaintext so
 *   both slots are byte-for-byte the same size.
 *
 * Write-back re-encrypts a slot fully in memory then replaces the file via a
 * .tmp write and rename.
 */
object VaultContainer {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'A'.code.toByte(), 'L'.code.toByte(), 'C'.code.toByte())
    private const val VERSION = 1
    const val SLOT_COUNT = 2

    /** Real payload capacity per slot (after a 4-byte big-endian length prefix). */
    private const val SLOT_PLAIN_LEN = 512 * 1024 // 512 KiB
    /**
     * 524288 + 16 = 524304 bytes of ciphertext and tag.
     */
    private const val SLOT_CT_LEN = SLOT_PLAIN_LEN + Crypto.TAG_BITS / 8 // ciphertext incl. tag
    /**
     * 16 + 12 + 524304 = 524332 bytes per slot, so a full container is 18 + 2 × 524332 = 1048682
     * bytes.
     */
    private const val SLOT_LEN = Crypto.SALT_LEN + Crypto.NONCE_LEN + SLOT_CT_LEN
    // magic(4) + version(1) + memKB(4)+iter(4)+par(4) + slotCount(1)
    private const val HEADER_LEN = 4 + 1 + 12 + 1

    class SlotResult(
        val slotIndex: Int,
        val plaintext: ByteArray,
    )

    /** True if `file` exists and is at least as long as a full container. */
    fun exists(file: File): Boolean = file.exists() && file.length() >= HEADER_LEN + SLOT_COUNT * SLOT_LEN

    /** True if [raw] starts with the magic and is at least as long as a full container. */
    fun isContainer(raw: ByteArray): Boolean =
        raw.size >= HEADER_LEN + SLOT_COUNT * SLOT_LEN && runCatching { readKdf(raw) }.isSuccess

    /**
     * Create a brand-new container. The real payload goes into a randomly chosen
     * slot; the other slot is filled with random bytes of the identical length.
     * Slot assignment and which slot got real data are not revealed by the file.
     */
    fun createNew(
        file: File,
        realPassword: ByteArray,
        realPlaintext: ByteArray,
        kdf: Crypto.KdfParams = Crypto.KdfParams.DEFAULT,
    ): Int {
        // 256 byte values divide evenly by two, so each slot is chosen with equal odds.
        val realSlot = Crypto.randomBytes(1)[0].toInt().and(0xFF) % SLOT_COUNT
        val slots =
            Array(SLOT_COUNT) { i ->
                if (i == realSlot) {
                    // encodeSlot output and the random filler are both SLOT_LEN long, which
                    // writeFile relies on when copying each slot.
                    encodeSlot(realPassword, realPlaintext, kdf)
                } else {
                    // Random bytes of exactly the real slot's length.
                    Crypto.randomBytes(SLOT_LEN)
                }
            }
        writeFile(file, kdf, slots)
        return realSlot
    }

    /**
     * Unlock with `password`: trial-decrypt every slot. Returns the first slot
     * that authenticates, or null if neither does (wrong password).
     */
    fun unlock(
        file: File,
        password: ByteArray,
    ): SlotResult? {
        val raw = file.readBytes()
        val kdf = readKdf(raw)
        // repeat is inline, so the return inside it leaves unlock with the first slot that
        // authenticates.
        repeat(SLOT_COUNT) { i ->
            val off = HEADER_LEN + i * SLOT_LEN
            val salt = raw.copyOfRange(off, off + Crypto.SALT_LEN)
            val nonce = raw.copyOfRange(off + Crypto.SALT_LEN, off + Crypto.SALT_LEN + Crypto.NONCE_LEN)
            val ct = raw.copyOfRange(off + Crypto.SALT_LEN + Crypto.NONCE_LEN, off + SLOT_LEN)
            // Each slot carries its own salt, so the key is derived again for every slot tried.
            val key = Crypto.deriveKey(password, salt, kdf)
            try {
                val padded = Crypto.aeadDecrypt(key, nonce, ct)
                // The key is wiped on both the success and the failure path.
                Crypto.wipe(key)
                return SlotResult(i, unpad(padded))
            } catch (e: Exception) {
                Crypto.wipe(key)
                // tag mismatch (wrong password for this slot) — try next slot.
            }
        }
        return null
    }

    /**
     * Write `plaintext` into slot [slotIndex] under `password` with a fresh salt
     * and key, then replace the file.
     */
    fun saveSlot(
        file: File,
        slotIndex: Int,
        password: ByteArray,
        plaintext: ByteArray,
    ) {
        val raw = file.readBytes()
        val kdf = readKdf(raw)
        val newSlot = encodeSlot(password, plaintext, kdf)
        // Only this slot's bytes are replaced; the header and the other slot keep the bytes just
        // read.
        System.arraycopy(newSlot, 0, raw, HEADER_LEN + slotIndex * SLOT_LEN, SLOT_LEN)
        atomicWrite(file, raw)
    }

    // ---- internals --------------------------------------------------------

    /** Encrypt one slot: returns salt || nonce || ciphertext||tag at fixed SLOT_LEN. */
    private fun encodeSlot(
        password: ByteArray,
        plaintext: ByteArray,
        kdf: Crypto.KdfParams,
    ): ByteArray {
        // Four bytes are reserved for the length prefix, so the largest payload is 524284 bytes.
        require(plaintext.size <= SLOT_PLAIN_LEN - 4) { "vault payload too large" }
        val salt = Crypto.randomBytes(Crypto.SALT_LEN)
        val key = Crypto.deriveKey(password, salt, kdf)
        val padded = pad(plaintext)
        val nonceAndCt = Crypto.aeadEncrypt(key, padded)
        // padded holds the plaintext in the clear, so it is wiped along with the key.
        Crypto.wipe(key, padded)
        // nonceAndCt = nonce(12) || ct||tag. Re-pack as salt || nonce || ctTag.
        val out = ByteArray(SLOT_LEN)
        System.arraycopy(salt, 0, out, 0, Crypto.SALT_LEN)
        // nonceAndCt is 12 + 524304 = 524316 bytes, filling out exactly from offset 16 to
        // SLOT_LEN.
        System.arraycopy(nonceAndCt, 0, out, Crypto.SALT_LEN, nonceAndCt.size)
        return out
    }

    /** Pad plaintext to SLOT_PLAIN_LEN: 4-byte big-endian length + data + random fill. */
    private fun pad(data: ByteArray): ByteArray {
        // Starting from random bytes leaves the unused tail as random fill rather than zeros.
        val out = Crypto.randomBytes(SLOT_PLAIN_LEN)
        ByteBuffer.wrap(out).putInt(0, data.size)
        System.arraycopy(data, 0, out, 4, data.size)
        return out
    }

    private fun unpad(padded: ByteArray): ByteArray {
        val len = ByteBuffer.wrap(padded).getInt(0)
        // Rejects a length prefix that is negative or would read past the buffer.
        require(len >= 0 && len <= padded.size - 4) { "corrupt vault" }
        return padded.copyOfRange(4, 4 + len)
    }

    private fun writeFile(
        file: File,
        kdf: Crypto.KdfParams,
        slots: Array<ByteArray>,
    ) {
        val totalLen = HEADER_LEN + SLOT_COUNT * SLOT_LEN
        val buf = ByteArray(totalLen)
        var o = 0
        System.arraycopy(MAGIC, 0, buf, o, 4)
        o += 4
        buf[o++] = VERSION.toByte()
        putInt(buf, o, kdf.memKB)
        o += 4
        putInt(buf, o, kdf.iterations)
        o += 4
        putInt(buf, o, kdf.parallelism)
        o += 4
        buf[o++] = SLOT_COUNT.toByte()
        for (slot in slots) {
            System.arraycopy(slot, 0, buf, o, SLOT_LEN)
            o += SLOT_LEN
        }
        atomicWrite(file, buf)
    }

    private fun readKdf(raw: ByteArray): Crypto.KdfParams {
        require(raw.size >= HEADER_LEN) { "corrupt container" }
        for (i in MAGIC.indices) require(raw[i] == MAGIC[i]) { "bad magic" }
        // Offset 5 skips the 4-byte magic and the version byte.
        var o = 5
        val memKB = getInt(raw, o)
        o += 4
        val iter = getInt(raw, o)
        o += 4
        val par = getInt(raw, o)
        return Crypto.KdfParams(memKB, iter, par)
    }

    /** Write to .tmp then rename over the target (atomic on POSIX). */
    private fun atomicWrite(
        file: File,
        bytes: ByteArray,
    ) {
        // The temp file sits in the same directory so the rename stays on one file system.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            // Fallback: direct write.
            file.writeBytes(bytes)
            tmp.delete()
        }
    }

    private fun putInt(
        b: ByteArray,
        off: Int,
        v: Int,
    ) {
        // Big-endian, matching getInt and the ByteBuffer order used by pad; e.g. 32768 is written
        // as 00 00 80 00.
        b[off] = (v ushr 24).toByte()
        b[off + 1] = (v ushr 16).toByte()
        b[off + 2] = (v ushr 8).toByte()
        b[off + 3] = v.toByte()
    }

    private fun getInt(
        b: ByteArray,
        off: Int,
    ): Int =
        (b[off].toInt() and 0xFF shl 24) or
            (b[off + 1].toInt() and 0xFF shl 16) or
            (b[off + 2].toInt() and 0xFF shl 8) or
            (b[off + 3].toInt() and 0xFF)
}
