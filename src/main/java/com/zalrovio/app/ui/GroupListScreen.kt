/*
 * Renders a searchable list of groups with commands to go back, sync, create a group and join one,
 * plus three dialogs for those actions. GroupListScreen owns only UI state: the search text and
 * which dialog is open. The caller supplies the groups, joined ids, join error and QR payload, and
 * receives the group actions through callbacks. The search text filters the list in memory. A
 * non-null join error becomes a Toast and is then handed back through onDismissError. A non-null
 * QR payload keeps GroupQrDialog open until the caller clears it. Group names are checked locally
 * against a regex before creation is allowed.
 */
package com.zalrovio.app.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackSurface
import com.zalrovio.app.ui.theme.MatrixGreen

/**
 * Background of the whole screen; each group row also sets the same colour on itself.
 */
private val ListBackground = HackBg

/**
 * Everything shown comes in as parameters. The only local state is the search text and two dialog
 * flags, which survive recomposition through remember but reset if this composable leaves the
 * tree.
 */
@Composable
fun GroupListScreen(
    groups: List<GroupSummary>,
    /** Ids of groups the user has joined; those rows are tagged "leave". */
    joinedGroupIds: List<String>,
    /** Result of a join attempt; shown briefly and then cleared via onDismissError. */
    joinError: String?,
    /** Called after joinError has been shown. */
    onDismissError: () -> Unit,
    /** Non-null while a group QR should be shown so others can join. */
    groupQrToShow: String?,
    onDismissGroupQr: () -> Unit,
    onRefresh: () -> Unit,
    onCreateGroup: (String, String) -> Unit,
    onOpenGroup: (String) -> Unit,
    /** Open a QR scanner to join by code. */
    onScanGroupQr: () -> Unit,
    /** Join a group from text that came from its QR (paste fallback). */
    onJoinGroupByQrText: (String) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set by the mkgrp command; cleared when CreateGroupDialog is confirmed or dismissed.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Set by the join command; cleared before scanning starts, after a paste join, or on dismiss.
    var showJoinByQrDialog by remember { mutableStateOf(false) }
    // Local search. Filters the rendered list below by name OR id, case-insensitive.
    // Has no effect on the underlying `groups` data.
    var searchQuery by remember { mutableStateOf("") }

    // Show join errors as a short-lived Toast, then clear the error.
    val context = LocalContext.current
    // Keyed on the error text, so the effect restarts whenever the value changes. Once
    // onDismissError clears it, the same message arriving later counts as a change and is shown
    // again.
    LaunchedEffect(joinError) {
        if (joinError != null) {
            Toast.makeText(context, joinError, Toast.LENGTH_SHORT).show()
            // Called right after show(), without waiting for the Toast to disappear.
            onDismissError()
        }
    }

    // Recomputed only when the list or the query changes, not on every recomposition. Example: the
    // query " Dev " trims to "Dev" and keeps a group named "#devops", or any group whose id
    // contains "dev" in any case.
    val filteredGroups = remember(groups, searchQuery) {
        // Trimming means surrounding spaces never exclude a match, and a query of only spaces
        // shows the whole list.
        val q = searchQuery.trim()
        if (q.isBlank()) groups
        else groups.filter {
            it.name.contains(q, ignoreCase = true) || it.id.contains(q, ignoreCase = true)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ListBackground)
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(HackSurface)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header row places back at the start, the title in the middle and sync at the
            // end.
            TermCmd("back", onBackClick)

            // weight(1f) lets the title take all the leftover width, which pushes the sync command
            // to the far right.
            Text(
                "irc",
                color = MatrixGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AesoMono,
                modifier = Modifier.weight(1f)
            )

            TermCmd("sync", onRefresh)
        }

        // Prompt-style search field. Filters the rendered group list by name or id.
        EmbeddedPromptField(
            "aeso",
            "irc",
            "~",
            searchQuery,
            { searchQuery = it },
            "grep groups",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        )

        // The total counts every group passed in, while the match count uses the filtered list;
        // the query is quoted untrimmed. Example: with 12 groups and the query "dev" matching 3 of
        // them, this reads 3 match(es) for "dev".
        Text(
            text = if (searchQuery.isBlank()) "${groups.size} public group(s). grep to filter."
                   else "${filteredGroups.size} match(es) for \"$searchQuery\".",
            color = HackMuted,
            fontSize = 11.sp,
            fontFamily = AesoMono,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        // Groups list
        LazyColumn(modifier = Modifier.weight(1f)) {
            // One row per filtered group, in the order the caller supplied. Tapping anywhere in
            // the row opens that group by id, whether or not it has been joined.
            items(filteredGroups) { group ->
                val isJoined = group.id in joinedGroupIds
                // clickable comes before padding, so the touch area includes the 16 dp padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenGroup(group.id) }
                        .background(HackBg)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Channel name on the left in monospace, state tags on the right.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = group.name,
                            fontFamily = AesoMono,
                            fontSize = 14.sp,
                            color = MatrixGreen
                        )
                    }
                    // Right side: tags for the password and membership state.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The [+k] tag marks a password-protected group in IRC channel-mode style.
                        // Its spacer exists only alongside the tag, so a joined tag on its own
                        // sits flush right.
                        if (group.hasPassword) {
                            Text(
                                text = "[+k]",
                                color = Color.Yellow,
                                fontSize = 11.sp,
                                fontFamily = AesoMono
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // Membership is checked by id against joinedGroupIds, so one row can show
                        // both tags.
                        if (isJoined) {
                            Text(
                                text = "[leave]",
                                color = HackMuted,
                                fontSize = 11.sp,
                                fontFamily = AesoMono
                            )
                        }
                    }
                }
            }

            // The placeholder is an extra list item, so it scrolls with the list rather than
            // overlaying it.
            if (filteredGroups.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Distinguishes an empty input list from a search that matched nothing.
                        Text(
                            text = if (groups.isEmpty()) "No public IRC channels yet.\nCreate one with /create below."
                                   else "No channel matches \"$searchQuery\".",
                            color = HackMuted,
                            fontSize = 12.sp,
                            fontFamily = AesoMono,
                        )
                    }
                }
            }
        }

        // IRC-style commands rendered as terminal prompt lines. Tapping one opens the
        // matching dialog.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both commands only flip local flags; the dialogs below appear on the next
            // recomposition.
            TermCmd("mkgrp", { showCreateDialog = true })
            TermCmd("join", { showJoinByQrDialog = true })
        }
    }
    
    // The dialogs are declared outside the Column. AlertDialog draws in its own window, so its
    // position here does not affect the layout.
    if (showCreateDialog) {
        // The callback fires first and the dialog closes after, so the typed name and password are
        // handed over before the dialog's state is dropped.
        CreateGroupDialog(
            onConfirm = { name, password ->
                onCreateGroup(name, password)
                showCreateDialog = false
            },
            onDismiss = { showCreateDialog = false }
        )
    }

    if (showJoinByQrDialog) {
        // Scanning closes the dialog before the caller starts the scanner, so the dialog is not
        // left open behind it. The paste path does the reverse: it hands over the text first and
        // then closes.
        JoinByQrDialog(
            onScan = {
                showJoinByQrDialog = false
                onScanGroupQr()
            },
            onPasteConfirm = { text ->
                onJoinGroupByQrText(text)
                showJoinByQrDialog = false
            },
            onDismiss = { showJoinByQrDialog = false }
        )
    }

    // Shown whenever the host provides a group QR payload so the owner can invite others.
    if (groupQrToShow != null) {
        // The caller owns this state; the dialog stays up until the caller passes null again.
        GroupQrDialog(
            qrPayload = groupQrToShow,
            onDismiss = onDismissGroupQr
        )
    }
}

/**
 * Keeps the typed name and password locally and reports them only through onConfirm. Create is
 * enabled only while the name passes isValidIrcGroupName.
 */
@Composable
private fun CreateGroupDialog(
    onConfirm: (name: String, password: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Both fields start empty each time the dialog reopens, because closing removes it from
    // composition.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only flag the field as invalid after the user has typed something - an empty
    // field shouldn't render red on dialog open.
    val nameTouched = name.isNotEmpty()
    // Re-evaluated on every keystroke, because name is read during composition.
    val nameValid = isValidIrcGroupName(name)

    // Create is disabled while the name is invalid, and its click checks nameValid again, so
    // onConfirm never receives a name that fails the regex.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (nameValid) onConfirm(name, password) },
                enabled = nameValid
            ) {
                Text("Create")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("mkgrp") },
        text = {
            Column {
                // IRC channel naming rules so users know what format is accepted before
                // they hit Create.
                Text(
                    "Name must look like an IRC channel: start with # and use only " +
                    "lowercase letters, digits or hyphens (e.g. #general-chat).",
                    color = Color.Gray,
                    fontSize = 11.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text("#channel_name") },
                    singleLine = true,
                    isError = nameTouched && !nameValid,
                    modifier = Modifier.fillMaxWidth()
                )
                // Example: "#a" is too short and "#Chat" has an uppercase letter, so both show
                // this message once typed; "#ab" passes.
                if (nameTouched && !nameValid) {
                    Text(
                        "Invalid name: use # plus 2 to 24 letters, digits or hyphens. No spaces.",
                        color = Color(0xFFE53935),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The password is neither checked nor trimmed and goes to onConfirm as typed; the
                // helper text below treats a blank value as no password.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text("password (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Explain what each case does so the user knows whether the group is private.
                Text(
                    if (password.isBlank())
                        "No password: the group is listed for everyone and messages are NOT encrypted."
                    else
                        "With a password: the group is private and unlisted. Only people " +
                        "with your QR can join and read encrypted messages.",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    )
}

/**
 * Join another user's group by QR:
 *  - "Scan QR with camera"  - calls onScan.
 *  - A paste field          - fallback for joining from the QR text.
 */
@Composable
private fun JoinByQrDialog(
    onScan: () -> Unit,
    onPasteConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the pasted text, which is passed on as typed, even when empty.
    var text by remember { mutableStateOf("") }
    // Unlike CreateGroupDialog, the confirm button here is always enabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onPasteConfirm(text) }
            ) {
                Text("Join from text")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("join") },
        text = {
            Column {
                // Uses onScan directly, so the caller's wrapper closes the dialog before the
                // scanner opens.
                Button(
                    onClick = onScan,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Scan QR with camera")
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    "Or paste the QR text:",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("Paste group code here") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}

/**
 * Shows a group's QR code so others can scan it to join, with an option to copy
 * the code as text.
 */
@Composable
private fun GroupQrDialog(
    qrPayload: String,
    onDismiss: () -> Unit
) {
    // Remember so the QR bitmap isn't regenerated on every recomposition.
    val bitmap = remember(qrPayload) {
        generateQrBitmap(qrPayload)
    }
    // The clipboard and context are read here during composition, because CompositionLocal values
    // cannot be read inside the onClick lambda.
    val qrClipboard = LocalClipboardManager.current
    val qrContext = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("QR code") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Share this code to invite people. It includes the group name and " +
                    "password — scanning it joins immediately.",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Only the QR generation is remembered; the conversion to an ImageBitmap runs
                // again on each recomposition.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Group QR code",
                    modifier = Modifier.size(260.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Copy the raw QR payload as text.
                TextButton(onClick = {
                    qrClipboard.setText(androidx.compose.ui.text.AnnotatedString(qrPayload))
                    Toast
                        .makeText(qrContext, "QR text copied", Toast.LENGTH_SHORT)
                        .show()
                }) {
                    Text("Copy code as text")
                }
            }
        }
    )
}

/** A group name must start with `#`, then a lowercase letter or digit, then 1..23 lowercase letters, digits, `-` or `_`. */
private val IRC_GROUP_NAME_REGEX = Regex("^#[a-z0-9][a-z0-9_-]{1,23}\$")
/**
 * The pattern fixes the length at # plus 2 to 24 more characters, so 3 to 25 in all. Example:
 * "#dev-ops" and "#a1" match. "#-dev" fails because the first character after # must be a letter
 * or digit, and "dev" fails without the leading #.
 */
private fun isValidIrcGroupName(name: String): Boolean =
    IRC_GROUP_NAME_REGEX.matches(name)
