/*
 * Adds an image message with a random UUID id and the current time to the conversation under
 * groupConvKey(groupId), then calls saveConversations.
 */
package com.zalrovio.app

import com.zalrovio.app.ui.ChatMessage
import java.util.UUID

suspend fun MainActivity.appendGroupImageMessage(groupId: String, base64: String, enc: Boolean) {
    getOrCreateConversation(groupConvKey(groupId)).add(
        ChatMessage(UUID.randomUUID().toString(), true, imageBase64 = base64, timestamp = System.currentTimeMillis(), encrypted = enc)
    )
    saveConversations()
}
