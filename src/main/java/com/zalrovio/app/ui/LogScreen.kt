/*
 * Shows a list of log lines in a terminal-styled Compose screen with a header row of back, copy
 * and clear commands. The caller owns the entries and the back and clear actions; copying is
 * handled here. The list is shared with the scroll effect and each row's colour test. Whenever the
 * entry count changes, the view scrolls to the newest line.
 */
package com.zalrovio.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.HackSurface
import com.zalrovio.app.ui.theme.MatrixGreen

// LogScreen — a scrollable log viewer.

private val ListBackground = HackBg

@Composable
fun LogScreen(
    entries: List<String>,
    onClear: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both are read during composition so the cp click can use them later: the clipboard gets all
    // entries joined with newlines, and the context is needed for the toast.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The same state object drives the LazyColumn and the auto-scroll effect, so the effect can
    // move the list it controls.
    val listState: LazyListState = rememberLazyListState()

    // Auto-scroll to the bottom when new entries are added
    LaunchedEffect(entries.size) {
        // The effect is keyed on the count, so it reruns on every size change, including a clear.
        // The guard stops the index from becoming -1 when the list is empty; with 5 entries it
        // scrolls to index 4.
        if (entries.isNotEmpty()) {
            listState.animateScrollToItem(entries.size - 1)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ListBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(HackSurface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TermCmd("back", onClick = onBackClick)

            // Weight 1f lets the title take the spare width, which pushes cp and clr to the right
            // end of the header.
            Text(
                text = "dmesg",
                modifier = Modifier.weight(1f),
                color = MatrixGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AesoMono
            )

            // Copy all button
            TermCmd(
                label = "cp",
                onClick = {
                    val text = entries.joinToString("\n")
                    clipboard.setText(AnnotatedString(text))
                    Toast.makeText(context, "Log copied", Toast.LENGTH_SHORT).show()
                }
            )

            TermCmd("clr", onClick = onClear)
        }

        // With no entries only the placeholder is composed, so the scroll effect has no list to
        // move.
        if (entries.isEmpty()) {
            Text(
                text = "No entries yet.",
                modifier = Modifier.padding(24.dp),
                color = Color.Gray,
                fontSize = 13.sp
            )
        } else {
            // Weight 1.0f gives the list all the height left below the header, so it scrolls
            // instead of pushing past the screen.
            LazyColumn(
                modifier = Modifier
                    .weight(1.0f)
                    .padding(horizontal = 12.dp),
                state = listState
            ) {
                // Rows are identified only by position, and each receives the whole list plus its
                // index.
                items(entries.size, contentType = { null }) { index ->
                    LogEntryItem(entries, index)
                }
            }
        }
    }
}

/** One log line in the mono font; error lines ("E/") in the theme's error colour. */
@Composable
fun LogEntryItem(entries: List<String>, index: Int) {
    val line = entries[index]
    // The colour test looks for " E/" with a space before it, so a line that starts with "E/"
    // keeps HackOnBg.
    Text(
        text = line,
        modifier = Modifier.padding(vertical = 2.dp),
        color = if (" E/" in line) MaterialTheme.colorScheme.error else HackOnBg,
        fontSize = 11.sp,
        fontFamily = AesoMono
    )
}
