package com.zalrovio.app

import com.zalrovio.app.log.AppLog

/**
 * Runs a network task; any exception it throws, save cancellation, is logged and ignored.
 */
internal class NetworkTaskRunner(
  private val block: suspend () -> Unit,
  private val activity: MainActivity,
) {
  suspend operator fun invoke() {
    try {
      block()
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
      throw e
    } catch (e: Exception) {
      AppLog.e(activity.TAG, "Fallo en tarea de red, ignorado: ${e.message}")
    }
  }
}
