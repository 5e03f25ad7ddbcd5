/*
 * A predicate that is true for messages whose timestamp is strictly earlier than cutoff.
 */
package com.zalrovio.app

import com.zalrovio.app.ui.ChatMessage

/**
 * Old message filter lambda.
 */
internal class OldMessageFilter(private val cutoff: Long) : (ChatMessage) -> Boolean {
    override fun invoke(message: ChatMessage): Boolean {
        return message.timestamp < cutoff
    }
}
