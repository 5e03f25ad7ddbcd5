package com.zalrovio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.zalrovio.app.crypto.E2ECrypto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class GroupsTest : AppTest() {
    /**
     * Holds until some relay line of type t satisfies match, then reads the lines again and
     * returns the first that matches. With the default match this is the first line of that type,
     * whatever its content.
     */
    private fun received(t: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        until { host.relay.lines(t).any(match) }
        return host.relay.lines(t).first(match)
    }

    /** A password group that [owner] creates on the relay; returns its join code. */
    private fun passwordGroup(owner: Peer, id: String, name: String, password: String): String {
        // The relay gets only a canary made from the derived key, never the password. The password
        // travels only inside the join code returned below.
        owner.send("t" to "create_group", "groupId" to id, "name" to name, "hasPassword" to true,
            "canary" to E2ECrypto.makeGroupCanary(E2ECrypto.deriveGroupKey(password, id)))
        // Waits for the relay's acknowledgement before handing out the code, so a later join in
        // the test finds the group already created.
        owner.await { it.optString("t") == "group_created" }
        return E2ECrypto.encodeGroupQrPayload(id, name, password)
    }

    /** Sync lists the public groups, grep filters, a tap joins, mkgrp creates and opens. */
    @Test fun publicGroupsAreListedFilteredJoinedAndCreated() {
        val app = launchAs()
        peer().use { bob ->
            bob.send("t" to "create_group", "groupId" to "g-dev", "name" to "#dev", "hasPassword" to false)
            bob.send("t" to "create_group", "groupId" to "g-ops", "name" to "#ops", "hasPassword" to false)
            // Only the later of the two creates is awaited, so both groups are meant to exist
            // before sync lists them.
            bob.await { it.optString("groupId") == "g-ops" }
            click("[irc]")
            click("[sync]")
            waitText("#dev")
            // "g-op" is part of "#ops" but not of "#dev", which gives one match.
            type("grep groups", "g-op")
            waitText("1 match(es)")
            click("#ops")
            received("join_group") { it.getString("groupId") == "g-ops" }
            assertEquals(Screen.GroupChat("g-ops"), app._screen)
            click("[back]")
            click("[mkgrp]")
            type("#channel_name", "#dev_ops")
            click("Create")
            // The app makes up the group id itself, so the test takes it from the recorded
            // create_group line.
            val made = received("create_group") { it.getString("name") == "#dev_ops" }
            assertFalse(made.getBoolean("hasPassword"))
            // Opening the new chat follows the create, so the test waits for it rather than
            // asserting at once.
            until { app._screen == Screen.GroupChat(made.getString("groupId")) }
        }
    }

    /** mkgrp accepts only IRC-style names. */
    @Test fun mkgrpEnablesCreateOnlyForValidNames() {
        launchAs()
        click("[irc]")
        click("[mkgrp]")
        // Each bad name differs from the accepted "#dev_ops" in one way: it has a single letter, a
        // leading hyphen, or an uppercase letter.
        for (bad in listOf("#a", "#-x", "#General")) {
            type("#channel_name", bad)
            compose.onNodeWithText("Create").assertIsNotEnabled()
            // type finds a field by the text it currently shows, so the bad name itself addresses
            // the field when it is emptied for the next round.
            type(bad, "")
        }
        type("#channel_name", "#dev_ops")
        compose.onNodeWithText("Create").assertIsEnabled()
    }

    /** A password group shows its QR (and text); closing it opens the chat; others join by code. */
    @Test fun passwordGroupShowsItsQrAndIsJoinedByScanning() {
        val app = launchAs()
        click("[irc]")
        click("[mkgrp]")
        type("#channel_name", "#secret")
        type("password (optional)", "pw1")
        click("Create")
        compose.onNodeWithContentDescription("Group QR code").assertExists()
        val made = received("create_group")
        val gid = made.getString("groupId")
        // The canary checks out against the key derived from "pw1" and the id the app generated.
        assertTrue(E2ECrypto.verifyGroupCanary(E2ECrypto.deriveGroupKey("pw1", gid), made.getString("canary")))
        // The password appears in no raw line the relay received, in any field.
        assertFalse(host.relay.received.any { it.contains("pw1") })
        clickLast("Copy code as text")
        // The copied text decodes back to the same id, name and password that the QR carries.
        assertEquals(E2ECrypto.QrGroup(gid, "#secret", "pw1"), E2ECrypto.decodeGroupQrPayload(clipboard()))
        clickLast("Close")
        assertEquals(Screen.GroupChat(gid), app._screen)

        peer().use { bob ->
            val code = passwordGroup(bob, "g-bob", "#bobs", "hunter2")
            click("[back]")
            click("[join]")
            click("Scan QR with camera")
            answer(Intent().putExtra("SCAN_RESULT", code))
            until { app._screen == Screen.GroupChat("g-bob") }
            // The stored key equals one derived independently from "hunter2" and "g-bob", so
            // scanning stores the key and not the password.
            assertEquals(E2ECrypto.deriveGroupKey("hunter2", "g-bob"), app.groupKeys["g-bob"])
        }
    }

    /** A wrong password shows the error and stores no key; a code that does not decode is refused. */
    @Test fun wrongPasswordShowsAnErrorAndStoresNoKey() {
        val app = launchAs()
        peer().use { bob ->
            val code = passwordGroup(bob, "g-pw", "#pw", "right")
            click("[irc]")
            click("[join]")
            // Same id and name as bob's group, so only the password differs from the real code.
            type("Paste group code here", E2ECrypto.encodeGroupQrPayload("g-pw", "#pw", "wrong"))
            click("Join from text")
            until { ShadowToast.getTextOfLatestToast() == "Group name or password is incorrect" }
            assertFalse("g-pw" in app.groupKeys || "g-pw" in app._joinedGroupIds)
            // Changing the version digit of the prefix makes the code fail to decode. The error is
            // read right after the call, with no wait.
            app.joinPrivateGroupByQr(code.replace("AESOGROUPQR1", "AESOGROUPQR0"))
            assertEquals("Invalid group QR", app._groupJoinError)
        }
    }

    /** Group text and images, encrypted with the group key; members; a member's DM returns to the group. */
    @Test fun groupChatIsEncryptedListsMembersAndOpensDirectChats() {
        val app = launchAs()
        peer().use { bob ->
            val key = E2ECrypto.deriveGroupKey("pw", "g1")
            app.joinPrivateGroupByQr(passwordGroup(bob, "g1", "#team", "pw"))
            until { app._screen == Screen.GroupChat("g1") }
            // The member list shows bob by the first 8 characters of his id.
            waitText(bob.id.take(8))
            submit("message", "hello team")
            val sent = bob.await { it.optString("t") == "group_msg" }
            assertEquals("hello team", E2ECrypto.decryptGroupMessage(key, sent.getString("iv"), sent.getString("ct")))
            val reply = E2ECrypto.encryptGroupMessage(key, "hi alice")
            // A group message marked enc carries iv and ct. The app shows it with the LOCK mark
            // and the sender's alias.
            bob.send("t" to "group_msg", "groupId" to "g1", "from" to bob.id, "alias" to "bob", "enc" to true,
                "iv" to reply.ivBase64, "ct" to reply.cipherTextBase64)
            waitText("$LOCK bob: hi alice")
            click("[img]")
            answer(Intent().setData(Uri.fromFile(picture(app))))
            val image = bob.await { it.optString("kind") == "image" }
            // The image also travels as iv and ct under the group key, and it decrypts to
            // non-empty content.
            assertTrue(E2ECrypto.decryptGroupMessage(key, image.getString("iv"), image.getString("ct")).isNotEmpty())

            click(bob.id.take(8))
            // The chat keeps "g1" as its second value, and that is the screen back returns to
            // below.
            assertEquals(Screen.Chat(bob.id, "g1"), app._screen)
            bob.await { it.optString("kind") == "contact_announce" }
            click("[back]")
            assertEquals(Screen.GroupChat("g1"), app._screen)
        }
    }

    /** Invite-only groups and invites carry the join code, only to contacts with a key; an invitee joins without a prompt. */
    @Test fun contactsAreInvitedAndInviteesJoinSilently() {
        val app = launchAs()
        peer().use { bob ->
            submit("paste a contact code", bob.code("bob"))
            // The announce carries the app's public key, which bob needs to read the invites sent
            // to him.
            val myKey = bob.await { it.optString("kind") == "contact_announce" }.getString("pubkey")
            click("[back]")
            // carol is added by name only; no key for her ever arrives.
            app.addContact("carol")
            click("[back]")
            click("[newgrp]")
            type("group name", "crew")
            clickLast("bob")
            clickLast("carol")
            click("OK")
            val crew = received("create_group").getString("groupId")
            val invite = bob.await { it.optString("kind") == "group_invite" }
            // The invite decrypts to a group join code that names the new group.
            assertEquals("crew", E2ECrypto.decodeGroupQrPayload(bob.decrypt(myKey, invite))!!.name)
            assertEquals(Screen.GroupChat(crew), app._screen)
            click("[invite]")
            clickLast("bob")
            click("OK")
            until { bob.lines.count { it.optString("kind") == "group_invite" } == 2 }
            // carol's key never came, so the join code, which holds the password, is not sent to her in plaintext.
            assertTrue(host.relay.lines("msg").none { it.optString("to") == "carol" && it.optString("kind") == "group_invite" })

            // bob seals his own group's join code to the app's key and sends it as a group_invite.
            val (iv, ct) = bob.encrypt(myKey, passwordGroup(bob, "g-inv", "#inv", "s3cret"))
            bob.send("t" to "msg", "from" to bob.id, "to" to app._myId, "kind" to "group_invite", "enc" to true, "iv" to iv, "ct" to ct)
            until { "g-inv" in app.groupKeys && "g-inv" in app._joinedGroupIds }
            // The silent join leaves the current screen as it was.
            assertEquals(Screen.GroupChat(crew), app._screen)
        }
    }

    /** Leaving tells the relay and drops the group; deleting mine reaches every member. */
    @Test fun leavingAndDeletingGroupsDropTheirState() {
        val app = launchAs()
        peer().use { bob ->
            bob.send("t" to "create_group", "groupId" to "g-other", "name" to "#other", "hasPassword" to false)
            bob.await { it.optString("t") == "group_created" }
            // The join is called directly, and openConversationList brings up the screen that has
            // [leave].
            app.joinPublicGroup("g-other")
            app.openConversationList()
            click("[leave]")
            received("leave_group") { it.getString("groupId") == "g-other" }
            // The group is gone both from memory and from the saved joined_groups setting.
            assertFalse("g-other" in app._joinedGroupIds || host.securePrefs().getString("joined_groups", "")!!.contains("g-other"))

            // An empty password makes a group without one.
            app.createGroup("#mine", "")
            val mine = received("create_group") { it.getString("name") == "#mine" }.getString("groupId")
            until { app._screen == Screen.GroupChat(mine) }
            // bob joins so that the group has a member who must be told of the deletion.
            bob.send("t" to "join_group", "groupId" to mine)
            bob.await { it.optString("t") == "group_joined" }
            click("[rmgrp]")
            bob.await { it.optString("t") == "group_deleted" }
            // The app goes back to the list and drops the group from both the joined and the
            // created ids.
            until { app._screen == Screen.List && mine !in app._joinedGroupIds && mine !in app._createdGroupIds }
        }
    }
}
