/*
 * Renders a shell-style input row: a fixed green prompt built from user, host and path, followed
 * by a monospaced text field that takes the remaining width. The field is controlled, so the
 * caller owns the text through value and onValueChange and must feed each change back in.
 * Submission happens only through the keyboard's Send action, which is offered only when onSubmit
 * is supplied.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackLine
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.MatrixGreen

// "Embedded" field variants — solid HackBg + hairline border
@Composable
fun EmbeddedPromptField(
    user: String,
    host: String = "onion",
    path: String = "~",
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    onSubmit: (() -> Unit)? = null,
    singleLine: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // With the defaults and user "root" this reads "root@onion:~$ "; the trailing space keeps
    // typed text apart from the prompt.
    val prompt = "$user@$host:$path$ "
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(HackBg)
            .border(1.dp, HackLine)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(
            text = prompt,
            color = MatrixGreen,
            fontSize = 13.sp,
            fontFamily = AesoMono,
        )
        // weight(1f) hands the field all width left after the prompt; when singleLine is false it
        // wraps up to four lines.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = HackOnBg,
                fontSize = 13.sp,
                fontFamily = AesoMono,
            ),
            keyboardOptions = KeyboardOptions(
                imeAction = if (onSubmit != null) ImeAction.Send else ImeAction.Default
            ),
            keyboardActions = KeyboardActions(onSend = { onSubmit?.invoke() }),
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else 4,
            cursorBrush = SolidColor(MatrixGreen),
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only while the text is empty, and the default empty
                    // placeholder draws nothing.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(
                            text = placeholder,
                            color = HackMuted,
                            fontSize = 13.sp,
                            fontFamily = AesoMono,
                        )
                    }
                    // The inner field is drawn after the placeholder in the same Box, so the text
                    // and cursor overlay it from the same origin; without this call nothing
                    // editable appears.
                    inner()
                }
            },
        )
    }
}
