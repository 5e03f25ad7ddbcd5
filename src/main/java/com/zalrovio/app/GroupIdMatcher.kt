/*
 * Predicate: true when a group summary's id equals the stored groupId.
 */
package com.zalrovio.app

import com.zalrovio.app.ui.GroupSummary

internal class GroupIdMatcher(private val groupId: String) : (GroupSummary) -> Boolean {
  override fun invoke(group: GroupSummary) = group.id == groupId
}
