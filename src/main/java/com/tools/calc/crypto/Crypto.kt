/*
 * Derives a 32-byte key from a password and salt with Argon2id, then seals and opens data under
 * that key with ChaCha20-Poly1305. aeadEncrypt puts the 12-byte nonce before its output, so
 * callers must split off the first NONCE_LEN bytes before calling aeadDecrypt. One shared
 * SecureRandom supplies nonces and salts.
 */
package com.tools.calc.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Crypto core: Argon2id KDF + ChaCha20-Poly1305 AEAD over Bouncy Castle.
 * No android.* imports.
 */
object Crypto {
    const val KEY_LEN = 32
    const val NONCE_LEN = 12
    const val SALT_LEN = 16
    const val TAG_BITS = 128

    private val rng = SecureRandom()

    data class KdfParams(
        val memKB: Int,
        val iterations: Int,
        val parallelism: Int,
    ) {
        companion object {
            val DEFAULT = KdfParams(memKB = 32768, iterations = 3, parallelism = 1)
        }
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /**
     * The same password, salt and params always give the same key, so the salt must be stored next
     * to the data it protects.
     */
    fun deriveKey(password: ByteArray, salt: ByteArray, p: KdfParams): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(p.iterations)
            .withMemoryAsKB(p.memKB)
            .withParallelism(p.parallelism)
            .withSalt(salt)
            .build()
        val gen = Argon2BytesGenerator()
        gen.init(params)
        val key = ByteArray(KEY_LEN)
        // The key length comes from the array size, KEY_LEN.
        gen.generateBytes(password, key)
        return key
    }

    /** Encrypt; returns nonce || ciphertext||tag. */
    fun aeadEncrypt(
        key: ByteArray,
        plaintext: ByteArray,
        nonce: ByteArray = randomBytes(NONCE_LEN),
    ): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(true, AEADParameters(KeyParameter(key), TAG_BITS, nonce))
        // For encryption the output size is the plaintext plus the 16-byte tag, so 100 bytes of
        // plaintext give 116, and the result is 128 with the nonce.
        val out = ByteArray(c.getOutputSize(plaintext.size))
        var len = c.processBytes(plaintext, 0, plaintext.size, out, 0)
        len += c.doFinal(out, len)
        return nonce + out.copyOf(len)
    }

    /** Decrypt the pair produced by aeadEncrypt. Throws on tag mismatch. */
    fun aeadDecrypt(
        key: ByteArray,
        nonce: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(false, AEADParameters(KeyParameter(key), TAG_BITS, nonce))
        val out = ByteArray(c.getOutputSize(ciphertext.size))
        var len = c.processBytes(ciphertext, 0, ciphertext.size, out, 0)
        // doFinal checks the tag here and throws if it does not match, so no plaintext is
        // returned.
        len += c.doFinal(out, len)
        return out.copyOf(len)
    }

    /** Best-effort explicit wipe of byte arrays; null entries are skipped. */
    fun wipe(vararg arrays: ByteArray?) {
        // Zeroes each array in place.
        for (a in arrays) a?.fill(0)
    }
}
