/*
 * Keeps a rolling in-memory copy of app log lines next to logcat: i and e write to
 * android.util.Log first, then append stores a timestamped line in a Compose snapshot list that
 * the UI reads through entries.
 */
package com.zalrovio.app.log

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log en memoria con las últimas [MAX_LINES] líneas, además de logcat.
 */
object AppLog {
    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private const val MAX_LINES = 500
    private val entriesState = mutableStateListOf<String>()
    val entries: SnapshotStateList<String> get() = entriesState

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        append("I", tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        // Only the throwable's message is added to the stored line; for example, msg "send failed"
        // with message "timeout" becomes "send failed (timeout)".
        val extra = throwable?.message?.let { " ($it)" }.orEmpty()
        append("E", tag, "$msg$extra")
    }

    fun clear() = entriesState.clear()

    @Synchronized
    private fun append(level: String, tag: String, msg: String) {
        entriesState.add("${formatter.format(Date())} $level/$tag: $msg")
        // Drops the oldest line once the cap is passed, so the list never holds more than 500
        // lines; the 501st append removes index 0.
        if (entriesState.size > MAX_LINES) entriesState.removeAt(0)
    }
}
