/*
 * Summarizes a group for listing, including its member count and password flag.
 */
package com.zalrovio.app.ui

data class GroupSummary(
    val id: String,
    val name: String,
    val hasPassword: Boolean,
    val memberCount: Int,
)
