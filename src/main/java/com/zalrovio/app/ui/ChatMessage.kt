/*
 * Holds one chat entry with optional text and Base64 image, timestamped at construction by
 * default.
 */
package com.zalrovio.app.ui

data class ChatMessage(
    val id: String,
    val isMe: Boolean,
    val text: String? = null,
    val imageBase64: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val encrypted: Boolean = false,
)
