/*
 * Shows fixed text describing the encryption and transport setup, either as a compact single line
 * or as a bordered monospace block with a short legend. Both composables only read the constants
 * declared here, so nothing shown depends on runtime state.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackLine
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.HackSurface
import com.zalrovio.app.ui.theme.MatrixGreen

/** One-line summary of the crypto setup. */
const val AESO_CRYPTO_ONELINER = "cipher=X25519/HKDF-SHA256/AES-256-GCM  path=tor+onion"

/** Multi-line crypto spec block. */
val AESO_CRYPTO_BLOCK: String = """
    # aeso --cipher
    e2e        on   (relay never sees plaintext)
    kex        X25519 ECDH
    kdf        HKDF-SHA256
    bulk       AES-256-GCM
    transport  embedded Tor -> .onion
""".trimIndent()

/**
 * Renders the one-line summary in green at 10sp, passing the caller's modifier straight to the
 * Text.
 */
@Composable
fun CryptoOneLiner(modifier: Modifier = Modifier) {
    Text(
        text = AESO_CRYPTO_ONELINER,
        modifier = modifier,
        color = MatrixGreen,
        fontSize = 10.sp,
        fontFamily = AesoMono,
        lineHeight = 13.sp,
    )
}

@Composable
fun CryptoSpecBlock(modifier: Modifier = Modifier) {
    // Background and border come before padding in the chain, so the 12dp inset sits inside the
    // filled, bordered area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(HackSurface)
            .border(1.dp, HackLine)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // trimIndent removes the shared leading indentation and the blank first and last lines, so
        // rows start flush.
        Text(
            text = AESO_CRYPTO_BLOCK,
            color = HackOnBg,
            fontSize = 11.sp,
            fontFamily = AesoMono,
            lineHeight = 16.sp,
        )
        // Explains the lock marker; the fresh Modifier only adds spacing below the block.
        Text(
            text = "lock on a line = decrypted on this device",
            modifier = Modifier.padding(top = 8.dp),
            color = HackMuted,
            fontSize = 10.sp,
            fontFamily = AesoMono,
        )
    }
}
