/*
 * Draws the whole app UI from MainActivity's state. A when chain shows the acceptable-use screen
 * until use is accepted, then alias setup until the alias is non-blank, and after that the screen
 * that _screen holds. Each screen reads its data straight from activity fields and passes user
 * actions back as lambdas. These lambdas call activity methods or assign _screen, so moving
 * between screens is a change of state that redraws this content. The caller supplies the three
 * launchers. Avatar picks rely on _pendingAvatarContact being set right before
 * avatarPicker.launch, because AvatarPickerCallback reads that field and then clears it.
 */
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
    @Composable
    operator fun invoke() {
        Surface(
            Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The first true branch wins, so acceptance and a non-blank alias gate every other
            // screen whatever _screen holds, and a _screen matching none of the listed types draws
            // nothing inside the Surface.
            when {
                // The flag goes into activity state, which re-renders at once, and into prefs
                // under "accepted_use_v1", which onCreate reads back after a restart.
                !activity._acceptedUse -> {
                    AcceptableUseScreen(onAccept = AcceptUseAction(activity))
                }
                // isBlank treats a whitespace-only alias such as "  " as unset, so the user is
                // sent back to setup.
                activity._alias.isBlank() -> {
                    // Once AliasSaver leaves _alias non-blank this branch stops matching and the
                    // _screen branches take over.
                    AliasSetupScreen(onAliasSet = AliasSaver(activity))
                }
                activity._screen is Screen.List -> {
                    // Both avatar lambdas here set _pendingAvatarContact first: null for the
                    // user's own avatar, or the contact's dest, which AvatarPickerCallback uses to
                    // decide where the picked image goes.
                    ConversationListScreen(
                        contacts = activity._contacts,
                        alias = activity._alias,
                        myId = activity._myId,
                        myAvatarPath = activity._myAvatarPath,
                        connected = activity._connected,
                        hasConnectedOnce = activity._hasConnectedOnce,
                        torStatus = activity.torManager.status,
                        serverAddress = activity._serverAddress,
                        onSetServer = { address -> activity.saveServerAddress(address) },
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onOpenGroups = { activity._screen = Screen.Groups },
                        onAddContact = { addr -> activity.addContact(addr) },
                        onOpenConversation = { dest -> activity.openConversation(dest) },
                        onScanQr = { qrScanner.launch(ScanOptions()) },
                        onRemoveContact = { dest -> activity.deleteContact(dest) },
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
                            // A joined group's label comes from groupNames first, then from the
                            // matching entry in _groups, and is "group" when neither knows the id.
                            gid to nick
                        },
                        createdGroupIds = activity._createdGroupIds.toSet(),
                        onOpenGroup = { gid -> activity.openGroup(gid) },
                        onRenameContact = { dest, newAlias -> activity.renameContact(dest, newAlias) },
                        onLeaveGroup = { gid -> activity.leaveGroup(gid) },
                        onCreateInviteGroup = { name, destIds -> activity.createInviteGroup(name, destIds) }
                    )
                }
                activity._screen is Screen.Chat -> {
                    // An explicit cast is needed because _screen is a mutable property of another
                    // object, so Kotlin gives no smart cast after the is check.
                    val conversationId = (activity._screen as Screen.Chat).conversationId
                    val contact = activity._contacts.find { it.dest == conversationId }
                    // A missing contact or a blank alias shows the first 12 characters of the id
                    // plus "...". For example, "abcdefghijklmnop" shows as "abcdefghijkl...".
                    val contactAlias = contact?.alias?.takeIf { it.isNotBlank() } ?: "${conversationId.take(12)}..."
                    // A direct chat's messages are keyed by the raw conversation id. The group
                    // chat branch passes groupConvKey(groupId) to the same getOrCreateConversation
                    // and clearConversation.
                    ChatScreen(
                        messages = activity.getOrCreateConversation(conversationId),
                        contactAlias = contactAlias,
                        myId = activity._myId,
                        myName = activity._alias,
                        onDeleteForMe = { ids -> activity.deleteMessagesForMe(ids) },
                        onSend = { text -> activity.sendChatMessage(conversationId, text) },
                        onSendImage = { uri -> activity.sendImageMessage(conversationId, uri) },
                        onBack = { activity.openConversation(null) },
                        onClearConversation = { activity.clearConversation(conversationId) },
                        myAvatarPath = activity._myAvatarPath,
                        onSetMyAvatar = {
                            activity._pendingAvatarContact = null
                            avatarPicker.launch("image/*")
                        },
                        serverAddress = activity._serverAddress,
                        onSetServer = { activity.saveServerAddress(it) },
                        connected = activity._connected,
                        torStatus = activity.torManager.status,
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onConnect = { activity.connectWithServerAddress() }
                    )
                }
                activity._screen is Screen.Groups -> {
                    // Tapping a listed group goes through joinPublicGroup. Joined groups shown on
                    // the conversation list open through openGroup instead.
                    GroupListScreen(
                        groups = activity._groups,
                        joinedGroupIds = activity._joinedGroupIds,
                        joinError = activity._groupJoinError,
                        onDismissError = { activity._groupJoinError = null },
                        groupQrToShow = activity._groupQrToShow,
                        // Closing the QR of a new password group opens that group's chat.
                        onDismissGroupQr = {
                            activity._groupQrToShow = null
                            activity._pendingGroupChatAfterQr?.let { activity.openGroup(it) }
                            activity._pendingGroupChatAfterQr = null
                        },
                        onRefresh = { activity.requestGroupList() },
                        onCreateGroup = { name, password -> activity.createGroup(name, password) },
                        onOpenGroup = { groupId -> activity.joinPublicGroup(groupId) },
                        onScanGroupQr = { groupQrScanner.launch(ScanOptions()) },
                        onJoinGroupByQrText = { text -> activity.joinPrivateGroupByQr(text) },
                        onBackClick = { activity._screen = Screen.List }
                    )
                }
                activity._screen is Screen.GroupChat -> {
                    val groupId = (activity._screen as Screen.GroupChat).groupId
                    val group = activity._groups.find { it.id == groupId }
                    // Keyed on groupId, so the member request goes out when this group chat first
                    // enters composition or the id changes, not on every recomposition.
                    LaunchedEffect(groupId) {
                        activity.requestGroupMembers(groupId)
                    }
                    // Until the members arrive there is no entry for the group, so the member list
                    // is empty rather than failing.
                    val memberDestIds = activity._groupMembers[groupId] ?: emptyList()
                    // The user's own id shows the alias, or "Me" when it is blank. Others show a
                    // non-blank contact alias, or else the first 8 characters of their dest.
                    val members = memberDestIds.map { dest ->
                        val displayName = when {
                            dest == activity._myId -> activity._alias.ifBlank { "Me" }
                            else -> activity._contacts.find { it.dest == dest }?.alias?.takeIf { it.isNotBlank() } ?: dest.take(8)
                        }
                        GroupMemberUi(id = dest, label = displayName, isMe = dest == activity._myId)
                    }
                    // The title uses the _groups entry first, then groupNames, then "Grupo". That
                    // is the reverse of the list screen's order. Back returns to the group list
                    // via openGroupList, not to the conversation list.
                    ChatScreen(
                        messages = activity.getOrCreateConversation(groupConvKey(groupId)),
                        contactAlias = group?.name ?: activity.groupNames[groupId] ?: "Grupo",
                        myId = activity._myId,
                        myName = activity._alias,
                        onDeleteForMe = { ids -> activity.deleteMessagesForMe(ids) },
                        onSend = { text -> activity.sendGroupMessage(groupId, text) },
                        onSendImage = { uri -> activity.sendGroupImageMessage(groupId, uri) },
                        onBack = { activity.openGroupList() },
                        onClearConversation = { activity.clearConversation(groupConvKey(groupId)) },
                        myAvatarPath = activity._myAvatarPath,
                        onSetMyAvatar = {
                            activity._pendingAvatarContact = null
                            avatarPicker.launch("image/*")
                        },
                        serverAddress = activity._serverAddress,
                        onSetServer = { activity.saveServerAddress(it) },
                        connected = activity._connected,
                        torStatus = activity.torManager.status,
                        lastDiagnostics = activity._lastDiagnostics,
                        onOpenLog = { activity._screen = Screen.Log },
                        onConnect = { activity.connectWithServerAddress() },
                        groupMembers = members,
                        // Only a password group has a key and a join code to invite with.
                        onInviteToGroup = if (groupId in activity.groupKeys) { destId -> activity.inviteToGroup(groupId, destId) } else null,
                        isCreator = activity._createdGroupIds.contains(groupId),
                        onDeleteGroup = { activity.deleteGroup(groupId) },
                        contacts = activity._contacts,
                        onOpenMember = { member -> activity.openDmWithGroupMember(member.id, member.label, groupId) }
                    )
                }
                activity._screen is Screen.Log -> {
                    // Entries and clearing use the shared AppLog object rather than activity
                    // state. Back goes through openConversationList, whichever screen opened the
                    // log.
                    LogScreen(
                        entries = AppLog.entries,
                        onClear = { AppLog.clear() },
                        onBackClick = { activity.openConversationList() }
                    )
                }
            }
        }
    }
}
