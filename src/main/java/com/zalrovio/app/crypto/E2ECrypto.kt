/*
 * Provides end-to-end encryption built on a single X25519 identity key pair, which is stored
 * through an EncryptedFile under a keystore master key. Keys for one peer come from X25519
 * agreement followed by HKDF-SHA256, group keys come from a password through PBKDF2, and both
 * kinds of key encrypt with AES-GCM. init must run before any call that reads the identity fields
 * (myPublicKeyBase64, encrypt, decrypt, encodeQrPayload), or the lateinit access throws. QR
 * helpers build and parse pipe-separated strings of four fields, with text fields in URL-safe
 * base64.
 */
package com.zalrovio.app.crypto

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * A singleton object, so the identity keys and session cache are shared by every caller in the
 * process.
 */
object E2ECrypto {

    private const val HKDF_INFO = "aeso-e2e-v1"
    private const val GCM_TAG_LENGTH_BITS = 128

    private const val QR_PREFIX = "AESOQR1"
    /**
     * Public keys and QR text fields use these flags, while IVs and ciphertexts use the standard
     * NO_WRAP alphabet, so each decode must use the same flags as its encode.
     */
    private const val QR_BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    private const val GROUP_QR_PREFIX = "AESOGROUPQR1"
    private const val GROUP_CANARY_PLAINTEXT = "AESO_GROUP_CHECK"
    /**
     * Changing this count changes every derived group key, so existing canaries and group messages
     * would no longer decrypt.
     */
    private const val GROUP_PBKDF2_ITERATIONS = 150_000

    /**
     * Keyed by the exact base64 string, so the same key encoded differently derives again under a
     * second entry; nothing shown removes entries.
     */
    private val sessionKeyCache = ConcurrentHashMap<String, SecretKeySpec>()

    private lateinit var identityPrivateKey: X25519PrivateKeyParameters
    private lateinit var identityPublicKey: X25519PublicKeyParameters

    fun init(context: Context) {
        // Repeated calls return at once, so the identity is loaded or created only once per
        // process.
        if (::identityPrivateKey.isInitialized) return

        // getOrCreate returns a keystore alias string, which is passed on as masterKeyAlias.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val encKeyFile = File(context.filesDir, "e2e_identity.enc")
        val legacyKeyFile = File(context.filesDir, "e2e_identity.key")

        // If only the plain file exists, its trimmed text is rewritten into the encrypted file and
        // the plain file is deleted, so the branch below then reads it.
        if (!encKeyFile.exists() && legacyKeyFile.exists()) {
            val legacyValue = legacyKeyFile.readText().trim()
            writeEncryptedString(context, masterKey, encKeyFile, legacyValue)
            legacyKeyFile.delete()
        }

        // The stored text is standard base64 of the 32 raw private key bytes.
        val privateBytes = if (encKeyFile.exists()) {
            val stored = readEncryptedString(context, masterKey, encKeyFile)
            Base64.decode(stored, Base64.NO_WRAP)
        } else {
            val generator = X25519KeyPairGenerator()
            generator.init(X25519KeyGenerationParameters(SecureRandom()))
            val keyPair = generator.generateKeyPair()
            identityPrivateKey = keyPair.private as X25519PrivateKeyParameters
            val rawBytes = ByteArray(X25519PrivateKeyParameters.KEY_SIZE)
            identityPrivateKey.encode(rawBytes, 0)
            val encoded = Base64.encodeToString(rawBytes, Base64.NO_WRAP)
            writeEncryptedString(context, masterKey, encKeyFile, encoded)
            identityPublicKey = identityPrivateKey.generatePublicKey()
            return
        }

        identityPrivateKey = X25519PrivateKeyParameters(privateBytes, 0)
        identityPublicKey = identityPrivateKey.generatePublicKey()
    }

    private fun writeEncryptedString(
        context: Context,
        masterKeyAlias: String,
        file: File,
        content: String
    ) {
        // EncryptedFile refuses to open output over an existing file, so the old file is removed
        // first.
        if (file.exists()) file.delete()
        val encryptedFile = EncryptedFile.Builder(
            file,
            context,
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
        encryptedFile.openFileOutput().use { output ->
            output.write(content.toByteArray(Charsets.UTF_8))
        }
    }

    private fun readEncryptedString(
        context: Context,
        masterKeyAlias: String,
        file: File
    ): String {
        val encryptedFile = EncryptedFile.Builder(
            file,
            context,
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
        // Reads and decrypts the whole file into memory.
        val bytes = encryptedFile.openFileInput().use { input -> input.readBytes() }
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * 32 key bytes in unpadded URL-safe base64 give 43 characters (32·8/6 ≈ 42.7, rounded up).
     */
    fun myPublicKeyBase64(): String {
        val rawBytes = ByteArray(X25519PublicKeyParameters.KEY_SIZE)
        identityPublicKey.encode(rawBytes, 0)
        return Base64.encodeToString(rawBytes, QR_BASE64_FLAGS)
    }

    private fun deriveSessionKey(peerPublicKeyBase64: String): SecretKeySpec {
        // A cached key skips decoding, agreement and HKDF.
        sessionKeyCache[peerPublicKeyBase64]?.let { return it }

        val peerBytes = Base64.decode(peerPublicKeyBase64, QR_BASE64_FLAGS)
        val peerPublic = X25519PublicKeyParameters(peerBytes, 0)

        val agreement = X25519Agreement()
        agreement.init(identityPrivateKey)

        val sharedSecret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(peerPublic, sharedSecret, 0)

        val hkdf = HKDFBytesGenerator(SHA256Digest())
        val info = HKDF_INFO.toByteArray(Charsets.UTF_8)
        // No salt and a fixed info string, so both peers derive the same key from the symmetric
        // shared secret.
        hkdf.init(HKDFParameters(sharedSecret, null, info))

        // 32 bytes gives an AES-256 key.
        val derivedKeyBytes = ByteArray(32)
        hkdf.generateBytes(derivedKeyBytes, 0, derivedKeyBytes.size)

        val key = SecretKeySpec(derivedKeyBytes, "AES")
        // If another thread stored a key first, that one is returned, so callers end up using a
        // single cached instance.
        return sessionKeyCache.putIfAbsent(peerPublicKeyBase64, key) ?: key
    }

    /**
     * Both fields are standard base64 without line wrapping.
     */
    data class Encrypted(val ivBase64: String, val cipherTextBase64: String)

    fun encrypt(peerPublicKeyBase64: String, plainText: String): Encrypted {
        val key = deriveSessionKey(peerPublicKeyBase64)
        return encryptWithKey(key, plainText)
    }

    fun decrypt(peerPublicKeyBase64: String, ivBase64: String, cipherTextBase64: String): String {
        val key = deriveSessionKey(peerPublicKeyBase64)
        return decryptWithKey(key, ivBase64, cipherTextBase64)
    }

    /**
     * The group id UTF-8 bytes act as the salt, so one password gives different keys for different
     * groups; the 256-bit result is not cached and costs 150,000 iterations on each call.
     */
    fun deriveGroupKey(password: String, groupId: String): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(
            password.toCharArray(),
            groupId.toByteArray(Charsets.UTF_8),
            GROUP_PBKDF2_ITERATIONS,
            256
        )
        val secret = factory.generateSecret(spec)
        return SecretKeySpec(secret.encoded, "AES")
    }

    fun encryptGroupMessage(groupKey: SecretKeySpec, plainText: String): Encrypted =
        encryptWithKey(groupKey, plainText)

    fun decryptGroupMessage(
        groupKey: SecretKeySpec,
        ivBase64: String,
        cipherTextBase64: String
    ): String = decryptWithKey(groupKey, ivBase64, cipherTextBase64)

    /**
     * Produces "iv:ciphertext"; the standard base64 alphabet has no ':', so verifyGroupCanary can
     * split it into exactly two parts.
     */
    fun makeGroupCanary(groupKey: SecretKeySpec): String {
        val encrypted = encryptWithKey(groupKey, GROUP_CANARY_PLAINTEXT)
        return "${encrypted.ivBase64}:${encrypted.cipherTextBase64}"
    }

    fun verifyGroupCanary(groupKey: SecretKeySpec, canary: String): Boolean {
        // A blank canary is treated as a match.
        if (canary.isBlank()) return true // no canary stored; accept
        // A wrong key fails the GCM tag check and bad base64 fails decoding; both exceptions
        // become false.
        return try {
            val parts = canary.split(":")
            if (parts.size != 2) return false
            val plain = decryptWithKey(groupKey, parts[0], parts[1])
            plain == GROUP_CANARY_PLAINTEXT
        } catch (e: Exception) {
            false
        }
    }

    private fun encryptWithKey(key: SecretKeySpec, plainText: String): Encrypted {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A fresh random 12-byte IV is used per call; the 128-bit tag adds 16 bytes, so the
        // 16-byte canary text becomes 32 ciphertext bytes (44 base64 chars).
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val cipherBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Encrypted(
            ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP),
            cipherTextBase64 = Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
        )
    }

    private fun decryptWithKey(
        key: SecretKeySpec,
        ivBase64: String,
        cipherTextBase64: String
    ): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val cipherBytes = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
        // doFinal checks the tag and throws on a mismatch, so altered data never returns
        // plaintext.
        val plainBytes = cipher.doFinal(cipherBytes)
        return String(plainBytes, Charsets.UTF_8)
    }

    data class QrContact(val dest: String, val publicKeyBase64: String, val alias: String)

    data class QrGroup(val groupId: String, val name: String, val password: String)

    /**
     * myId is inserted unencoded, so a '|' in it would give more than four parts and
     * decodeQrPayload would reject the payload.
     */
    fun encodeQrPayload(myId: String, alias: String): String {
        val aliasB64 = Base64.encodeToString(alias.toByteArray(Charsets.UTF_8), QR_BASE64_FLAGS)
        return "$QR_PREFIX|$myId|${myPublicKeyBase64()}|$aliasB64"
    }

    fun decodeQrPayload(payload: String): QrContact? {
        // trim strips whitespace around the scanned text before the literal '|' split.
        val parts = payload.trim().split("|")
        if (parts.size != 4 || parts[0] != QR_PREFIX) return null
        // A bad alias decodes to an empty alias instead of rejecting the payload; the key field is
        // not checked here and is only decoded later by deriveSessionKey.
        val alias = try {
            String(Base64.decode(parts[3], QR_BASE64_FLAGS), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        return QrContact(parts[1], parts[2], alias)
    }

    fun encodeGroupQrPayload(groupId: String, name: String, password: String): String {
        // Name and password are base64-encoded so that any '|' in them cannot break the split.
        val nameB64 = Base64.encodeToString(name.toByteArray(Charsets.UTF_8), QR_BASE64_FLAGS)
        val passB64 = Base64.encodeToString(password.toByteArray(Charsets.UTF_8), QR_BASE64_FLAGS)
        return "$GROUP_QR_PREFIX|$groupId|$nameB64|$passB64"
    }

    fun decodeGroupQrPayload(payload: String): QrGroup? {
        val parts = payload.trim().split("|")
        if (parts.size != 4 || parts[0] != GROUP_QR_PREFIX) return null
        // Unlike the contact decoder, any decode failure here rejects the whole payload with null.
        return try {
            val name = String(Base64.decode(parts[2], QR_BASE64_FLAGS), Charsets.UTF_8)
            val password = String(Base64.decode(parts[3], QR_BASE64_FLAGS), Charsets.UTF_8)
            QrGroup(parts[1], name, password)
        } catch (e: Exception) {
            null
        }
    }
}
