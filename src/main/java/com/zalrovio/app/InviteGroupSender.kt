package com.zalrovio.app

internal class InviteGroupSender(
  private val groupId: String,
  private val name: String,
  private val canary: String,
  private val activity: MainActivity,
  private val destIds: List<String>,
  private val invitePayload: String,
) {
  operator fun invoke() {
    // 1) Create the password-protected group on the server, including the canary
    val json = org.json.JSONObject()
      .put("t", "create_group")
      .put("groupId", groupId)
      .put("name", name)
      .put("hasPassword", true)
      .put("canary", canary)
    activity.relay.send(json.toString())

    // 2) Send the invitation, encrypted, to each invited contact whose public key is known.
    for (dest in destIds) activity.sendGroupInvite(dest, invitePayload)
  }
}

/** Sends one contact a group_invite carrying the group's join code, once its public key is known. */
internal fun MainActivity.sendGroupInvite(dest: String, invitePayload: String) {
  val peerPub = _contacts.firstOrNull { it.dest == dest }?.e2ePublicKey
  val invite = org.json.JSONObject()
    .put("t", "msg")
    .put("from", _myId)
    .put("to", dest)
    .put("kind", "group_invite")
  if (peerPub != null) {
    val e = com.zalrovio.app.crypto.E2ECrypto.encrypt(peerPub, invitePayload)
    invite.put("enc", true).put("iv", e.ivBase64).put("ct", e.cipherTextBase64)
  } else {
    // The join code holds the group password: without their key it would travel in plaintext.
    return
  }
  relay.send(invite.toString())
}
