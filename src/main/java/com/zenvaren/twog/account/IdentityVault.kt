/*
 * Keeps one X25519 identity private key in SharedPreferences, encrypted under an AES-256-GCM key
 * held in the Android Keystore. getOrCreatePending generates a key and stores it in pending slots.
 * commitPending moves that ciphertext into active slots together with the server-issued user code,
 * device ID and epoch. withPrivateKey decrypts the active key, checks that it still derives the
 * stored public key, lends it to a block and then zeroes it. Every public method is synchronized
 * on the instance, and the private helpers rely on that lock. Decryption works only if the AAD
 * string is rebuilt byte for byte, so the mode, request ID and public key are stored next to each
 * ciphertext.
 */
package com.zenvaren.twog.account

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import com.zenvaren.twog.core.NativeCore
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * keyAlias and preferencesName default to the companion constants, and changing either one leaves
 * any existing record unreachable.
 */
class IdentityVault(
    context: Context,
    private val keyAlias: String = DEFAULT_KEY_ALIAS,
    private val preferencesName: String = DEFAULT_PREFERENCES
) {
    /**
     * Only the application context is kept, so the vault does not keep a reference to the context
     * that was passed in.
     */
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    /**
     * Source of fresh 32-byte X25519 private keys for both the self check and pending identities.
     */
    private val random = SecureRandom()

    @Synchronized
    fun readMetadata(): AccountIdentityMetadata? {
        // Returns null only when no active user code is stored; any other missing or malformed
        // field throws instead of returning partial metadata.
        if (!preferences.contains(ACTIVE_USER_CODE)) return null
        val userCode = requiredString(ACTIVE_USER_CODE).also(::requireUserCode)
        val deviceId = requiredString(ACTIVE_DEVICE_ID).also(::requireDeviceId)
        // A missing epoch reads as 0, and the next line rejects it.
        val epoch = preferences.getInt(ACTIVE_EPOCH, 0)
        if (epoch <= 0) throw IdentityVaultException("Stored identity epoch is invalid")
        val publicKeyHex = requiredString(ACTIVE_PUBLIC_KEY).also(::requirePublicKey)
        val metadata = AccountIdentityMetadata(userCode, deviceId, epoch, publicKeyHex)
        // Ciphertext, IV, mode and request ID are not returned, but they are checked here so that
        // a record withPrivateKey could not open is reported as broken now.
        requiredString(ACTIVE_CIPHERTEXT)
        requiredString(ACTIVE_IV)
        requiredString(ACTIVE_MODE)
        requireRequestId(requiredString(ACTIVE_REQUEST_ID))
        return metadata
    }

    /**
     * Derives a public key from a throwaway private key with the native X25519
     * code and runs it through an Android Keystore AES-GCM round trip.
     * Returns a human-readable storage summary; the throwaway key is wiped
     * before returning.
     */
    @Synchronized
    fun selfCheck(): String {
        val privateKey = ByteArray(KEY_BYTES)
        random.nextBytes(privateKey)
        val publicKey = NativeCore.nativeX25519PublicKey(privateKey)
        try {
            check(publicKey.size == KEY_BYTES)
            val probe = "h2g-keystore-self-check-v1".toByteArray(StandardCharsets.UTF_8)
            // The probe string serves only as the AAD, and the encrypted blob is discarded. This
            // also creates the Keystore key on first use.
            val blob = encrypt(privateKey, probe)
            val decrypted = decrypt(blob.ciphertext, blob.iv, probe)
            try {
                if (!MessageDigest.isEqual(privateKey, decrypted)) {
                    throw IdentityVaultException("Android Keystore round trip failed")
                }
            } finally {
                decrypted.fill(0)
            }
            return if (isHardwareBacked()) {
                "Android Keystore · hardware-backed AES-256-GCM"
            } else {
                "Android Keystore · protected AES-256-GCM"
            }
        } catch (error: IdentityVaultException) {
            // Vault errors pass through unchanged, while Keystore and native failures are wrapped
            // with a single message.
            throw error
        } catch (error: Exception) {
            throw IdentityVaultException("Android Keystore is unavailable", error)
        } finally {
            privateKey.fill(0)
            publicKey.fill(0)
        }
    }

    /**
     * Idempotent per mode and request ID: a retry with the same pair returns the stored public key
     * after checking that the stored key still decrypts and derives it. Any other pair discards
     * the old pending record and generates a new one.
     */
    @Synchronized
    fun getOrCreatePending(mode: AccountMode, requestId: String): PendingIdentity {
        requireRequestId(requestId)
        val storedMode = preferences.getString(PENDING_MODE, null)
        val storedRequest = preferences.getString(PENDING_REQUEST_ID, null)
        if (storedMode == mode.name && storedRequest == requestId) {
            val pending = PendingIdentity(mode, requestId, requiredString(PENDING_PUBLIC_KEY).also(::requirePublicKey))
            verifyPendingPrivateKey(pending)
            return pending
        }

        // Clearing first means that a failure below leaves no pending record at all, rather than
        // one that belongs to an earlier request.
        clearPendingLocked()
        val privateKey = ByteArray(KEY_BYTES)
        random.nextBytes(privateKey)
        val publicKey = NativeCore.nativeX25519PublicKey(privateKey)
        try {
            if (publicKey.size != KEY_BYTES) {
                throw IdentityVaultException("Native X25519 returned an invalid public key")
            }
            val publicKeyHex = publicKey.toHex()
            val pending = PendingIdentity(mode, requestId, publicKeyHex)
            // The AAD binds the ciphertext to mode, request ID and public key, so editing any of
            // those stored fields makes decryption fail.
            val blob = encrypt(privateKey, aadFor(pending))
            // commit writes synchronously and returns false on failure, which is turned into an
            // exception.
            if (
                !preferences.edit()
                    .putString(PENDING_MODE, mode.name)
                    .putString(PENDING_REQUEST_ID, requestId)
                    .putString(PENDING_PUBLIC_KEY, publicKeyHex)
                    .putString(PENDING_IV, blob.iv.toBase64())
                    .putString(PENDING_CIPHERTEXT, blob.ciphertext.toBase64())
                    .commit()
            ) {
                throw IdentityVaultException("Could not persist pending identity")
            }
            return pending
        } catch (error: IdentityVaultException) {
            throw error
        } catch (error: Exception) {
            throw IdentityVaultException("Could not protect the identity key", error)
        } finally {
            // The private key is zeroed whatever the outcome; the returned PendingIdentity carries
            // only the public hex.
            privateKey.fill(0)
            publicKey.fill(0)
        }
    }

    /**
     * Validates the server-issued values, requires a pending record for exactly this mode and
     * request, and re-verifies its key. It then copies the IV and ciphertext unchanged into the
     * active slots. No re-encryption is needed because withPrivateKey rebuilds the same AAD from
     * the same mode, request ID and public key. Any existing active identity is overwritten.
     */
    @Synchronized
    fun commitPending(
        mode: AccountMode,
        requestId: String,
        userCode: String,
        deviceId: String,
        identityEpoch: Int
    ): AccountIdentityMetadata {
        requireUserCode(userCode)
        requireDeviceId(deviceId)
        requireRequestId(requestId)
        if (identityEpoch <= 0) throw IdentityVaultException("Invalid identity epoch")
        val pending = pendingFor(mode, requestId)
        verifyPendingPrivateKey(pending)
        val ciphertext = requiredString(PENDING_CIPHERTEXT)
        val iv = requiredString(PENDING_IV)
        // A single editor writes the active fields and removes the pending ones, so one commit
        // covers both changes.
        val committed = preferences.edit()
            .putString(ACTIVE_USER_CODE, userCode)
            .putString(ACTIVE_DEVICE_ID, deviceId)
            .putInt(ACTIVE_EPOCH, identityEpoch)
            .putString(ACTIVE_PUBLIC_KEY, pending.publicKeyHex)
            .putString(ACTIVE_MODE, mode.name)
            .putString(ACTIVE_REQUEST_ID, requestId)
            .putString(ACTIVE_IV, iv)
            .putString(ACTIVE_CIPHERTEXT, ciphertext)
            .remove(PENDING_MODE)
            .remove(PENDING_REQUEST_ID)
            .remove(PENDING_PUBLIC_KEY)
            .remove(PENDING_IV)
            .remove(PENDING_CIPHERTEXT)
            .commit()
        if (!committed) throw IdentityVaultException("Could not commit the verified identity")
        return AccountIdentityMetadata(userCode, deviceId, identityEpoch, pending.publicKeyHex)
    }

    /**
     * The block runs while the vault lock is held, and the array it receives is zeroed once the
     * block returns or throws. A block that keeps or returns that array will later see only zeros.
     */
    @Synchronized
    fun <T> withPrivateKey(block: (ByteArray) -> T): T {
        val metadata = readMetadata() ?: throw IdentityVaultException("No verified identity is stored")
        val mode = parseMode(requiredString(ACTIVE_MODE))
        val requestId = requiredString(ACTIVE_REQUEST_ID).also(::requireRequestId)
        // Rebuilt only to recreate the AAD that was used when this key was encrypted as a pending
        // identity.
        val pending = PendingIdentity(mode, requestId, metadata.publicKeyHex)
        val privateKey = decryptStored(
            ciphertextBase64 = requiredString(ACTIVE_CIPHERTEXT),
            ivBase64 = requiredString(ACTIVE_IV),
            aad = aadFor(pending)
        )
        try {
            verifyDerivedPublic(privateKey, metadata.publicKeyHex)
            return block(privateKey)
        } finally {
            privateKey.fill(0)
        }
    }

    @Synchronized
    fun clearPending() {
        clearPendingLocked()
    }

    /**
     * Removes only the active fields. The pending record and the Keystore key stay, readMetadata
     * then returns null, and masterKey may create a key again.
     */
    @Synchronized
    fun invalidateActiveIdentity() {
        val cleared = preferences.edit()
            .remove(ACTIVE_USER_CODE)
            .remove(ACTIVE_DEVICE_ID)
            .remove(ACTIVE_EPOCH)
            .remove(ACTIVE_PUBLIC_KEY)
            .remove(ACTIVE_MODE)
            .remove(ACTIVE_REQUEST_ID)
            .remove(ACTIVE_IV)
            .remove(ACTIVE_CIPHERTEXT)
            .commit()
        if (!cleared) throw IdentityVaultException("Could not invalidate the stale identity")
    }

    /** Test-only cleanup of the stored preferences and the Keystore key. */
    @Synchronized
    internal fun deleteAllForTests() {
        preferences.edit().clear().commit()
        val keyStore = keyStore()
        if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
    }

    /**
     * Throws if the stored pending mode or request ID is missing or differs from the caller's
     * values.
     */
    private fun pendingFor(mode: AccountMode, requestId: String): PendingIdentity {
        if (
            requiredString(PENDING_MODE) != mode.name ||
            requiredString(PENDING_REQUEST_ID) != requestId
        ) {
            throw IdentityVaultException("Pending identity does not match this request")
        }
        return PendingIdentity(mode, requestId, requiredString(PENDING_PUBLIC_KEY).also(::requirePublicKey))
    }

    private fun verifyPendingPrivateKey(pending: PendingIdentity) {
        val privateKey = decryptStored(
            requiredString(PENDING_CIPHERTEXT),
            requiredString(PENDING_IV),
            aadFor(pending)
        )
        try {
            verifyDerivedPublic(privateKey, pending.publicKeyHex)
        } finally {
            privateKey.fill(0)
        }
    }

    /**
     * Checking that the decrypted bytes derive the recorded public key confirms they are the key
     * whose public half was stored. Both temporary arrays are zeroed afterwards.
     */
    private fun verifyDerivedPublic(privateKey: ByteArray, expectedHex: String) {
        if (privateKey.size != KEY_BYTES) {
            throw IdentityVaultException("Stored private key has an invalid size")
        }
        val expected = expectedHex.hexToBytes()
        val derived = NativeCore.nativeX25519PublicKey(privateKey)
        try {
            if (derived.size != KEY_BYTES || !MessageDigest.isEqual(expected, derived)) {
                throw IdentityVaultException("Stored identity key validation failed")
            }
        } finally {
            expected.fill(0)
            derived.fill(0)
        }
    }

    /**
     * No IV is passed because randomized encryption is required, so the Keystore picks it. GCM
     * appends a 16-byte tag, so a 32-byte key becomes 48 bytes, and output that is not longer than
     * the input is rejected.
     */
    private fun encrypt(plaintext: ByteArray, aad: ByteArray): EncryptedBlob {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        val iv = cipher.iv
        if (iv.isEmpty() || ciphertext.size <= plaintext.size) {
            ciphertext.fill(0)
            throw IdentityVaultException("Android Keystore returned invalid ciphertext")
        }
        return EncryptedBlob(iv, ciphertext)
    }

    /**
     * Any decoding or decryption error, including a failed tag check, surfaces as one
     * IdentityVaultException.
     */
    private fun decryptStored(ciphertextBase64: String, ivBase64: String, aad: ByteArray): ByteArray {
        val ciphertext = ciphertextBase64.fromBase64()
        val iv = ivBase64.fromBase64()
        try {
            return decrypt(ciphertext, iv, aad)
        } catch (error: Exception) {
            throw IdentityVaultException("Encrypted identity could not be opened", error)
        } finally {
            ciphertext.fill(0)
            iv.fill(0)
        }
    }

    private fun decrypt(ciphertext: ByteArray, iv: ByteArray, aad: ByteArray): ByteArray {
        // Rejects IVs outside 12 to 16 bytes and ciphertext shorter than 48 bytes (a 32-byte key
        // plus a 16-byte tag) before touching the Keystore.
        if (iv.size !in 12..16 || ciphertext.size < KEY_BYTES + GCM_TAG_BYTES) {
            throw IdentityVaultException("Encrypted identity record is malformed")
        }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(ciphertext)
    }

    /**
     * If the alias is missing while an active ciphertext exists, a new key is refused because a
     * fresh key could never open that ciphertext. Otherwise a 256-bit GCM key is generated under
     * the alias.
     */
    private fun masterKey(): SecretKey {
        val existing = keyStore().getKey(keyAlias, null) as? SecretKey
        if (existing != null) return existing
        if (preferences.contains(ACTIVE_CIPHERTEXT)) {
            throw IdentityVaultException("The Android Keystore key for this account is missing; use account recovery")
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * Reports false on any error, including errors raised by masterKey.
     */
    private fun isHardwareBacked(): Boolean {
        return try {
            val key = masterKey()
            val keyInfo = SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            keyInfo.isInsideSecureHardware
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each call gets a new KeyStore instance, and load(null) must run before it can be queried.
     */
    private fun keyStore(): KeyStore {
        return KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    /**
     * Touches only the pending fields, so the active identity is unaffected.
     */
    private fun clearPendingLocked() {
        preferences.edit()
            .remove(PENDING_MODE)
            .remove(PENDING_REQUEST_ID)
            .remove(PENDING_PUBLIC_KEY)
            .remove(PENDING_IV)
            .remove(PENDING_CIPHERTEXT)
            .commit()
    }

    /**
     * An empty stored string is treated the same as a missing one.
     */
    private fun requiredString(key: String): String =
        preferences.getString(key, null)?.takeIf(String::isNotEmpty)
            ?: throw IdentityVaultException("Encrypted identity record is incomplete")

    /**
     * The AAD joins a fixed prefix, the mode name, the request ID and the public key hex with "|".
     * Any change to this format makes every stored ciphertext undecryptable.
     */
    private fun aadFor(pending: PendingIdentity): ByteArray =
        "holographic2g-identity-v1|${pending.mode.name}|${pending.requestId}|${pending.publicKeyHex}"
            .toByteArray(StandardCharsets.UTF_8)

    /**
     * Unknown stored names become an IdentityVaultException, so callers only need to handle the
     * vault's own exception type.
     */
    private fun parseMode(value: String): AccountMode = try {
        AccountMode.valueOf(value)
    } catch (error: IllegalArgumentException) {
        throw IdentityVaultException("Stored identity mode is invalid", error)
    }

    private fun requireRequestId(value: String) {
        if (!REQUEST_ID.matches(value)) throw IdentityVaultException("Invalid account request ID")
    }

    private fun requirePublicKey(value: String) {
        if (!PUBLIC_KEY.matches(value)) throw IdentityVaultException("Invalid identity public key")
    }

    private fun requireDeviceId(value: String) {
        if (!DEVICE_ID.matches(value)) throw IdentityVaultException("Invalid device ID")
    }

    private fun requireUserCode(value: String) {
        if (!USER_CODE.matches(value)) throw IdentityVaultException("Invalid user code")
    }

    private data class EncryptedBlob(val iv: ByteArray, val ciphertext: ByteArray)

    companion object {
        private const val DEFAULT_PREFERENCES = "holographic2g_identity_v1"
        private const val DEFAULT_KEY_ALIAS = "com.zenvaren.twog.identity.wrap.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * 128 bits equals the 16 bytes in GCM_TAG_BYTES, and the two values must stay consistent.
         */
        private const val GCM_TAG_BITS = 128
        private const val GCM_TAG_BYTES = 16
        private const val KEY_BYTES = 32

        private const val ACTIVE_USER_CODE = "active_user_code"
        private const val ACTIVE_DEVICE_ID = "active_device_id"
        private const val ACTIVE_EPOCH = "active_epoch"
        private const val ACTIVE_PUBLIC_KEY = "active_public_key"
        private const val ACTIVE_MODE = "active_mode"
        private const val ACTIVE_REQUEST_ID = "active_request_id"
        private const val ACTIVE_IV = "active_private_iv"
        private const val ACTIVE_CIPHERTEXT = "active_private_ciphertext"

        private const val PENDING_MODE = "pending_mode"
        private const val PENDING_REQUEST_ID = "pending_request_id"
        private const val PENDING_PUBLIC_KEY = "pending_public_key"
        private const val PENDING_IV = "pending_private_iv"
        private const val PENDING_CIPHERTEXT = "pending_private_ciphertext"

        /**
         * Request IDs and device IDs are 32 lowercase hex characters (16 bytes), and public keys
         * are 64 (32 bytes). User codes look like H2G-XXXX-XXXX, with an alphabet that excludes I,
         * O, 0 and 1.
         */
        private val REQUEST_ID = Regex("^[0-9a-f]{32}$")
        private val PUBLIC_KEY = Regex("^[0-9a-f]{64}$")
        private val DEVICE_ID = Regex("^[0-9a-f]{32}$")
        private val USER_CODE = Regex("^H2G-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")
    }
}

/**
 * Produces two lowercase hex digits per byte, for example -1 becomes "ff", which matches the
 * PUBLIC_KEY pattern.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}

/**
 * Turns each pair of digits into one byte, so "0aff" gives 10 and -1. An odd length fails require,
 * and callers only pass hex that has already matched PUBLIC_KEY.
 */
private fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0)
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * NO_WRAP keeps the stored value on a single line with no line breaks.
 */
private fun ByteArray.toBase64(): String =
    Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * Malformed Base64 is reported as a vault error instead of an IllegalArgumentException.
 */
private fun String.fromBase64(): ByteArray = try {
    Base64.decode(this, Base64.NO_WRAP)
} catch (error: IllegalArgumentException) {
    throw IdentityVaultException("Encrypted identity encoding is invalid", error)
}
