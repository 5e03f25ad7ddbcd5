/*
 * Renders one conversation as a single column. The header, relay status, an optional strip of
 * group members, a lazy list of messages, a command row and a message prompt are stacked top to
 * bottom. The draft, the chosen message ids and whether the invite dialog is open live in
 * remembered local state, and every action is handed to the caller's callbacks. Tapping a message
 * toggles its id in the selection, which the rm command sends to onDeleteForMe. The invite command
 * opens ContactPickerDialog, which keeps its own name and ticks and reports the chosen dests back
 * through onConfirm.
 */
package com.zalrovio.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.Contact
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackLine
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.HackSurface
import com.zalrovio.app.ui.theme.MatrixGreen

/** Marks an encrypted line; CryptoSpecBlock's legend explains it. */
const val LOCK_MARKER = "\uD83D\uDD12"

/**
 * A direct or group conversation. groupMembers is non-null only for a group; onInviteToGroup is
 * given only for a group with a key, and rmgrp shows only to the group's creator.
 */
@Composable
fun ChatScreen(
    messages: List<ChatMessage>,
    contactAlias: String,
    myId: String,
    myName: String,
    onDeleteForMe: (Set<String>) -> Unit,
    onSend: (String) -> Unit,
    onSendImage: (Uri) -> Unit,
    onBack: () -> Unit,
    onClearConversation: () -> Unit,
    myAvatarPath: String?,
    onSetMyAvatar: () -> Unit,
    serverAddress: String,
    onSetServer: (String) -> Unit,
    connected: Boolean,
    torStatus: String,
    lastDiagnostics: String?,
    onOpenLog: () -> Unit,
    onConnect: () -> Unit,
    groupMembers: List<GroupMemberUi>? = null,
    onInviteToGroup: ((String) -> Unit)? = null,
    isCreator: Boolean = false,
    onDeleteGroup: () -> Unit = {},
    contacts: List<Contact> = emptyList(),
    onOpenMember: (GroupMemberUi) -> Unit = {},
) {
    // Cleared only after a non-blank submit, so a blank draft stays in the field.
    var draft by remember { mutableStateOf("") }
    // Ids of the messages chosen for rm.
    val selected = remember { mutableStateListOf<String>() }
    // Set by the invite command and reset by the dialog's confirm or dismiss.
    var showInvite by remember { mutableStateOf(false) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onSendImage(uri)
    }

    Column(Modifier.fillMaxSize().background(HackBg)) {
        Row(
            Modifier.fillMaxWidth().background(HackSurface).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TermCmd("back", onBack)
            Text(contactAlias, Modifier.weight(1f), color = MatrixGreen, fontSize = 16.sp, fontFamily = AesoMono)
            AvatarImage(myAvatarPath, myName)
            TermCmd("avatar", onSetMyAvatar)
        }
        // hasConnectedOnce is left at its default of true, so a chat that is not connected reads
        // offline rather than connecting.
        RelayStatusBlock(serverAddress, onSetServer, connected, torStatus, lastDiagnostics, onOpenLog, onConnect)

        // A null list means a direct chat, and then the whole member strip is left out.
        if (groupMembers != null) {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                Text("members:", color = HackMuted, fontSize = 12.sp, fontFamily = AesoMono)
                for (member in groupMembers) {
                    // My own entry is muted and not clickable, so onOpenMember only ever receives
                    // other members.
                    Text(
                        member.label,
                        Modifier.clickable(enabled = !member.isMe) { onOpenMember(member) }.padding(6.dp),
                        color = if (member.isMe) HackMuted else HackOnBg,
                        fontSize = 12.sp,
                        fontFamily = AesoMono,
                    )
                }
                if (onInviteToGroup != null) TermCmd("invite", { showInvite = true })
                if (isCreator) TermCmd("rmgrp", onDeleteGroup)
            }
        }

        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Rows are keyed by message id, which keeps each row's remembered bitmap with its
            // message as the list changes. LazyColumn rejects duplicate keys, so ids must be
            // unique.
            items(messages, key = { it.id }) { m ->
                val isSelected = m.id in selected
                // A tap adds the id when it is absent and removes it when present, and the row
                // background shows the current state.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (isSelected) HackLine else HackBg)
                        .clickable { if (isSelected) selected.remove(m.id) else selected.add(m.id) }
                        .padding(vertical = 4.dp)
                ) {
                    // With encryption on, isMe true, myName "alice" and text "hi bob", the line is
                    // the lock marker, a space, then "alice: hi bob". An incoming plain "yo" is
                    // just "yo". A null text adds nothing, so an image-only message shows only its
                    // prefixes.
                    val line = (if (m.encrypted) "$LOCK_MARKER " else "") +
                        (if (m.isMe) "$myName: " else "") + (m.text ?: "")
                    Text(line, color = if (m.isMe) MatrixGreen else HackOnBg, fontSize = 13.sp, fontFamily = AesoMono)
                    // Remembered per base64 string, so decoding runs once rather than on every
                    // recomposition. Malformed base64 is caught by runCatching, and
                    // decodeByteArray returns null for bytes it cannot read; either way no image
                    // is drawn.
                    val image = m.imageBase64?.let { b64 ->
                        remember(b64) {
                            runCatching {
                                val bytes = Base64.decode(b64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            }.getOrNull()
                        }
                    }
                    if (image != null) {
                        Image(image.asImageBitmap(), contentDescription = "image", modifier = Modifier.size(160.dp))
                    }
                }
            }
        }

        Row {
            // The callback gets a copy of the selection before the list is cleared, so the next
            // choice starts empty. The command is disabled while nothing is chosen.
            TermCmd("rm", { onDeleteForMe(selected.toSet()); selected.clear() }, enabled = selected.isNotEmpty())
            TermCmd("clr", onClearConversation)
            TermCmd("img", { imagePicker.launch("image/*") })
        }
        // On submit, a blank draft is ignored; otherwise it is sent and the field is emptied.
        EmbeddedPromptField(
            myName, "aeso", "chat", draft, { draft = it }, "message",
            onSubmit = { if (draft.isNotBlank()) { onSend(draft); draft = "" } },
            modifier = Modifier.padding(8.dp),
        )
    }

    // The dialog is shown only while both conditions hold. askName is false, so the name is
    // ignored and onInviteToGroup runs once for each chosen dest. Confirm also closes the dialog.
    if (showInvite && onInviteToGroup != null) {
        ContactPickerDialog(
            title = "invite",
            contacts = contacts,
            askName = false,
            onConfirm = { _, destIds -> destIds.forEach(onInviteToGroup); showInvite = false },
            onDismiss = { showInvite = false },
        )
    }
}

/**
 * Chooses contacts with InviteContactsListContent and, when askName is set, a group name too.
 * OK is enabled once a contact is chosen (and the name is not blank).
 */
@Composable
fun ContactPickerDialog(
    title: String,
    contacts: List<Contact>,
    askName: Boolean,
    onConfirm: (String, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read only when askName is set, and trimmed before it is handed to onConfirm.
    var name by remember { mutableStateOf("") }
    // Maps a dest to its tick; a false entry counts as not chosen.
    val chosen = remember { mutableStateMapOf<String, Boolean>() }
    // Recomputed on every recomposition from the true entries. For example, {a: true, b: false}
    // gives [a], which both enables OK and is what gets confirmed.
    val destIds = chosen.filterValues { it }.keys.toList()
    // The dialog does not close itself on confirm; each caller's onConfirm hides it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim(), destIds) },
                enabled = destIds.isNotEmpty() && (!askName || name.isNotBlank()),
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                if (askName) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        placeholder = { Text("group name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The height cap of 240 dp keeps a long contact list scrolling inside the dialog
                // rather than stretching it.
                LazyColumn(Modifier.heightIn(max = 240.dp), content = InviteContactsListContent(contacts, chosen))
            }
        },
    )
}
