// Host stand-in: the device's "AndroidKeyStore" JCA provider, which Robolectric lacks (tests and start only).
package com.zalrovio.stubs

import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Lets androidx.security.crypto (MasterKeys, EncryptedSharedPreferences, EncryptedFile) run under
 * Robolectric: a KeyStore "AndroidKeyStore" over one in-memory PKCS12 store, and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and keeps the new key under its alias. The keys live as long as the
 * JVM, so data written by one activity can be read by the next one ("restart") in the same test.
 */
object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"
    private val PASSWORD = "stand-in".toCharArray()
    private val keys: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }

    /** Registers the provider once per JVM; later calls (from any Robolectric sandbox) do nothing. */
    @JvmStatic @Synchronized fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    class StubProvider : Provider(NAME, "1.0", "host stand-in for the Android keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys.getKey(alias, PASSWORD)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = keys.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = keys.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            keys.setKeyEntry(alias, key, PASSWORD, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            keys.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = keys.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = keys.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = keys.aliases()
        override fun engineContainsAlias(alias: String) = keys.containsAlias(alias)
        override fun engineSize() = keys.size()
        override fun engineIsKeyEntry(alias: String) = keys.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = keys.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.getCertificateAlias(cert)
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        // KeyGenParameterSpec is read by reflection: each Robolectric sandbox loads its own copy of the class.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).let { if (it > 0) bits = it }
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            synchronized(AndroidKeyStoreStub) { keys.setKeyEntry(alias, key, PASSWORD, null) }
            return key
        }
    }
}
