package com.zalrovio.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.zalrovio.app.log.AppLog
import com.zalrovio.app.ui.AcceptableUseScreen
import com.zalrovio.app.ui.AliasSetupScreen
import com.zalrovio.app.ui.ChatScreen
import com.zalrovio.app.ui.ConversationListScreen
import com.zalrovio.app.ui.GroupListScreen
import com.zalrovio.app.ui.GroupMemberUi
import com.zalrovio.app.ui.LogScreen
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Content for MainActivity.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
    private val qrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val groupQrScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) {
    /**
     * Renders exactly one screen from activity state. The checks below run in order, so accepting
     * the terms and setting an alias both come before whatever _screen holds.
     */
    @Composable
    operator fun invoke() {
        Surface(
            Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            when {
                // The flag goes into activity state, which re-renders at once, and into prefs
                // under "acceptedUse", which keeps the choice across restarts.
                !activity._acceptedUse -> {
                    AcceptableUseScreen(
                        onAccept = {
                            activity._acceptedUse = true
                            activity.prefs.edit().putBoolean("acceptedUse", true).apply()
                        }
                    )
                }
                // Blank covers empty and whitespace-only names, so this screen stays up until a
                // non-blank alias is stored under "alias".
                activity._alias.isBlank() -> {
                    AliasSetupScreen(
                        onConfirm = { name ->
                            activity._alias = name
                            activity.prefs.edit().putString("alias", name).apply()
                        }
                    )
                }
                // _pendingAvatarContact tells the shared avatar callback whose image was picked.
                // Null means the user's own avatar; a dest means that contact's avatar. It must be
                // set before the picker launches.
                activity._screen is Screen.List -> {
                    ConversationListScreen(
                        contacts = activity._contacts,
                        alias = activity._alias,
                        myId = activity._myId,
                        myAvatarPath = activity._myAvatarPath,
                        connected = activity._connected,
                        hasConnectedOnce = activity._hasConnectedOnce,
                        torStatus = activity.torManager.status,
                        serverAddress = activity._serverAddress,
                        onSetServer = { onion -> activity.setServerAddress(onion) },
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onOpenGroups = { activity._screen = Screen.Groups },
                        onAddContact = { addr -> activity.addContact(addr) },
                        onOpenConversation = { dest -> activity.openConversation(dest) },
                        onScanQr = { qrScanner.launch(ScanOptions()) },
                        onRemoveContact = { dest -> activity.removeContact(dest) },
                        onSetMyAvatar = {
                            activity._pendingAvatarContact = null
                            avatarPicker.launch("image/*")
                        },
                        onSetContactAvatar = { dest ->
                            activity._pendingAvatarContact = dest
                            avatarPicker.launch("image/*")
                        },
                        onConnect = { activity.connectWithServerAddress() },
                        onPasteContact = { text -> activity.handleScannedOrPastedContact(text) },
                        joinedGroups = activity._joinedGroupIds.map { gid ->
                            val nick = activity.groupNames[gid] ?: activity._groups.firstOrNull { it.id == gid }?.name ?: "group"
                            // The label falls back from groupNames, to the listed group's name, to
                            // the literal "group". Every joined id gets a label even before the
                            // group list has arrived.
                            gid to nick
                        },
                        createdGroupIds = activity._createdGroupIds.toSet(),
                        onOpenGroup = { gid -> activity.openGroup(gid) },
                        onRenameContact = { dest, newAlias -> activity.renameContact(dest, newAlias) },
                        onLeaveGroup = { gid -> activity.leaveGroup(gid) }
                    )
                }
                // The cast is repeated because _screen is a mutable property of another object, so
                // Kotlin cannot smart-cast it after the is check.
                activity._screen is Screen.Chat -> {
                    val conversationId = (activity._screen as Screen.Chat).conversationId
                    val contact = activity._contacts.find { it.dest == conversationId }
                    // For an unknown contact or a blank alias, the title is the first 12
                    // characters of the id followed by "...". A 52-character dest shows as 12
                    // characters plus "...".
                    val contactAlias = contact?.alias?.takeIf { it.isNotBlank() } ?: "${conversationId.take(12)}..."
                    ChatScreen(
                        messages = activity.getOrCreateConversation(conversationId),
                        contactAlias = contactAlias,
                        myId = activity._myId,
                        myName = activity._alias,
                        onDeleteForMe = { ids -> activity.deleteMessagesForMe(ids) },
                        onSend = { text -> activity. sendMessage(conversationId, text) },
                        onSendImage = { uri -> activity. sendImage(conversationId, uri) },
                        onBack = { activity. openConversation(null) },
                        onClearConversation = { activity.clearConversation(conversationId) },
                        myAvatarPath = activity._myAvatarPath,
                        onSetMyAvatar = {
                            activity._pendingAvatarContact = null
                            avatarPicker.launch("image/*")
                        },
                        serverAddress = activity._serverAddress,
                        onSetServer = { activity.setServerAddress(it) },
                        connected = activity._connected,
                        torStatus = activity.torManager.status,
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onConnect = { activity.connectWithServerAddress() }
                    )
                }
                activity._screen is Screen.Groups -> {
                    GroupListScreen(
                        groups = activity._groups,
                        joinedGroupIds = activity._joinedGroupIds,
                        groupJoinError = activity._groupJoinError,
                        onRefresh = { activity.requestGroupList() },
                        privateRoomQrPayload = activity._groupQrToShow,
                        onCreatePrivate = { activity.createPrivateGroup() },
                        onDismissQr = { activity._groupQrToShow = null },
                        onCreatePublic = { name, description -> activity.createPublicGroup(name, description) },
                        onJoinGroup = { groupId -> activity.joinPublicGroup(groupId) },
                        onScanGroupQr = { groupQrScanner.launch(ScanOptions()) },
                        onOpenGroup = { groupId -> activity. openGroup(groupId) },
                        onGoBack = { activity._screen = Screen.List }
                    )
                }
                activity._screen is Screen.GroupChat -> {
                    val groupId = (activity._screen as Screen.GroupChat).groupId
                    val group = activity._groups.find { it.id == groupId }
                    // Keyed on groupId, so the member request is sent when this group first shows
                    // and again only when a different group replaces it, not on every
                    // recomposition.
                    LaunchedEffect(groupId) {
                        activity.relay.send("{\"t\":\"group_members\",\"groupId\":\"$groupId\"}")
                    }
                    // Until members for this group have arrived, the list is empty rather than
                    // null.
                    val memberDestIds = activity._groupMembers[groupId] ?: emptyList()
                    val members = memberDestIds.map { dest ->
                        val displayName = when {
                            // The user's own entry shows the alias, or "Me" when the alias is
                            // blank. Other members show their contact alias, or else the first 8
                            // characters of their id.
                            dest == activity._myId -> activity._alias.ifBlank { "Me" }
                            else -> activity._contacts.find { it.dest == dest }?.alias?.takeIf { it.isNotBlank() } ?: dest.take(8)
                        }
                        GroupMemberUi(destId = dest, displayName = displayName, isMe = dest == activity._myId)
                    }
                    // Group messages live in the same conversation store under
                    // groupConvKey(groupId), so delete and clear use the same calls as direct
                    // chats.
                    ChatScreen(
                        messages = activity.getOrCreateConversation(groupConvKey(groupId)),
                        contactAlias = group?.name ?: activity.groupNames[groupId] ?: "Grupo",
                        myId = activity._myId,
                        myName = activity._alias,
                        onDeleteForMe = { ids -> activity.deleteMessagesForMe(ids) },
                        onSend = { text -> activity. sendGroupMessage(groupId, text) },
                        onSendImage = { uri -> activity. sendGroupImage(groupId, uri) },
                        onBack = { activity. openGroupList() },
                        onClearConversation = { activity.clearConversation(groupConvKey(groupId)) },
                        myAvatarPath = activity._myAvatarPath,
                        onSetMyAvatar = {
                            activity._pendingAvatarContact = null
                            avatarPicker.launch("image/*")
                        },
                        serverAddress = activity._serverAddress,
                        onSetServer = { activity.setServerAddress(it) },
                        connected = activity._connected,
                        torStatus = activity.torManager.status,
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onConnect = { activity.connectWithServerAddress() },
                        groupMembers = members,
                        onInviteToGroup = { destId -> activity. inviteToGroup(groupId, destId) },
                        isCreator = activity._createdGroupIds.contains(groupId),
                        onDeleteGroup = { activity.deleteGroup(groupId) }
                    )
                }
                // Back from the log always returns to the conversation list, whichever screen
                // opened the log.
                activity._screen is Screen.Log -> {
                    LogScreen(
                        entries = AppLog.entries,
                        onClear = { AppLog.clear() },
                        onBack = { activity. openConversationList() }
                    )
                }
            }
        }
    }
}
