/*
 * One contact: relay id, display alias, optional avatar path and public key.
 */
package com.zalrovio.app

data class Contact(
    val dest: String,
    val alias: String = "",
    val avatarPath: String? = null,
    val e2ePublicKey: String? = null
)
