package com.zalrovio.app

import com.zalrovio.app.crypto.E2ECrypto
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

suspend fun MainActivity.sendGroupMessagePayload(groupId: String, key: SecretKeySpec?, text: String) {
    val json = JSONObject()
        .put("t", "group_msg")
        .put("groupId", groupId)
        .put("from", _myId)
        .put("alias", _alias)
    // With a group key the text is sent as IV and ciphertext; otherwise it goes in plain.
    if (key != null) {
        val enc = E2ECrypto.encryptGroupMessage(key, text)
        json.put("enc", true)
            .put("iv", enc.ivBase64)
            .put("ct", enc.cipherTextBase64)
    } else {
        json.put("enc", false)
            .put("text", text)
    }
    relay.send(json.toString())
}
