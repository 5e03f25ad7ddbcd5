/*
 * Writes a legacy plain settings file and a Base64 X25519 key file, launches, and checks that both
 * moved into encrypted stores with the same identity. It then creates a group, sends a message and
 * renames a contact through the app, restarts, and reads each back.
 */
package com.zalrovio.app

import android.content.Context
import android.util.Base64
import com.zalrovio.app.crypto.E2ECrypto
import java.io.File
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PersistenceTest : AppTest() {
    /** Legacy plain prefs and identity key move into their encrypted stores; all survives a restart. */
    @Test fun legacyStoresMoveAndStateSurvivesARestart() {
        host.app.getSharedPreferences("aeso_prefs", Context.MODE_PRIVATE).edit().putString("my_id", "me-1")
            .putString("alias", "old").putBoolean("accepted_use_v1", true)
            .putString("contacts", """[{"dest":"bob","alias":"Bob"}]""").commit()
        // A fresh key, so the public key the app should end up with is known in advance.
        val legacyKey = X25519PrivateKeyParameters(java.security.SecureRandom())
        val keyFile = File(host.app.filesDir, "e2e_identity.key")
        keyFile.writeText(Base64.encodeToString(legacyKey.encoded, Base64.NO_WRAP))

        var app = launch()
        waitText("# my contact code")
        assertEquals("me-1" to "old", app._myId to app._alias)
        // The whole plain file is emptied, not just the keys that moved.
        assertTrue(host.app.getSharedPreferences("aeso_prefs", Context.MODE_PRIVATE).all.isEmpty())
        assertFalse(keyFile.exists())
        assertTrue(File(host.app.filesDir, "e2e_identity.enc").isFile)
        // Encoded URL-safe with no wrapping or padding, the same form myPublicKeyBase64 returns.
        val myKey = Base64.encodeToString(legacyKey.generatePublicKey().encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals(myKey, E2ECrypto.myPublicKeyBase64())

        app.createGroup("#keep", "pw")
        app.sendChatMessage("bob", "kept")
        app.renameContact("bob", "Bobby")
        app = restart()
        waitText("# my contact code")
        assertEquals(myKey, E2ECrypto.myPublicKeyBase64())
        assertEquals("me-1" to "Bobby", app._myId to app._contacts.single().alias)
        val group = app._joinedGroupIds.single()
        // The key is derived from the app-generated group id and matches the one stored before the
        // restart.
        assertEquals(E2ECrypto.deriveGroupKey("pw", group), app.groupKeys[group])
        assertEquals(E2ECrypto.encodeGroupQrPayload(group, "#keep", "pw"), app.groupCodes[group])
        assertEquals("kept", app.getOrCreateConversation("bob").single().text)
    }
}
