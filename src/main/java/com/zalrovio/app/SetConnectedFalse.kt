/*
 * Callback that clears the activity's _connected flag; _hasConnectedOnce stays unchanged.
 */
package com.zalrovio.app

internal class SetConnectedFalse(
  private val activity: MainActivity,
) {
  operator fun invoke() {
    activity._connected = false
  }
}
