/*
 * Appends a received message to the sender's conversation, then saves; payload fills imageBase64
 * for images, else text.
 */
package com.zalrovio.app

import com.zalrovio.app.ui.ChatMessage

internal class StoreIncomingMessage(
  private val activity: MainActivity,
  private val from: String,
  private val isImage: Boolean,
  private val payload: String,
  private val isEncrypted: Boolean,
) {
  operator fun invoke() {
    val list = activity.getOrCreateConversation(from)
    // Id is a fresh random UUID and timestamp is local receive time.
    list.add(
      ChatMessage(
        id = java.util.UUID.randomUUID().toString(),
        isMe = false,
        text = if (isImage) null else payload,
        imageBase64 = if (isImage) payload else null,
        timestamp = System.currentTimeMillis(),
        encrypted = isEncrypted,
      ),
    )
    activity.saveConversations()
  }
}
