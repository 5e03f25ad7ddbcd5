/*
 * Shows a scrollable monospace disclaimer with a title, a list of forbidden uses and a notice,
 * then passes onAccept to TermCmd under the label accept. The screen keeps no state of its own, so
 * the caller decides what acceptance does and when this screen stops being shown.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.MatrixGreen

@Composable
fun AcceptableUseScreen(
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the 24dp inset sits inside the scrolling content and
    // scrolls with it. fillMaxSize bounds the viewport, so on small screens the long text can be
    // scrolled to reach the accept row.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("aeso --disclaimer", color = MatrixGreen, fontSize = 16.sp, fontFamily = AesoMono)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "By using Aeso you agree to all of the following.",
            color = HackOnBg, fontSize = 13.sp, fontFamily = AesoMono,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The rules are one string with embedded newlines, so they wrap and scroll as one block. A
        // lineHeight of 18sp on 12sp text gives one-and-a-half line spacing.
        Text(
            "# forbidden\n" +
            "- sexual content involving minors (anyone under 18),\n" +
            "  child sexual abuse material, grooming, or trafficking\n" +
            "- unauthorized access to computers, networks or accounts\n" +
            "- using this app to attack, defraud, or harm people\n\n" +
            "# notice\n" +
            "Aeso is a private messenger. It is not a tool for crime.\n" +
            "The operator will cooperate with lawful requests about\n" +
            "these prohibitions where the law requires it.\n\n" +
            "Full text: https://app.example/terms.html",
            color = HackMuted, fontSize = 12.sp, fontFamily = AesoMono,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(20.dp))
        // onAccept is used nowhere else in this screen, so TermCmd alone decides when acceptance
        // is reported.
        TermCmd("accept", onAccept)
    }
}
