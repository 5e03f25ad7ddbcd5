/*
 * Describes one group member for display, flagging whether it is the local user.
 */
package com.zalrovio.app.ui

data class GroupMemberUi(
    val id: String,
    val label: String,
    val isMe: Boolean,
)
