package com.zalrovio.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zalrovio.app.crypto.E2ECrypto
import com.zalrovio.app.log.AppLog
import com.zalrovio.app.start.Host
import com.zalrovio.stubs.RelayStub
import java.io.Closeable
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Starts the app as Android does, behind the host's part (Host), and drives it through its UI. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val host = Host()
    val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private var scenario: ActivityScenario<MainActivity>? = null

    // Each test is a new process: the identity is loaded again and the in-memory log starts empty.
    @Before fun freshProcess() {
        E2ECrypto::class.java.getDeclaredField("identityPrivateKey").apply { isAccessible = true }.set(E2ECrypto, null)
        AppLog.clear()
    }

    @After fun closeApp() {
        scenario?.close()
        // The app's last background steps (a diagnostics run takes up to two seconds) end within the
        // test, so that none of them lands while Robolectric resets the main thread for the next one.
        until(8_000) {
            Thread.getAllStackTraces().values.none { frames ->
                frames.any { it.className.startsWith("com.zalrovio.app.") && "Test" !in it.className && "Peer" !in it.className }
            }
        }
    }

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        return activity
    }

    /** Past the terms and the handle, as a user who set them before. */
    fun launchAs(alias: String = "alice"): MainActivity {
        host.securePrefs().edit().putBoolean("accepted_use_v1", true).putString("alias", alias).commit()
        return launch().also { waitText("relay: connected") }
    }

    /** A new process on the same files. */
    fun restart(): MainActivity { scenario?.close(); freshProcess(); return launch() }

    val activity: MainActivity get() { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) = try {
        // The app writes its log from other threads, so a read may meet a change under way: read again.
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); runCatching(condition).getOrDefault(false) }
    } catch (e: Throwable) {
        throw AssertionError("timed out; app log:\n" + AppLog.entries.joinToString("\n"), e)
    }

    fun waitText(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    fun click(text: String) = compose.onNodeWithText(text).shown().performClick().also { compose.waitForIdle() }

    /** Clicks the last node showing [text], the one in a dialog over the screen, even where the dialog runs past its edge. */
    fun clickLast(text: String) =
        compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }

    /** Scrolled into view where it sits in a scrolling list. */
    fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

    /** Types into the field that shows [shown] (its text or placeholder). */
    fun type(shown: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(shown, substring = true)).shown().performTextReplacement(text)

    /** Types into a prompt and submits it with the keyboard's action. */
    fun submit(shown: String, text: String) {
        type(shown, text)
        compose.onNode(hasSetTextAction() and hasText(text)).performImeAction()
        compose.waitForIdle()
    }

    /** Answers the last activity the app started for a result (picker, scanner). */
    fun answer(result: Intent) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        compose.waitForIdle()
    }

    fun peer() = Peer(host.relay.port)

    /** The lines of type [t] that a relay received, in order. */
    fun RelayStub.lines(t: String) = received.map(::JSONObject).filter { it.optString("t") == t }

    fun clipboard() = (host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    /** Waits for the first line [peer] got that [match]es. */
    fun Peer.await(match: (JSONObject) -> Boolean): JSONObject {
        until { lines.any(match) }
        return lines.first(match)
    }
}

/** A second user: another client on the relay, speaking its protocol with its own X25519 key. */
class Peer(port: Int, val id: String = UUID.randomUUID().toString()) : Closeable {
    private val key = X25519PrivateKeyParameters(SecureRandom())
    val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(key.generatePublicKey().encoded)
    private val socket = Socket("127.0.0.1", port)
    private val out = socket.getOutputStream().bufferedWriter()
    val lines = CopyOnWriteArrayList<JSONObject>()

    init {
        thread(isDaemon = true) { runCatching { socket.getInputStream().bufferedReader().forEachLine { lines += JSONObject(it) } } }
        send("t" to "register", "id" to id)
    }

    fun send(vararg fields: Pair<String, Any>) = synchronized(out) {
        out.write(JSONObject(mapOf(*fields)).toString() + "\n"); out.flush()
    }

    /** My contact code, as E2ECrypto.encodeQrPayload makes it. */
    fun code(alias: String) = "AESOQR1|$id|$publicKey|" + Base64.getUrlEncoder().withoutPadding().encodeToString(alias.toByteArray())

    fun announce(to: String, alias: String) =
        send("t" to "msg", "from" to id, "to" to to, "kind" to "contact_announce", "pubkey" to publicKey, "alias" to alias)

    private fun cipher(mode: Int, theirKey: String, iv: ByteArray): Cipher {
        val shared = ByteArray(32)
        X25519Agreement().apply { init(key) }
            .calculateAgreement(X25519PublicKeyParameters(Base64.getUrlDecoder().decode(theirKey), 0), shared, 0)
        val aes = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, null, "aeso-e2e-v1".toByteArray())) }
            .generateBytes(aes, 0, 32)
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, iv)) }
    }

    /** iv and ct of [text] for the holder of [theirKey]. */
    fun encrypt(theirKey: String, text: String): Pair<String, String> {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ct = cipher(Cipher.ENCRYPT_MODE, theirKey, iv).doFinal(text.toByteArray())
        return Base64.getEncoder().encodeToString(iv) to Base64.getEncoder().encodeToString(ct)
    }

    fun decrypt(theirKey: String, line: JSONObject): String {
        val iv = Base64.getDecoder().decode(line.getString("iv"))
        return String(cipher(Cipher.DECRYPT_MODE, theirKey, iv).doFinal(Base64.getDecoder().decode(line.getString("ct"))))
    }

    override fun close() = socket.close()
}
