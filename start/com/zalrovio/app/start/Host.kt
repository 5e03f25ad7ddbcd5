// The host's part under Robolectric: what Android and the device give the app before it starts
// (its keystore, the relay it is pointed at, a bound TorService whose SOCKS port is a stand-in).
// Used by the start (AppStart) and by every test; the app itself knows nothing of it.
package com.zalrovio.app.start

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import androidx.test.core.app.ApplicationProvider
import com.zalrovio.app.AesoApplication
import com.zalrovio.stubs.AndroidKeyStoreStub
import com.zalrovio.stubs.RelayStub
import com.zalrovio.stubs.TorSocksStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.torproject.jni.TorService

/**
 * Runs before the app's first activity: installs the keystore stand-in, keeps the diagnostics off
 * the public resolvers, starts the relay replacement on 127.0.0.1 ([relayPort], 0 = any free port)
 * and a Tor SOCKS stand-in in front of it, stores the relay's address as the app's server setting,
 * and binds TorService for the app as Android would.
 */
class Host(private val relayPort: Int = 0) : ExternalResource() {
    lateinit var relay: RelayStub
    lateinit var tor: TorSocksStub
    val app: AesoApplication get() = ApplicationProvider.getApplicationContext()

    public override fun before() {
        if (System.getProperty("aeso.diag.resolvers") == null) System.setProperty("aeso.diag.resolvers", "127.0.0.1")
        AndroidKeyStoreStub.install()
        relay = RelayStub(relayPort).start()
        tor = TorSocksStub(relay.port).start()
        // AesoApplication binds TorService as it is created, so the binding is set up before the
        // application exists (the tests and the start run with @LazyApplication). The service is
        // not created: that would start tor-android's native Tor, which cannot run here.
        TorService.socksPort = tor.port
        ShadowInstrumentation::class.java.getDeclaredMethod(
            "setComponentNameAndServiceForBindService", ComponentName::class.java, IBinder::class.java,
        ).apply { isAccessible = true }.invoke(
            Shadow.extract(ShadowInstrumentation.getInstrumentation()),
            ComponentName("com.zalrovio.app", TorService::class.java.name), TorService().onBind(null),
        )
        securePrefs().edit().putString("server_address", "127.0.0.1:${relay.port}").commit()
    }

    public override fun after() {
        // Robolectric drops what is still queued on the main thread when a test ends, which would
        // lose Compose's pending snapshot work: the app's last background steps land first.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        tor.close()
        relay.close()
    }

    /** The app's encrypted settings, as MainActivity opens them. */
    fun securePrefs() = EncryptedSharedPreferences.create(
        "aeso_prefs_secure", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), app,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The status broadcast that TorService sends once Tor is up. */
    fun torOn() = app.sendBroadcast(
        Intent(TorService.ACTION_STATUS).setPackage(app.packageName)
            .putExtra(TorService.EXTRA_STATUS, TorService.STATUS_ON)
    )
}
