/*
 * Supplies shared terminal-style chrome: a modifier that fills a panel with HackBg and draws a
 * 1.dp HackLine border, and a text button that shows its label inside square brackets in AesoMono.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackLine
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.MatrixGreen

/** Hairline-bordered flat panel — the hacker-TUI "window" frame. */
fun Modifier.termPanel(): Modifier =
    this.background(HackBg).border(1.dp, HackLine)

/** Bracketed command button: [LABEL]. */
@Composable
fun TermCmd(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // When disabled, only the color changes to HackMuted and clickable stops taps. Padding comes
    // after clickable, so the touch area includes the padding.
    Text(
        text = "[$label]",
        color = if (enabled) MatrixGreen else HackMuted,
        fontFamily = AesoMono,
        fontSize = 13.sp,
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
    )
}
