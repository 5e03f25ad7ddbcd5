/*
 * Applies a join outcome: success stores the key and saves membership, while failure sets a
 * wrong-password error.
 */
package com.zalrovio.app

internal class GroupJoinResult(
  private val ok: Boolean,
  private val activity: MainActivity,
  private val groupId: String,
  private val key: javax.crypto.spec.SecretKeySpec,
) {
  operator fun invoke() {
    if (ok) {
      activity.groupKeys[groupId] = key
      // Avoids duplicate ids when the same group is joined again.
      if (!activity._joinedGroupIds.contains(groupId)) {
          activity._joinedGroupIds.add(groupId)
      }
      // Persist the membership; open the chat unless the join was a silent one.
      activity.saveJoinedGroups()
      // remove both clears the silent flag and reports whether it was set.
      val wasPending = activity.silentGroupJoins.remove(groupId)
      if (!wasPending) activity._screen = Screen.GroupChat(groupId)
    } else {
      activity._groupJoinError = "Wrong password"
    }
  }
}
