/*
 * Wraps the activity's saveAlias as a (String) -> Unit callback.
 */
package com.zalrovio.app

internal class AliasSaver(
  private val activity: MainActivity,
) : (String) -> Unit {
  override fun invoke(newAlias: String) {
    activity.saveAlias(newAlias)
  }
}
