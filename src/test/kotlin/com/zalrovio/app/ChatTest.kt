/*
 * Drives chat flows end to end through the UI. A Peer on the relay swaps keys with the app, and
 * the test checks encrypted text both ways and an encrypted image. Conversation files written
 * before launch check that chosen messages are deleted, that the chat is cleared, and that old
 * messages are purged on disk.
 */
package com.zalrovio.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.zalrovio.app.crypto.E2ECrypto
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /** Text both ways, encrypted once keys are swapped, with the lock marker; an image too. */
    @Test fun directChatIsEncryptedAndCarriesImages() {
        val app = launchAs()
        peer().use { bob ->
            submit("paste a contact code", bob.code("bob"))
            // The announce carries the app's own public key, which then serves as the other side
            // of every decrypt and encrypt here.
            val myKey = bob.await { it.optString("kind") == "contact_announce" }.getString("pubkey")
            assertEquals(E2ECrypto.myPublicKeyBase64(), myKey)
            submit("message", "hi bob")
            // Text messages are the encrypted lines with no kind field; the image is sent later
            // with kind image.
            val sent = bob.await { it.optBoolean("enc") && !it.has("kind") }
            assertEquals("hi bob", bob.decrypt(myKey, sent))
            waitText("$LOCK alice: hi bob")

            val (iv, ct) = bob.encrypt(myKey, "hi alice")
            // Sent straight to the app's id, as the relay would forward it from bob.
            bob.send("t" to "msg", "from" to bob.id, "to" to app._myId, "enc" to true, "iv" to iv, "ct" to ct)
            waitText("$LOCK hi alice")

            click("[img]")
            // Plays the part of the picker by returning a file Uri for the intent the img command
            // started.
            answer(Intent().setData(Uri.fromFile(picture(app))))
            val image = bob.await { it.optString("kind") == "image" }
            assertTrue(bob.decrypt(myKey, image).isNotEmpty())
            // The sent image is kept locally as mine, encrypted and with its base64 data.
            until { app.getOrCreateConversation(bob.id).any { it.isMe && it.imageBase64 != null && it.encrypted } }
        }
    }

    /** Chosen messages are deleted, the chat is cleared, both on disk; old ones go at start. */
    @Test fun messagesAreDeletedClearedAndOldOnesPurged() {
        val now = System.currentTimeMillis()
        fun message(id: String, ts: Long) = JSONObject().put("id", id).put("isMe", true).put("ts", ts).put("text", "text-$id")
        val file = File(host.app.filesDir, "conversations.json")
        // The "old" message is 51 days old, at 51 × 86,400,000 ms; the others are stamped now.
        file.writeText(JSONObject().put("bob", JSONArray().put(message("old", now - 51L * 86_400_000))
            .put(message("one", now)).put(message("two", now))).toString())
        host.securePrefs().edit().putString("contacts", """[{"dest":"bob","alias":"Bob"}]""").commit()
        launchAs()
        click("Bob")
        waitText("alice: text-two")
        // Checked right after launch and before any action, so the purge happens at start.
        assertFalse(file.readText().contains("text-old"))
        // The tap selects the message, and rm then removes it from the file while "two" stays.
        click("alice: text-one")
        click("[rm]")
        assertFalse(file.readText().contains("text-one"))
        assertTrue(file.readText().contains("text-two"))
        click("[clr]")
        // Clearing keeps the key bob but leaves its array empty.
        assertEquals(0, JSONObject(file.readText()).getJSONArray("bob").length())
    }
}

/**
 * Matches LOCK_MARKER in the UI, so waitText finds encrypted lines by their prefix.
 */
const val LOCK = "\uD83D\uDD12"

/** A small PNG in the app's cache, as a picker would hand over. */
fun picture(app: MainActivity, name: String = "pic.png", width: Int = 40): File = File(app.cacheDir, name).apply {
    // A plain 40 by 30 PNG written at quality 100; the width can be changed so that files differ.
    outputStream().use { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}
