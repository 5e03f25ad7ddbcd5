/*
 * Drives the contact flows through the UI. It checks the displayed and copied contact code, adding
 * a contact by scanning, by pasting a code or by id, and renaming, setting avatars and removing a
 * contact. Each check reads the app's fields, the stored preferences or the files, and the last
 * test restarts on the same files to confirm what was saved.
 */
package com.zalrovio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import com.zalrovio.app.crypto.E2ECrypto
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ContactsTest : AppTest() {
    /** The list shows my contact code as a QR image and as text that copies. */
    @Test fun myCodeShowsAsQrAndCopies() {
        val app = launchAs("alice")
        // The expected code is built with the same encoder the screen uses, and the decode below
        // checks that it round-trips.
        val code = E2ECrypto.encodeQrPayload(app._myId, "alice")
        node(code).assertExists()
        compose.onNodeWithContentDescription("My contact QR code").assertExists()
        click("[cp]")
        assertEquals(code, clipboard())
        assertEquals(E2ECrypto.QrContact(app._myId, E2ECrypto.myPublicKeyBase64(), "alice"), E2ECrypto.decodeQrPayload(clipboard()))
    }

    /** A scanned code adds the contact with its key, the app announces itself, the chat opens. */
    @Test fun scannedContactIsAddedAndAnnouncedTo() {
        val app = launchAs("alice")
        peer().use { bob ->
            click("[scan]")
            // The scanner's answer is delivered in the SCAN_RESULT extra.
            answer(Intent().putExtra("SCAN_RESULT", bob.code("bob")))
            val hello = bob.await { it.optString("kind") == "contact_announce" }
            assertEquals(E2ECrypto.myPublicKeyBase64() to "alice", hello.getString("pubkey") to hello.getString("alias"))
            // The contact is built from the scanned code alone: bob's id, alias and key, with no
            // avatar.
            assertEquals(Contact(bob.id, "bob", null, bob.publicKey), app._contacts.single())
            assertEquals(Screen.Chat(bob.id), app._screen)
        }
    }

    /** A bare id is added and announced to, and the peer's answer brings its key; bad input adds nothing. */
    @Test fun contactByIdLearnsThePeersKeyAndBadInputAddsNothing() {
        val app = launchAs()
        peer().use { bob ->
            submit("paste a contact code", "AESOQR1|only|three")
            submit("paste a contact code", bob.code("bob").replace("AESOQR1", "AESOQR2"))
            submit("add a contact by id", app._myId)
            assertTrue(app._contacts.isEmpty())
            // An id with surrounding spaces is still accepted.
            submit("add a contact by id", "  ${bob.id} ")
            bob.await { it.optString("kind") == "contact_announce" }
            // Only this reply gives the contact its key and alias, since adding by id knows
            // neither.
            bob.announce(app._myId, "bob")
            until { app._contacts.single().e2ePublicKey == bob.publicKey }
            assertEquals("bob", app._contacts.single().alias)
            assertEquals(Screen.Chat(bob.id), app._screen)
        }
    }

    /** Rename, avatars (over 15 MB refused with a toast) and remove, all saved. */
    @Test fun contactsAreRenamedGivenAvatarsAndRemoved() {
        // A stored contact with no key, read at launch.
        host.securePrefs().edit().putString("contacts", """[{"dest":"carol-id","alias":"Carol"}]""").commit()
        val app = launchAs()
        click("[ren]")
        // The rename field starts with the alias Carol, which is how it is found here.
        submit("Carol", "Caro")
        assertTrue(host.securePrefs().getString("contacts", "")!!.contains("\"Caro\""))

        click("[avatar]")
        answer(Intent().setData(Uri.fromFile(picture(app))))
        val mine = app._myAvatarPath!!
        assertEquals(mine, host.securePrefs().getString("my_avatar", null))
        click("[ava]")
        answer(Intent().setData(Uri.fromFile(picture(app, "c.png"))))
        assertTrue(File(app._contacts.single().avatarPath!!).isFile)

        // A sparse file one byte over 15 × 1024 × 1024; the avatar is refused and the previous one
        // is kept.
        val big = File(app.cacheDir, "big.jpg").also { RandomAccessFile(it, "rw").use { f -> f.setLength(15L * 1024 * 1024 + 1) } }
        click("[avatar]")
        answer(Intent().setData(Uri.fromFile(big)))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("15 MB"))
        assertEquals(mine, app._myAvatarPath)
        assertTrue(File(mine).isFile)

        // Puts a message into carol's conversation so that removing the contact can be seen to
        // empty it.
        app.getOrCreateConversation("carol-id").add(com.zalrovio.app.ui.ChatMessage("m", true, "hi"))
        click("[rm]")
        assertTrue(app._contacts.isEmpty())
        // After a restart, the contact stays gone and my avatar stays set.
        assertNull(restart()._contacts.firstOrNull())
        assertNotNull(activity._myAvatarPath)
        assertTrue(activity.getOrCreateConversation("carol-id").isEmpty())
    }
}
