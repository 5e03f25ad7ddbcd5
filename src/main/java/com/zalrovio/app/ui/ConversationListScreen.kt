/*
 * Builds the home screen as one vertically scrolling column. My identity and contact code come
 * first: the code is encoded by E2ECrypto and drawn as a QR bitmap, and cp copies it to the
 * clipboard. Below that come the relay status, the commands and two prompts for adding contacts,
 * the contact rows with an inline rename prompt, and the joined groups. Local state holds only the
 * prompt texts, which contact is being renamed and whether the new-group dialog is open; each
 * action goes out through a callback. The newgrp command reuses ContactPickerDialog with a
 * required group name.
 */
package com.zalrovio.app.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovio.app.Contact
import com.zalrovio.app.crypto.E2ECrypto
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackBg
import com.zalrovio.app.ui.theme.HackMuted
import com.zalrovio.app.ui.theme.HackOnBg
import com.zalrovio.app.ui.theme.MatrixGreen

/**
 * Home screen: my handle, id, avatar and contact code, the relay status, the contacts, the joined
 * groups, and the commands to add contacts and open or create groups.
 */
@Composable
fun ConversationListScreen(
    contacts: List<Contact>,
    alias: String,
    myId: String,
    myAvatarPath: String?,
    connected: Boolean,
    hasConnectedOnce: Boolean,
    torStatus: String,
    serverAddress: String,
    onSetServer: (String) -> Unit,
    lastDiagnostics: String?,
    onOpenLog: () -> Unit,
    onOpenGroups: () -> Unit,
    onAddContact: (String) -> Unit,
    onOpenConversation: (String) -> Unit,
    onScanQr: () -> Unit,
    onRemoveContact: (String) -> Unit,
    onSetMyAvatar: () -> Unit,
    onSetContactAvatar: (String) -> Unit,
    onConnect: () -> Unit,
    onPasteContact: (String) -> Unit,
    joinedGroups: List<Pair<String, String>>,
    createdGroupIds: Set<String>,
    onOpenGroup: (String) -> Unit,
    onRenameContact: (String, String) -> Unit,
    onLeaveGroup: (String) -> Unit,
    onCreateInviteGroup: (String, List<String>) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Both prompt texts are passed on as typed and then emptied, whatever the callback does with
    // them; any checking is up to onPasteContact and onAddContact.
    var pasted by remember { mutableStateOf("") }
    var newId by remember { mutableStateOf("") }
    // Dest of the contact whose alias is being edited, if any.
    var renaming by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf("") }
    var showNewGroup by remember { mutableStateOf(false) }
    // Re-encoded only when my id or alias changes, and the QR bitmap is keyed on the code, so the
    // 512×512 image is not redrawn on each recomposition.
    val myCode = remember(myId, alias) { E2ECrypto.encodeQrPayload(myId, alias) }
    val qr = remember(myCode) { generateQrBitmap(myCode) }

    Column(
        Modifier.fillMaxSize().background(HackBg).verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AvatarImage(myAvatarPath, alias)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(alias, color = MatrixGreen, fontSize = 16.sp, fontFamily = AesoMono)
                Text("id: $myId", color = HackMuted, fontSize = 10.sp, fontFamily = AesoMono)
            }
            TermCmd("avatar", onSetMyAvatar)
        }
        CryptoOneLiner(Modifier.padding(vertical = 6.dp))

        Text("# my contact code", color = MatrixGreen, fontSize = 12.sp, fontFamily = AesoMono)
        // The 512-pixel bitmap is scaled down into a 200 dp box.
        Image(qr.asImageBitmap(), contentDescription = "My contact QR code", modifier = Modifier.size(200.dp))
        Text(myCode, color = HackOnBg, fontSize = 10.sp, fontFamily = AesoMono)
        // Puts the exact code text on the clipboard and confirms with a short toast.
        TermCmd("cp", {
            clipboard.setText(AnnotatedString(myCode))
            Toast.makeText(context, "Contact code copied", Toast.LENGTH_SHORT).show()
        })

        // Unlike the chat screen, this passes hasConnectedOnce, so the status reads connecting
        // until the first connection and offline after that.
        RelayStatusBlock(
            serverAddress, onSetServer, connected, torStatus, lastDiagnostics, onOpenLog, onConnect,
            hasConnectedOnce,
        )

        Row {
            TermCmd("irc", onOpenGroups)
            TermCmd("scan", onScanQr)
            TermCmd("newgrp", { showNewGroup = true })
        }
        EmbeddedPromptField(
            alias, "aeso", "paste", pasted, { pasted = it }, "paste a contact code",
            onSubmit = { onPasteContact(pasted); pasted = "" },
        )
        EmbeddedPromptField(
            alias, "aeso", "add", newId, { newId = it }, "add a contact by id",
            onSubmit = { onAddContact(newId); newId = "" },
        )

        Text("# contacts", color = MatrixGreen, fontSize = 12.sp, fontFamily = AesoMono, modifier = Modifier.padding(top = 8.dp))
        for (c in contacts) {
            // A blank alias falls back to the first 12 characters of the dest. For example, dest
            // "carol-id-1234567" shows as "carol-id-123".
            val label = c.alias.ifBlank { c.dest.take(12) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarImage(c.avatarPath, label)
                Text(
                    label,
                    modifier = Modifier.weight(1f).clickable { onOpenConversation(c.dest) }.padding(8.dp),
                    color = HackOnBg,
                    fontFamily = AesoMono,
                )
                // Only one dest is held at a time, so opening ren on another contact moves the
                // prompt there. The field starts with the current alias.
                TermCmd("ren", { renaming = c.dest; renameText = c.alias })
                TermCmd("ava", { onSetContactAvatar(c.dest) })
                TermCmd("rm", { onRemoveContact(c.dest) })
            }
            // The rename prompt sits under its own row. Submit trims the text and closes the
            // prompt; a name that trims to blank falls back to the dest label above.
            if (renaming == c.dest) {
                EmbeddedPromptField(
                    alias, "aeso", "ren", renameText, { renameText = it }, "new alias",
                    onSubmit = { onRenameContact(c.dest, renameText.trim()); renaming = null },
                )
            }
        }

        Text("# groups", color = MatrixGreen, fontSize = 12.sp, fontFamily = AesoMono, modifier = Modifier.padding(top = 8.dp))
        // Each pair is a group id and its display label; the id is what is opened, marked or left.
        for ((gid, label) in joinedGroups) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // IRC marks the channels I created with @.
                Text(
                    if (gid in createdGroupIds) "@$label" else label,
                    modifier = Modifier.weight(1f).clickable { onOpenGroup(gid) }.padding(8.dp),
                    color = HackOnBg,
                    fontFamily = AesoMono,
                )
                TermCmd("leave", { onLeaveGroup(gid) })
            }
        }
    }

    // Confirm hands over the trimmed name and the chosen dests, then hides the dialog.
    if (showNewGroup) {
        ContactPickerDialog(
            title = "newgrp",
            contacts = contacts,
            askName = true,
            onConfirm = { name, destIds -> onCreateInviteGroup(name, destIds); showNewGroup = false },
            onDismiss = { showNewGroup = false },
        )
    }
}
