/*
 * Callback setting _connected and _hasConnectedOnce; SetConnectedFalse clears only the first.
 */
package com.zalrovio.app

internal class SetConnectedTrue(
  private val activity: MainActivity,
) {
  operator fun invoke() {
    activity._connected = true
    activity._hasConnectedOnce = true
  }
}
