/*
 * Shows a terminal-style login prompt that collects a public handle and passes it, trimmed, to the
 * caller's onAliasSet. The typed text lives only in local remembered state. The keyboard Done
 * action and the continue command apply the same non-blank check and trim before submitting.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.MatrixGreen

/**
 * Each Done press or continue tap with a non-blank alias calls onAliasSet again, because nothing
 * here records that a submit already happened.
 */
@Composable
fun AliasSetupScreen(onAliasSet: (String) -> Unit, modifier: Modifier = Modifier) {
    // Holds the raw text including outer spaces, so "  neo " shows as typed and is delivered as
    // "neo"; remember keeps it across recompositions only.
    var alias by remember { mutableStateOf("") }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("aeso tty0", color = MatrixGreen, fontSize = 16.sp, fontFamily = AesoMono)
        Text(
            "login required. handle is public.",
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            color = HackMuted, fontSize = 12.sp, fontFamily = AesoMono,
        )
        CryptoSpecBlock()
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth().termPanel().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("login: ", color = MatrixGreen, fontSize = 13.sp, fontFamily = AesoMono)
            // Done on blank input such as "   " does nothing, so the field stays as it is with no
            // feedback.
            BasicTextField(
                value = alias,
                onValueChange = { alias = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = HackOnBg, fontSize = 13.sp, fontFamily = AesoMono),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (alias.isNotBlank()) onAliasSet(alias.trim()) }),
                singleLine = true,
                cursorBrush = SolidColor(MatrixGreen),
                decorationBox = { inner ->
                    if (alias.isEmpty()) {
                        // The placeholder appears only for an empty string, so a single typed
                        // space hides it even though continue stays disabled.
                        Text("_", color = HackMuted, fontSize = 13.sp, fontFamily = AesoMono)
                    }
                    inner()
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        // The lambda repeats the enabled test itself, so whatever TermCmd does with enabled, blank
        // input never reaches onAliasSet.
        TermCmd("continue", { if (alias.isNotBlank()) onAliasSet(alias.trim()) }, enabled = alias.isNotBlank())
    }
}
