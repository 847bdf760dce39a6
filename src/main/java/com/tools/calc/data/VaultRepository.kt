package com.tools.calc.data

import android.content.Context
import android.util.Base64
import com.tools.calc.crypto.Crypto
import com.tools.calc.crypto.VaultContainer
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The encrypted data store.
 *
 *  * The vault is a single file of password-encrypted slots (real + decoy,
 *    see [VaultContainer]). Each slot holds the whole [VaultData] JSON.
 *  * [VaultData] carries a random VMK; attachments are encrypted as individual
 *    blobs under the VMK.
 *
 * The password bytes are cached in memory while unlocked so any state
 * change can re-persist into the correct slot.
 */
object VaultRepository {

    /**
     * Unknown keys in stored JSON are skipped instead of failing the decode, and encodeDefaults
     * writes every field, including those still at their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private lateinit var storeFile: File
    private lateinit var attDir: File

    /**
     * Every field below is set together on unlock or create and cleared together in lock();
     * slotIndex is -1 while locked.
     */
    private var data: VaultData? = null // null == locked
    private var password: ByteArray? = null // cached password bytes while unlocked
    private var vmk: ByteArray? = null
    private var slotIndex: Int = -1

    /** True once the master password has been verified in this session. */
    private var sensitiveUnlocked: Boolean = false

    /**
     * Must run before any other member is used, since storeFile and attDir are lateinit and would
     * throw if read first.
     */
    fun init(ctx: Context) {
        storeFile = File(ctx.filesDir, "store.dat")
        attDir = File(ctx.filesDir, "att").apply { mkdirs() }
    }

    val isInitialized: Boolean get() = VaultContainer.exists(storeFile)
    val isUnlocked: Boolean get() = data != null

    /** Create the very first vault with [passwordBytes] and a fresh random VMK. */
    fun createVault(passwordBytes: ByteArray) {
        val v = Crypto.randomBytes(Crypto.KEY_LEN)
        val fresh = VaultData(vmk = Base64.encodeToString(v, Base64.NO_WRAP))
        val plaintext = json.encodeToString(VaultData.serializer(), fresh)
            .toByteArray(Charsets.UTF_8)
        slotIndex = VaultContainer.createNew(storeFile, passwordBytes, plaintext)
        data = fresh
        // Copies are kept so the caller may wipe its own array; lock() wipes these copies.
        password = passwordBytes.copyOf()
        vmk = v
    }

    /** Attempt unlock. On success the VaultData is held in memory. */
    fun unlock(passwordBytes: ByteArray): Boolean {
        val r = VaultContainer.unlock(storeFile, passwordBytes) ?: return false
        val parsed = json.decodeFromString(
            VaultData.serializer(),
            String(r.plaintext, Charsets.UTF_8)
        )
        data = parsed
        slotIndex = r.slotIndex
        password = passwordBytes.copyOf()
        vmk = Base64.decode(parsed.vmk, Base64.NO_WRAP)
        // The sensitive gate is closed on every unlock and must be reopened through
        // verifyMasterPassword.
        sensitiveUnlocked = false
        return true
    }

    fun lock() {
        // The bytes are overwritten before the references are dropped, so the password and VMK are
        // not left in memory.
        Crypto.wipe(password, vmk)
        password = null; vmk = null; data = null
        slotIndex = -1; sensitiveUnlocked = false
    }

    private fun persist() {
        // While locked this does nothing, so edits made after lock() are never written.
        val d = data ?: return
        val pw = password ?: return
        val plaintext = json.encodeToString(VaultData.serializer(), d)
            .toByteArray(Charsets.UTF_8)
        VaultContainer.saveSlot(storeFile, slotIndex, pw, plaintext)
    }

    // ---- sensitive gate ----------------------------------------------------

    /** Constant-time check of the Master Password; opens the sensitive gate. */
    fun verifyMasterPassword(input: ByteArray): Boolean {
        val pw = password ?: return false
        // Inputs of a different length simply compare as false.
        val ok = MessageDigest.isEqual(input, pw)
        if (ok) sensitiveUnlocked = true
        return ok
    }

    /** True if the gate was verified for this session. */
    fun sensitiveGateOpen(): Boolean = sensitiveUnlocked

    /** Pure comparison without opening the gate. */
    fun matchesMaster(input: ByteArray): Boolean {
        val pw = password ?: return false
        return MessageDigest.isEqual(input, pw)
    }

    // ---- queries -----------------------------------------------------------

    fun snapshot(): VaultData? = data
    fun settings(): Settings = data?.settings ?: Settings()
    fun activeEntries(): List<Entry> = data?.entries?.filter { it.deletedAt == null } ?: emptyList()
    fun recycledEntries(): List<Entry> = data?.entries?.filter { it.deletedAt != null } ?: emptyList()
    fun entry(id: String): Entry? = data?.entries?.firstOrNull { it.id == id }

    // ---- entry CRUD --------------------------------------------------------

    fun upsert(entry: Entry) {
        val d = data ?: return
        val now = System.currentTimeMillis()
        val list = d.entries.toMutableList()
        val idx = list.indexOfFirst { it.id == entry.id }
        if (idx >= 0) list[idx] = entry.copy(updatedAt = now)
        else list.add(entry.copy(createdAt = now, updatedAt = now))
        // The list is replaced with a new copy rather than changed in place, so a VaultData
        // returned earlier by snapshot() keeps its old contents.
        data = d.copy(entries = list)
        persist()
    }

    fun newEntryId(): String = UUID.randomUUID().toString()

    fun togglePin(id: String) {
        val e = entry(id) ?: return
        upsert(e.copy(pinned = !e.pinned))
    }

    fun moveToRecycle(id: String) {
        val e = entry(id) ?: return
        upsert(e.copy(deletedAt = System.currentTimeMillis()))
    }

    fun restore(id: String) {
        val e = entry(id) ?: return
        upsert(e.copy(deletedAt = null))
    }

    /** Permanently delete an entry and its attachment blobs. */
    fun purge(id: String) {
        val d = data ?: return
        entry(id)?.attachments?.forEach { deleteBlob(it.blobId) }
        data = d.copy(entries = d.entries.filterNot { it.id == id })
        persist()
    }

    /** Purge anything older than the configured retention. */
    fun sweepRecycle() {
        val d = data ?: return
        // The multiplication is done in Long. For 30 days the result is 2,592,000,000 ms, which is
        // larger than the Int maximum.
        val keepMs = settings().recycleBinDays.toLong() * 24 * 3600 * 1000
        val now = System.currentTimeMillis()
        // The comparison is strict, so an entry deleted exactly keepMs ago is kept until the next
        // sweep.
        val expired = d.entries.filter { it.deletedAt != null && now - it.deletedAt > keepMs }
        if (expired.isEmpty()) return
        // Blob files are deleted before the entries are removed, since each blobId is only
        // reachable through its entry.
        expired.forEach { e -> e.attachments.forEach { deleteBlob(it.blobId) } }
        data = d.copy(entries = d.entries - expired.toSet())
        persist()
    }

    fun updateSettings(s: Settings) {
        val d = data ?: return
        data = d.copy(settings = s)
        persist()
    }

    // ---- attachments -------------------------------------------------------

    /** Store an already-loaded attachment blob. */
    fun addAttachment(name: String, content: ByteArray): Attachment {
        val v = vmk ?: error("locked")
        // The hyphens are dropped, giving a 32-character hex name for the file.
        val blobId = UUID.randomUUID().toString().replace("-", "")
        // Nothing here adds the returned Attachment to an entry or persists data.
        File(attDir, "$blobId.bin").writeBytes(Crypto.aeadEncrypt(v, content))
        return Attachment(
            id = UUID.randomUUID().toString(),
            name = name,
            size = content.size.toLong(),
            blobId = blobId
        )
    }

    /** Read an attachment fully into memory. The blob is a 12-byte nonce followed by the ciphertext. */
    fun readAttachment(att: Attachment): ByteArray {
        val v = vmk ?: error("locked")
        val packed = File(attDir, "${att.blobId}.bin").readBytes()
        // A blob shorter than 12 bytes makes copyOfRange throw.
        val nonce = packed.copyOfRange(0, Crypto.NONCE_LEN)
        val ct = packed.copyOfRange(Crypto.NONCE_LEN, packed.size)
        return Crypto.aeadDecrypt(v, nonce, ct)
    }

    private fun deleteBlob(blobId: String) {
        File(attDir, "$blobId.bin").delete()
    }

    // ---- password / decoy --------------------------------------------------

    /** Re-key the active slot with a new master password. */
    fun changeMasterPassword(newPassword: ByteArray) {
        val d = data ?: return
        val plaintext = json.encodeToString(VaultData.serializer(), d)
            .toByteArray(Charsets.UTF_8)
        // The slot is written before the cached password is replaced, so if the save throws, the
        // cache still matches what is on disk.
        VaultContainer.saveSlot(storeFile, slotIndex, newPassword, plaintext)
        Crypto.wipe(password)
        password = newPassword.copyOf()
    }

    fun decoyExists(): Boolean = data?.decoyConfigured ?: false

    /**
     * Initialize the non-active slot with a decoy vault. The decoy vault gets a
     * fresh VMK and the given [seed] entries (empty list => empty vault).
     */
    fun setupDecoy(decoyPassword: ByteArray, seed: List<Entry>) {
        // Slots are 0 and 1, so this picks the slot not in use. For example, with slotIndex 0 the
        // decoy goes to slot 1.
        val other = 1 - slotIndex
        val v = Crypto.randomBytes(Crypto.KEY_LEN)
        val now = System.currentTimeMillis()
        val decoyData = VaultData(
            vmk = Base64.encodeToString(v, Base64.NO_WRAP),
            entries = seed.map { it.copy(createdAt = now, updatedAt = now) }
        )
        val plaintext = json.encodeToString(VaultData.serializer(), decoyData)
            .toByteArray(Charsets.UTF_8)
        VaultContainer.saveSlot(storeFile, other, decoyPassword, plaintext)
        // The decoy VMK is only stored inside the decoy slot and is not kept in memory.
        Crypto.wipe(v)
        val d = data ?: return
        data = d.copy(decoyConfigured = true)
        persist()
    }

    // ---- backup ------------------------------------------------------------

    /** Raw encrypted store bytes. */
    fun backupBytes(): ByteArray = storeFile.readBytes()

    /** False if [bytes] are no container (the vault is then left as it was) or the rename fails. */
    fun restoreFromBackup(bytes: ByteArray): Boolean {
        if (!VaultContainer.isContainer(bytes)) return false
        // Locking first clears the password, so a later persist() cannot overwrite the restored
        // file with the old vault.
        lock()
        val tmp = File(storeFile.parentFile, "store.restore")
        tmp.writeBytes(bytes)
        return tmp.renameTo(storeFile)
    }
}
