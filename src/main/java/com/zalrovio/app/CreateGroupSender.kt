/*
 * Builds a create_group request from the fields and sends it as JSON text through the activity's
 * relay.
 */
package com.zalrovio.app

internal class CreateGroupSender(
  private val groupId: String,
  private val name: String,
  private val isPublic: Boolean,
  private val canary: String?,
  private val activity: MainActivity,
) {
  operator fun invoke() {
    val json = org.json.JSONObject()
      .put("t", "create_group")
      .put("groupId", groupId)
      .put("name", name)
      .put("hasPassword", !isPublic)
    // A null canary leaves the key out rather than writing JSON null.
    if (canary != null) json.put("canary", canary)
    activity.relay.send(json.toString())
  }
}
