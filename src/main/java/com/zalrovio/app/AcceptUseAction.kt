/*
 * Marks use as accepted in memory and persists it to preferences.
 */
package com.zalrovio.app

internal class AcceptUseAction(
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    activity._acceptedUse = true
    activity.prefs.edit().putBoolean("accepted_use_v1", true).apply()
  }
}
