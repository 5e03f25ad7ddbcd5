package com.zalrovio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackAmber
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.MatrixGreen

/**
 * Relay status shared by the list and chat screens: the editable server address, the connection
 * and Tor state, the last diagnostics summary, and the [connect] and [log] commands.
 */
@Composable
fun RelayStatusBlock(
    serverAddress: String,
    onSetServer: (String) -> Unit,
    connected: Boolean,
    torStatus: String,
    lastDiagnostics: String?,
    onOpenLog: () -> Unit,
    onConnect: () -> Unit,
    hasConnectedOnce: Boolean = true,
) {
    // Edited locally and handed over only on submit; a new stored address resets the field.
    var address by remember(serverAddress) { mutableStateOf(serverAddress) }
    Column(Modifier.fillMaxWidth().termPanel().padding(8.dp)) {
        EmbeddedPromptField(
            "relay", "aeso", "~", address, { address = it }, "host:port",
            onSubmit = { if (address.isNotBlank()) onSetServer(address.trim()) },
        )
        val state = when {
            connected -> "connected"
            hasConnectedOnce -> "offline"
            else -> "connecting"
        }
        Text(
            "relay: $state  tor: $torStatus",
            modifier = Modifier.padding(top = 6.dp),
            color = if (connected) MatrixGreen else HackAmber,
            fontSize = 12.sp,
            fontFamily = AesoMono,
        )
        if (lastDiagnostics != null) {
            Text("diag: $lastDiagnostics", color = HackMuted, fontSize = 11.sp, fontFamily = AesoMono)
        }
        Row {
            TermCmd("connect", onConnect)
            TermCmd("log", onOpenLog)
        }
    }
}

/** An avatar from its file, or the label's first letter in a panel while there is none. */
@Composable
fun AvatarImage(path: String?, label: String, modifier: Modifier = Modifier) {
    val bitmap = remember(path) { path?.let { BitmapFactory.decodeFile(it) } }
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = "avatar $label", modifier = modifier.size(36.dp))
    } else {
        Box(modifier.size(36.dp).termPanel(), contentAlignment = Alignment.Center) {
            Text(label.take(1).uppercase(), color = MatrixGreen, fontFamily = AesoMono)
        }
    }
}
