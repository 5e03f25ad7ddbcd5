/*
 * Runs the whole chat client from one activity. Contacts, conversations, groups and the current
 * screen are held as Compose state, persisted to encrypted preferences and a JSON file, and kept
 * in step with a relay connection that reconnects in an endless loop. Incoming relay lines go
 * through handleIncomingLine to per-type handlers, which switch to the main thread before they
 * touch UI state. Outgoing actions update local state on the caller's thread first, then send JSON
 * from ioTask on the IO dispatcher. onCreate loads the stored groups before connectToRelay, so the
 * rejoin after each connect sees the persisted group list.
 */
package com.zalrovio.app

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import androidx.activity.ComponentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.zalrovio.app.crypto.E2ECrypto
import com.zalrovio.app.log.AppLog
import com.zalrovio.app.net.NetworkDiagnostics
import com.zalrovio.app.ui.ChatMessage
import com.zalrovio.app.ui.GroupSummary
import com.zalrovio.app.ui.theme.AesoTheme
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.spec.SecretKeySpec

/** Clave interna de conversación de un grupo, distinta al destino de un contacto de 1-a-1. */
internal fun groupConvKey(groupId: String) = "group:$groupId"

// Dirección por defecto del servidor relay de AESO
private const val DEFAULT_SERVER_ADDRESS = "aeso-relay.example:8765"

// Antigüedad máxima de un mensaje para que se acepte al procesarlo.
private const val MESSAGE_MAX_AGE_MS = 50L * 24 * 60 * 60 * 1000  // 50 días

class MainActivity : ComponentActivity() {
    val TAG = "AesChat"

    /**
     * One client is shared by the connection loop and every send. Closing it makes the loop's
     * blocked readLine fail, so the loop reconnects.
     */
    val relay = RelayClient()
    /**
     * Taken from the application, so every activity instance reuses the TorManager that was
     * started when the process began.
     */
    val torManager: TorManager by lazy { (application as AesoApplication).torManager }
    /**
     * Keyed by conversation id: a contact's dest for direct chats, or groupConvKey(groupId) for
     * groups. A state map of state lists lets Compose react both to a new conversation and to a
     * new message in an existing one.
     */
    private val _conversations = mutableStateMapOf<String, SnapshotStateList<ChatMessage>>()
    /**
     * Inserts an empty list on first access, even if the caller then adds nothing, so callers can
     * append without checking first.
     */
    fun getOrCreateConversation(id: String): SnapshotStateList<ChatMessage> =
        _conversations.getOrPut(id) { mutableStateListOf() }

    /**
     * Kept in insertion order and persisted as a JSON array under the contacts key by
     * saveContacts.
     */
    val _contacts = mutableStateListOf<Contact>()

    /**
     * Navigation happens by assigning this. Both UI calls and relay handlers write it, and the
     * handlers do so on the main thread.
     */
    var _screen by mutableStateOf<Screen>(Screen.List)
    /**
     * Generated once as a random UUID and stored under my_id. The presence of that key also tells
     * migrateLegacyPrefs that migration has already happened.
     */
    var _myId by mutableStateOf("")
        private set
    var _alias by mutableStateOf("")
        private set
    var _acceptedUse by mutableStateOf(false)
    var _myAvatarPath by mutableStateOf<String?>(null)
    var _pendingAvatarContact by mutableStateOf<String?>(null)
    /**
     * A host or host:port string. connectToRelay splits it again on every reconnect, so
     * saveServerAddress only has to change it and close the relay.
     */
    var _serverAddress by mutableStateOf(DEFAULT_SERVER_ADDRESS)
        private set
    var _connected by mutableStateOf(false)
    var _hasConnectedOnce by mutableStateOf(false)
    /**
     * Holds the summary text of the last diagnostics run, written only by runNetworkDiagnostics.
     */
    var _lastDiagnostics by mutableStateOf<String?>(null)
        private set

    // Published public-group directory.
    val _groups = mutableStateListOf<GroupSummary>()

    // IDs of groups the user has joined; rejoined after each reconnect.
    val _joinedGroupIds = mutableStateListOf<String>()
    /**
     * Always a subset of _joinedGroupIds, and persisted as a created flag on that group's entry.
     */
    val _createdGroupIds = mutableStateListOf<String>()

    /**
     * Set by a relay error reason, a failed canary check or an unreadable group QR.
     */
    var _groupJoinError by mutableStateOf<String?>(null)
    /**
     * While this is non-null, handleGroupCreated leaves the screen alone, so the QR stays visible
     * after the relay confirms the group.
     */
    var _groupQrToShow by mutableStateOf<String?>(null)
    /**
     * The group chat the UI is expected to open once the QR has been shown.
     */
    var _pendingGroupChatAfterQr by mutableStateOf<String?>(null)

    // Group names by id.
    val groupNames = mutableMapOf<String, String>()

    // Group E2E keys by id.
    val groupKeys = mutableMapOf<String, SecretKeySpec>()

    // Join codes of password groups (encodeGroupQrPayload), kept so members can be invited later.
    val groupCodes = mutableMapOf<String, String>()

    // In-memory roster per group (not persisted). Populated via list_group_members.
    val _groupMembers = mutableStateMapOf<String, List<String>>()

    // Pending password join flow:
    //   join_group -> group_joined { canary } -> verify in background.
    // Cleared after the canary check resolves (or fails).
    private val pendingGroupJoinKeys = mutableMapOf<String, SecretKeySpec>()

    /**
     * Holds ids of joins started from an invite. handleGroupJoined does not change the screen for
     * these, and removes the id once the join resolves.
     */
    val silentGroupJoins = mutableSetOf<String>()

    /**
     * Encrypted preferences keyed by an AES-256-GCM master key. The first access also runs the
     * legacy migration, so every read and write must go through this property.
     */
    val prefs: SharedPreferences by lazy {
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val secure = EncryptedSharedPreferences.create(
            "aeso_prefs_secure",
            masterKeyAlias,
            this,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // Runs before the property first returns, so no caller can see the new store without the
        // old values.
        migrateLegacyPrefs(secure)
        secure
    }

    /**
     * Copies each entry of the old unencrypted aeso_prefs file into the encrypted store once, then
     * empties the old file. It returns early when my_id already exists, which is true after the
     * first run because onCreate writes my_id right after. Values of any type not matched below,
     * such as string sets, are not copied.
     */
    private fun migrateLegacyPrefs(newPrefs: SharedPreferences) {
        if (newPrefs.contains("my_id")) return
        val legacy = getSharedPreferences("aeso_prefs", MODE_PRIVATE)
        if (legacy.all.isEmpty()) return
        newPrefs.edit().apply {
            for ((k, v) in legacy.all) {
                when (v) {
                    is String -> putString(k, v)
                    is Boolean -> putBoolean(k, v)
                    is Int -> putInt(k, v)
                    is Long -> putLong(k, v)
                    is Float -> putFloat(k, v)
                }
            }
        }.apply()
        // Clearing the old file leaves nothing behind to copy a second time.
        legacy.edit().clear().apply()
    }

    /**
     * The cutoff is now minus 50 days. For example, with now at 1,000,000,000,000 ms the cutoff is
     * 4,320,000,000 ms earlier, at 995,680,000,000. The messages OldMessageFilter matches for that
     * cutoff are removed from every conversation, and the file is then rewritten.
     */
    private fun purgeOldMessages() {
        val cutoff = System.currentTimeMillis() - MESSAGE_MAX_AGE_MS
        for (list in _conversations.values) {
            list.removeAll(OldMessageFilter(cutoff))
        }
        saveConversations()
    }

    private fun conversationsFile(): File = File(filesDir, "conversations.json")

    /**
     * Replaces the in-memory list of each conversation found in the file and leaves other
     * conversations untouched. A missing file does nothing. A parse error is logged and stops the
     * load, keeping whatever was already read.
     */
    private fun loadConversations() {
        val f = conversationsFile()
        if (!f.isFile) return
        try {
            val obj = JSONObject(f.readText(Charsets.UTF_8))
            val keys = obj.keys()
            while (keys.hasNext()) {
                val convId = keys.next()
                // A key whose value is not an array is skipped.
                val arr = obj.optJSONArray(convId) ?: continue
                val messages = getOrCreateConversation(convId)
                // Clearing first means a second load cannot duplicate messages.
                messages.clear()
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    // An entry without an id gets a fresh random one. An absent or empty text or
                    // img field, or one holding the literal text null, loads as null.
                    messages.add(
                        ChatMessage(
                            id = m.optString("id", UUID.randomUUID().toString()),
                            isMe = m.optBoolean("isMe"),
                            text = m.optString("text", "null").takeIf { it != "null" && it.isNotEmpty() },
                            imageBase64 = m.optString("img", "null").takeIf { it != "null" && it.isNotEmpty() },
                            timestamp = m.optLong("ts", 0L),
                            encrypted = m.optBoolean("enc")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to load conversations", e)
        }
    }

    /**
     * Writes every conversation to a temporary file and then renames it over conversations.json,
     * so an interrupted write leaves the previous file whole. Failures are only logged.
     */
    fun saveConversations() {
        try {
            val obj = JSONObject()
            for ((convId, messages) in _conversations) {
                val arr = JSONArray()
                // Only the newest 400 messages per conversation are written. A conversation of 450
                // messages is reloaded later with only its last 400.
                for (m in messages.takeLast(400)) {
                    val item = JSONObject()
                        .put("id", m.id)
                        .put("isMe", m.isMe)
                        .put("ts", m.timestamp)
                        .put("enc", m.encrypted)
                    if (!m.text.isNullOrEmpty()) item.put("text", m.text)
                    val img = m.imageBase64
                    // An image longer than 80,000 Base64 characters is left out, but the message
                    // entry is still written, with its text if it has any.
                    if (!img.isNullOrEmpty() && img.length <= 80_000) item.put("img", img)
                    arr.put(item)
                }
                obj.put(convId, arr)
            }
            val out = File(filesDir, "conversations.json.tmp")
            out.writeText(obj.toString(), Charsets.UTF_8)
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!out.renameTo(conversationsFile())) {
                conversationsFile().delete()
                out.renameTo(conversationsFile())
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to save conversations", e)
        }
    }

    /**
     * The order matters. Crypto is set up first, then identity and settings are read, then stored
     * data is loaded and purged, and only then does the relay loop start, so its rejoin sees the
     * stored groups.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        E2ECrypto.init(applicationContext)

        _alias = prefs.getString("alias", "") ?: ""
        _acceptedUse = prefs.getBoolean("accepted_use_v1", false)
        _myAvatarPath = prefs.getString("my_avatar", null)
        val stored = prefs.getString("my_id", null)
        // On first launch a new id is generated and stored right away.
        _myId = stored ?: UUID.randomUUID().toString().also { prefs.edit().putString("my_id", it).apply() }
        _serverAddress = prefs.getString("server_address", null)
            ?: DEFAULT_SERVER_ADDRESS

        loadContacts()
        loadJoinedGroups()
        loadConversations()
        purgeOldMessages()
        // Only launches the background loop and returns at once; the connection comes up
        // asynchronously.
        connectToRelay()

        setContent {
            val avatarPicker = rememberLauncherForActivityResult(
                ActivityResultContracts.GetContent(), AvatarPickerCallback(this)
            )

            val qrLauncher = rememberLauncherForActivityResult(ScanContract(), QrScannerCallback(this))

            val groupQrLauncher = rememberLauncherForActivityResult(ScanContract(), GroupQrScannerCallback(this))

            AesoTheme(false) {
                MainActivityContent(this@MainActivity, qrLauncher, avatarPicker, groupQrLauncher)()
            }
        }
    }

    /**
     * The new alias is used by later contact announces and group image messages.
     */
    fun saveAlias(newAlias: String) {
        _alias = newAlias
        prefs.edit().putString("alias", newAlias).apply()
    }

    /**
     * Closing the relay breaks the current read, and the loop then reconnects to the new address
     * after its 3-second pause.
     */
    fun saveServerAddress(address: String) {
        _serverAddress = address
        prefs.edit().putString("server_address", address).apply()
        relay.close()
    }

    /**
     * Rebuilds _contacts from the stored JSON array. A missing dest throws, which is logged, and
     * the contacts read before that point are kept.
     */
    private fun loadContacts() {
        val raw = prefs.getString("contacts", "[]") ?: "[]"
        try {
            val arr = JSONArray(raw)
            _contacts.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                _contacts.add(
                    Contact(
                        dest = obj.getString("dest"),
                        alias = obj.optString("alias", ""),
                        avatarPath = obj.optString("avatarPath", "null").takeIf { it != "null" && it.isNotBlank() },
                        e2ePublicKey = obj.optString("e2ePublicKey", "null").takeIf { it != "null" && it.isNotBlank() }
                    )
                )
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to load contacts", e)
        }
    }

    /**
     * Null avatar and key fields are left out, so loadContacts reads them back as null.
     */
    fun saveContacts() {
        val arr = JSONArray()
        _contacts.forEach { c ->
            val obj = JSONObject().put("dest", c.dest).put("alias", c.alias)
            if (c.avatarPath != null) obj.put("avatarPath", c.avatarPath)
            if (c.e2ePublicKey != null) obj.put("e2ePublicKey", c.e2ePublicKey)
            arr.put(obj)
        }
        prefs.edit().putString("contacts", arr.toString()).apply()
    }

    /**
     * Clears all group ids, names, keys and codes, then rebuilds them from the stored array.
     * Entries with a blank id are skipped. The key is stored as Base64 raw bytes and rebuilt as an
     * AES key.
     */
    private fun loadJoinedGroups() {
        val raw = prefs.getString("joined_groups", "[]") ?: "[]"
        try {
            val arr = JSONArray(raw)
            _joinedGroupIds.clear()
            _createdGroupIds.clear()
            groupNames.clear()
            groupKeys.clear()
            groupCodes.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("id")
                if (id.isBlank()) continue
                _joinedGroupIds.add(id)
                if (obj.optBoolean("created")) _createdGroupIds.add(id)
                val name = obj.optString("name")
                if (name.isNotBlank()) groupNames[id] = name
                val keyB64 = obj.optString("key")
                if (keyB64.isNotBlank()) {
                    val keyBytes = Base64.decode(keyB64, Base64.NO_WRAP)
                    groupKeys[id] = SecretKeySpec(keyBytes, "AES")
                }
                obj.optString("code").takeIf { it.isNotBlank() }?.let { groupCodes[id] = it }
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to load joined groups", e)
        }
    }

    /**
     * Only ids in _joinedGroupIds are written. A group's name, key or code therefore persists only
     * once that id is in the joined list.
     */
    fun saveJoinedGroups() {
        val arr = JSONArray()
        for (id in _joinedGroupIds) {
            val obj = JSONObject().put("id", id).put("name", groupNames[id] ?: "")
            if (id in _createdGroupIds) obj.put("created", true)
            groupKeys[id]?.let { key ->
                obj.put("key", Base64.encodeToString(key.encoded, Base64.NO_WRAP))
            }
            groupCodes[id]?.let { obj.put("code", it) }
            arr.put(obj)
        }
        prefs.edit().putString("joined_groups", arr.toString()).apply()
    }

    /**
     * Only sends the request. Local state is dropped later, when the relay pushes group_deleted
     * back.
     */
    fun deleteGroup(groupId: String) {
        ioTask { relay.send(JSONObject().put("t", "delete_group").put("groupId", groupId).toString()) }
    }

    /** Leave a group: tell the relay, then drop the group's local state. */
    fun leaveGroup(groupId: String) {
        ioTask { relay.send(JSONObject().put("t", "leave_group").put("groupId", groupId).toString()) }
        // Local state is removed at once, without waiting for the relay to confirm.
        applyGroupDeleted(groupId)
    }

    /** Send one contact the join code of a password group, as InviteGroupSender does. */
    fun inviteToGroup(groupId: String, destId: String) {
        // Does nothing for groups without a stored join code, such as public groups.
        val code = groupCodes[groupId] ?: return
        ioTask { sendGroupInvite(destId, code) }
    }

    /** Apply a relay group_deleted push: drop all local state for the group. */
    private fun applyGroupDeleted(groupId: String) {
        // Removes the group from every in-memory store, the directory and its conversation, then
        // persists both files.
        _joinedGroupIds.remove(groupId)
        _createdGroupIds.remove(groupId)
        groupNames.remove(groupId)
        groupKeys.remove(groupId)
        groupCodes.remove(groupId)
        _groups.removeAll(GroupIdMatcher(groupId))
        _conversations.remove(groupConvKey(groupId))
        saveJoinedGroups()
        saveConversations()
        // A user viewing the deleted group is sent back to the conversation list.
        if ((_screen as? Screen.GroupChat)?.groupId == groupId) {
            _screen = Screen.List
        }
    }

    /** Handles a group_deleted message from the relay. */
    private suspend fun handleGroupDeleted(obj: JSONObject) {
        val groupId = obj.optString("groupId")
        if (groupId.isBlank()) return
        withContext(Dispatchers.Main) { applyGroupDeleted(groupId) }
    }

    /** Re-join every persisted group on (re)connect so pushes keep routing. */
    private fun rejoinPersistedGroups() {
        // A snapshot copy, because the rejoin runs on an IO thread while the main thread may
        // change the state list.
        val ids = _joinedGroupIds.toList()
        if (ids.isEmpty()) return
        ioTask { rejoinPersistedGroups(this, ids) }
    }

    /**
     * Updates or adds a contact with the given key. The key is always overwritten, even with null,
     * while a blank alias keeps the old one.
     */
    private fun upsertContactWithKey(dest: String, alias: String, e2ePublicKey: String?) {
        val idx = _contacts.indexOfFirst(ContactDestMatcher(dest))
        if (idx >= 0) {
            val existing = _contacts[idx]
            _contacts[idx] = existing.copy(
                alias = alias.ifBlank { existing.alias },
                e2ePublicKey = e2ePublicKey
            )
        } else {
            _contacts.add(Contact(dest = dest, alias = alias, e2ePublicKey = e2ePublicKey))
        }
        saveContacts()
    }

    /**
     * Open a DM with a user discovered inside a group chat.
     * Adds them to the contact list so alias/key persist, and auto-announces so
     * the two clients can E2E without manually swapping QR codes.
     */
    fun openDmWithGroupMember(memberId: String, label: String, groupId: String?) {
        // Blank ids and our own id are ignored.
        if (memberId.isBlank() || memberId == _myId) return
        if (_contacts.none(ContactDestMatcher(memberId))) {
            // A label equal to the id's first 8 characters is dropped. That is the fallback label
            // group messages show for senders without an alias.
            val alias = label.takeIf { it.isNotBlank() && it != memberId.take(8) } ?: ""
            _contacts.add(Contact(dest = memberId, alias = alias))
            saveContacts()
        }
        // Fire-and-forget: announce our public key so the peer can decrypt our DMs.
        announceMyselfTo(memberId)
        // Keeps the group id, so going back from this chat returns to the group.
        _screen = Screen.Chat(memberId, groupId)
    }

    /** Add a contact by bare id, announce our key to it and open the chat. */
    fun addContact(addr: String) {
        val dest = addr.trim()
        // The id is trimmed first. A blank id or our own id is ignored.
        if (dest.isBlank() || dest == _myId) return
        AddContactIfMissing(this, Contact(dest = dest), dest)()
        announceMyselfTo(dest)
        openConversation(dest)
    }

    fun renameContact(dest: String, newAlias: String) {
        val idx = _contacts.indexOfFirst(ContactDestMatcher(dest))
        // Unknown contacts are ignored.
        if (idx < 0) return
        _contacts[idx] = _contacts[idx].copy(alias = newAlias)
        saveContacts()
    }

    /** A dest opens its chat; null is the chat's back, to the group it was opened from or the list. */
    fun openConversation(dest: String?) {
        // A non-null dest opens that chat. With null, a chat opened from group g goes back to
        // GroupChat(g); any other screen goes to List.
        _screen = if (dest != null) Screen.Chat(dest)
        else (_screen as? Screen.Chat)?.returnToGroupId?.let { Screen.GroupChat(it) } ?: Screen.List
    }

    fun openGroup(groupId: String) { _screen = Screen.GroupChat(groupId) }

    fun openGroupList() { _screen = Screen.Groups }

    fun openConversationList() { _screen = Screen.List }

    /**
     * Checks every conversation, because an id alone does not say which conversation holds it.
     * Only the local copy is deleted.
     */
    fun deleteMessagesForMe(ids: Set<String>) {
        for (list in _conversations.values) list.removeAll { it.id in ids }
        saveConversations()
    }

    fun clearConversation(conversationId: String) {
        _conversations[conversationId]?.clear()
        saveConversations()
    }

    fun handleScannedOrPastedContact(raw: String) {
        // A payload that cannot be decoded is ignored without any message.
        val payload = E2ECrypto.decodeQrPayload(raw) ?: return
        upsertContactWithKey(payload.dest, payload.alias, payload.publicKeyBase64)
        // Announce ourselves so they can decrypt our messages back.
        announceMyselfTo(payload.dest)
        _screen = Screen.Chat(payload.dest, null)
    }

    /** Send a plaintext "contact_announce" so the peer learns our public key + alias. */
    private fun announceMyselfTo(dest: String) {
        ioTask {
            val msg = JSONObject()
                .put("t", "msg")
                .put("from", _myId)
                .put("to", dest)
                .put("kind", "contact_announce")
                .put("pubkey", E2ECrypto.myPublicKeyBase64())
                .put("alias", _alias)
            relay.send(msg.toString())
        }
    }

    /**
     * Fills in the sender's key only when no key is stored yet; an existing key is never replaced
     * by an announce. A blank alias is filled in only when the stored alias is also blank.
     */
    private suspend fun handleContactAnnounce(obj: JSONObject) {
        val from = obj.optString("from")
        val pubkey = obj.optString("pubkey")
        val alias = obj.optString("alias", "")
        if (from.isBlank() || pubkey.isBlank()) return
        withContext(Dispatchers.Main) {
            val idx = _contacts.indexOfFirst(ContactDestMatcher(from))
            // Computed before any change, so it reflects whether we already held the sender's key.
            val wasUnknown = idx < 0 || _contacts[idx].e2ePublicKey == null
            if (idx >= 0) {
                if (_contacts[idx].e2ePublicKey == null) {
                    val c = _contacts[idx]
                    _contacts[idx] = c.copy(
                        alias = c.alias.ifBlank { alias },
                        e2ePublicKey = pubkey
                    )
                    saveContacts()
                }
            } else {
                _contacts.add(Contact(dest = from, alias = alias, e2ePublicKey = pubkey))
                saveContacts()
            }
            // If this contact is new to us, reply with our own announce so
            // OUR public key reaches them — otherwise our outgoing DMs
            // would have no e2ePublicKey on their side and go in plaintext.
            if (wasUnknown) announceMyselfTo(from)
        }
    }

    /**
     * Creates a contact with an empty alias when none exists for dest.
     */
    fun setContactAvatar(dest: String, path: String?) {
        val idx = _contacts.indexOfFirst(ContactDestMatcher(dest))
        if (idx >= 0) {
            _contacts[idx] = _contacts[idx].copy(avatarPath = path)
        } else {
            _contacts.add(Contact(dest = dest, alias = "", avatarPath = path))
        }
        saveContacts()
    }

    /**
     * Also removes the direct conversation with that contact.
     */
    fun deleteContact(dest: String) {
        _contacts.removeAll(ContactDestMatcher(dest))
        _conversations.remove(dest)
        saveContacts()
        saveConversations()
    }

    /**
     * Copies the picked image into avatars/ as id-timestamp.jpg with a 15 MB limit. It returns the
     * new file's path, or null when the image is too large or an error occurs. Older files for the
     * same id are deleted only after the copy finishes.
     */
    fun saveAvatarImage(uri: Uri, id: String): String? {
        return try {
            val maxBytes = 15L * 1024 * 1024
            val dir = File(filesDir, "avatars").apply { mkdirs() }
            val out = File(dir, "$id-${System.currentTimeMillis()}.jpg")

            var copied = 0L
            var tooBig = false
            contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n
                        // The check runs before each write, so at most 15,728,640 bytes are ever
                        // written. A 15,728,641-byte file is refused.
                        if (copied > maxBytes) { tooBig = true; break }
                        output.write(buf, 0, n)
                    }
                }
            }

            if (tooBig) {
                out.delete()
                Toast.makeText(this, "Photo is larger than 15 MB. Pick a smaller one.", Toast.LENGTH_LONG).show()
                return null
            }
            // Delete any previous avatar for this id, now that the new one is saved whole
            dir.listFiles { f -> f.name.startsWith("$id-") && f != out }?.forEach { it.delete() }
            out.absolutePath
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to save avatar image", e)
            null
        }
    }

    /**
     * Makes two passes. The first reads only the bounds. The second decodes with a power-of-two
     * sample size chosen so that both sides are at most 1024, then encodes as JPEG at quality 65
     * and returns unwrapped Base64. For example, a 4000x3000 image tries 1, then 2 (2000x1500),
     * then settles on 4 (1000x750).
     */
    private fun compressImageToBase64(uri: Uri): String? {
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }

            val maxDimension = 1024
            var sampleSize = 1
            while (options.outWidth / sampleSize > maxDimension || options.outHeight / sampleSize > maxDimension) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOptions)
            } ?: return null

            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos)
            bitmap.recycle()
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            AppLog.e(TAG, "No se pudo procesar la imagen", e)
            null
        }
    }

    /**
     * Runs in lifecycleScope on the IO dispatcher, so these tasks are cancelled when the activity
     * is destroyed.
     */
    private fun ioTask(block: suspend () -> Unit) {
        lifecycleScope.launch(Dispatchers.IO) { NetworkTaskRunner(block, this@MainActivity)() }
    }

    // Rate-limit for automatic diagnostics runs.
    private var lastDiagnosticsAt = 0L

    /** Run network diagnostics and publish the summary to `_lastDiagnostics` for the UI. */
    private suspend fun runNetworkDiagnostics(host: String, needsTor: Boolean, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastDiagnosticsAt < 30_000) return
        lastDiagnosticsAt = now
        val result = NetworkDiagnostics.diagnose(host = host, needsTor = needsTor)
        withContext(Dispatchers.Main) { _lastDiagnostics = result.summary() }
    }

    /** Drop the relay connection, so the connection loop reconnects to _serverAddress. */
    fun connectWithServerAddress() {
        // Closing the relay makes the loop reconnect using the current _serverAddress. Diagnostics
        // then run right away.
        relay.close()
        runNetworkDiagnosticsNow()
    }

    /** Explicit user-initiated run. Writes a fresh summary (ignores rate limit). */
    fun runNetworkDiagnosticsNow() {
        // The host is the text before the first colon. A host ending in .onion needs Tor.
        val host = _serverAddress.split(":")[0]
        ioTask { runNetworkDiagnostics(host, host.endsWith(".onion"), force = true) }
    }

    /**
     * Loops forever on IO. Each pass re-reads the address, waits for Tor if needed, connects and
     * registers, marks the app connected, rejoins groups and handles lines until end of stream.
     * After a drop or an error it marks the app disconnected, closes the client and waits 3 s
     * before trying again.
     */
    private fun connectToRelay() {
        lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                val parts = _serverAddress.split(":")
                val host = parts[0]
                // Port 8765 is used when no port is given. A port that is not a number throws on
                // toInt, which goes to the catch and is retried every 3 s.
                val port = parts.getOrElse(1) { "8765" }
                val needsTor = host.endsWith(".onion")

                try {
                    var socksPort: Int? = null
                    if (needsTor) {
                        // Polls every 500 ms with no limit, so a .onion address keeps this pass
                        // waiting until Tor reports a SOCKS port.
                        while (torManager.socksPort == null) delay(500)
                        socksPort = torManager.socksPort
                    }

                    val reader = relay.connect(host, port.toInt(), _myId, socksPort)
                    withContext(Dispatchers.Main) { SetConnectedTrue(this@MainActivity)() }
                    AppLog.i(TAG, "Conectado al relay $host:$port${if (needsTor) " (via Tor)" else ""}")
                    // Runs after registration so the relay routes group pushes to this fresh
                    // connection.
                    rejoinPersistedGroups()
                    while (true) {
                        // A clean end of stream leaves the loop without running diagnostics; only
                        // exceptions trigger them.
                        val line = reader.readLine() ?: break
                        if (line.isNotBlank()) handleIncomingLine(line)
                    }
                } catch (e: Exception) {
                    AppLog.e(TAG, "Relay desconectado: ${e.message}")
                    runNetworkDiagnostics(host, needsTor)
                }
                withContext(Dispatchers.Main) { SetConnectedFalse(this@MainActivity)() }

                // Clears the client's writer, so sends made between attempts are dropped by send's
                // null check.
                relay.close()
                delay(3_000)
            }
        }
    }

    /**
     * Dispatches one JSON line on the message's t field, and for direct messages on its kind
     * field. Unknown types are ignored. Parse or handler errors are caught here, so one bad line
     * never ends the read loop.
     */
    private suspend fun handleIncomingLine(line: String) {
        try {
            val obj = JSONObject(line)
            when (obj.optString("t")) {
                "msg" -> when (obj.optString("kind")) {
                    "contact_announce" -> handleContactAnnounce(obj)
                    "group_invite" -> handleGroupInvite(obj)
                    else -> handleIncomingDirectMessage(obj)
                }
                "group_msg" -> handleIncomingGroupMessage(obj)
                "groups_list" -> handleGroupsList(obj)
                "group_created" -> handleGroupCreated(obj)
                "group_joined" -> handleGroupJoined(obj)
                "error" -> {
                    // Shown as a group join error, whichever request caused it.
                    val reason = obj.optString("reason")
                    if (reason.isNotBlank()) {
                        withContext(Dispatchers.Main) { _groupJoinError = reason }
                    }
                }
                "group_members" -> handleGroupMembers(obj)
                "group_deleted" -> handleGroupDeleted(obj)
            }
        } catch (e: Exception) {
            // The raw line may carry plaintext messages or group invite passwords, and a parse error quotes it,
            // so only its size is logged.
            AppLog.e(TAG, "Mensaje entrante invalido (${line.length} chars)")
        }
    }

    /**
     * Accepts a direct message only from a stored contact or from an id in any loaded group
     * roster; others are dropped. A roster member not yet stored is added as a keyless contact.
     * The text is decrypted with the contact's stored key when the message is marked encrypted.
     */
    private suspend fun handleIncomingDirectMessage(obj: JSONObject) {
        val from = obj.optString("from")
        val storedContact = _contacts.find(ContactDestMatcher(from))
            ?: if (_groupMembers.values.any { from in it }) {
                Contact(dest = from, alias = "").also { newContact ->
                    withContext(Dispatchers.Main) { AddContactIfMissing(this@MainActivity, newContact, from)() }
                }
            } else return
        val isEnc = obj.optBoolean("enc", false)
        val text = when {
            isEnc && storedContact.e2ePublicKey != null -> {
                try {
                    // A decryption failure is stored as placeholder text instead of dropping the
                    // message.
                    E2ECrypto.decrypt(storedContact.e2ePublicKey, obj.optString("iv"), obj.optString("ct"))
                } catch (_: Exception) {
                    "[No se pudo descifrar el mensaje]"
                }
            }
            else -> obj.optString("text", "")
        }
        // For images, text holds the Base64 image data.
        val isImage = obj.optString("kind") == "image"

        withContext(Dispatchers.Main) { StoreIncomingMessage(this@MainActivity, from, isImage, text, isEnc)() }
    }

    /**
     * Parses off the main thread, then replaces the whole directory in one main-thread block.
     */
    private suspend fun handleGroupsList(obj: JSONObject) {
        val arr = obj.optJSONArray("groups") ?: return
        val parsed = (0 until arr.length()).map {
            val g = arr.getJSONObject(it)
            GroupSummary(
                id = g.optString("id"),
                name = g.optString("name"),
                hasPassword = g.optBoolean("hasPassword"),
                memberCount = g.optInt("members")
            )
        }
        withContext(Dispatchers.Main) {
            _groups.clear()
            _groups.addAll(parsed)
        }
    }

    /**
     * Replaces the roster for that group; it is never merged.
     */
    private suspend fun handleGroupMembers(obj: JSONObject) {
        val gid = obj.optString("groupId")
        val arr = obj.optJSONArray("members") ?: return
        val ids = (0 until arr.length()).map { arr.getString(it) }
        withContext(Dispatchers.Main) { _groupMembers[gid] = ids }
    }

    fun requestGroupMembers(groupId: String) {
        ioTask {
            relay.send(
                JSONObject()
                    .put("t", "list_group_members")
                    .put("groupId", groupId)
                    .toString()
            )
        }
    }

    /**
     * Records the group, saves it and refreshes the directory. It opens the chat only when no QR
     * is waiting to be shown.
     */
    private suspend fun handleGroupCreated(obj: JSONObject) {
        val groupId = obj.optString("groupId")
        withContext(Dispatchers.Main) {
            if (groupId !in _joinedGroupIds) _joinedGroupIds.add(groupId)
            saveJoinedGroups()
            requestGroupList()
            if (_groupQrToShow == null) _screen = Screen.GroupChat(groupId)
        }
    }

    /**
     * Completes only joins started by joinPrivateGroupByQr. Public joins have no pending key and
     * stop here. Removing the key first makes a repeated group_joined for the same group a no-op.
     */
    private suspend fun handleGroupJoined(obj: JSONObject) {
        val groupId = obj.optString("groupId")
        val canary = obj.optString("canary")
        val key = pendingGroupJoinKeys.remove(groupId) ?: return
        // The derived key is accepted only when it verifies the relay's canary; until then it is
        // kept out of groupKeys.
        val ok = E2ECrypto.verifyGroupCanary(key, canary)
        withContext(Dispatchers.Main) {
            if (ok) {
                groupKeys[groupId] = key
                if (groupId !in _joinedGroupIds) _joinedGroupIds.add(groupId)
                saveJoinedGroups()
                if (groupId !in silentGroupJoins) {
                    _screen = Screen.GroupChat(groupId)
                }
            } else {
                _groupJoinError = "Group name or password is incorrect"
                if (groupId !in silentGroupJoins) {
                    _screen = Screen.Groups
                }
            }
            silentGroupJoins.remove(groupId)
        }
    }

    /**
     * Encrypted messages for a group with no known key are dropped. Failed decryption becomes
     * placeholder text.
     */
    private suspend fun handleIncomingGroupMessage(obj: JSONObject) {
        val groupId = obj.optString("groupId")
        val from = obj.optString("from")
        val isEnc = obj.optBoolean("enc", false)
        val text = when {
            isEnc -> {
                val key = groupKeys[groupId] ?: return
                try {
                    E2ECrypto.decryptGroupMessage(key, obj.optString("iv"), obj.optString("ct"))
                } catch (_: Exception) {
                    "[No se pudo descifrar el mensaje]"
                }
            }
            else -> obj.optString("text", "")
        }
        val isImage = obj.optString("kind") == "image"
        // Label order: the message's alias, then the stored contact's alias, then the first 8
        // characters of the sender id. An id abcdef123456 with no alias shows as abcdef12.
        val sender = obj.optString("alias").takeIf { it.isNotBlank() }
            ?: _contacts.find(ContactDestMatcher(from))?.alias?.takeIf { it.isNotBlank() }
            ?: from.take(8)
        withContext(Dispatchers.Main) {
            val messages = getOrCreateConversation(groupConvKey(groupId))
            // For images, the text field holds only the sender label, and the decoded payload
            // becomes the image.
            messages.add(ChatMessage(
                id = UUID.randomUUID().toString(),
                isMe = false,
                text = if (isImage) sender else "$sender: $text",
                imageBase64 = if (isImage) text else null,
                timestamp = System.currentTimeMillis(),
                encrypted = isEnc
            ))
            saveConversations()
        }
    }

    /**
     * Shows and saves the message locally first, then sends it. It is encrypted when the contact
     * has a public key at call time, and sent as plain text otherwise.
     */
    fun sendChatMessage(conversationId: String, text: String) {
        val contact = _contacts.find(ContactDestMatcher(conversationId))
        val encKey = contact?.e2ePublicKey
        val isEnc = encKey != null
        val messages = getOrCreateConversation(conversationId)
        messages.add(ChatMessage(
            id = UUID.randomUUID().toString(),
            isMe = true,
            text = text,
            timestamp = System.currentTimeMillis(),
            encrypted = isEnc
        ))
        saveConversations()
        ioTask {
            val json = JSONObject().put("t", "msg").put("from", _myId).put("to", conversationId)
            if (encKey != null) {
                val enc = E2ECrypto.encrypt(encKey, text)
                json.put("enc", true).put("iv", enc.ivBase64).put("ct", enc.cipherTextBase64)
            } else {
                json.put("text", text)
            }
            relay.send(json.toString())
        }
    }

    /**
     * Compresses the image on IO. If that fails, nothing is shown or sent. Otherwise the image is
     * shown on the main thread, then sent, encrypted when the contact's key was known at call
     * time.
     */
    fun sendImageMessage(conversationId: String, uri: Uri) {
        val contact = _contacts.find(ContactDestMatcher(conversationId))
        val encKey = contact?.e2ePublicKey
        val isEnc = encKey != null
        ioTask {
            val base64 = compressImageToBase64(uri) ?: return@ioTask
            withContext(Dispatchers.Main) { appendImageMessage(conversationId, base64, isEnc) }
            val json = JSONObject().put("t", "msg").put("from", _myId).put("to", conversationId).put("kind", "image")
            if (encKey != null) {
                val enc = E2ECrypto.encrypt(encKey, base64)
                json.put("enc", true).put("iv", enc.ivBase64).put("ct", enc.cipherTextBase64)
            } else {
                json.put("enc", false).put("text", base64)
            }
            relay.send(json.toString())
        }
    }

    fun requestGroupList() {
        ioTask { relay.send("""{"t":"list_groups"}""") }
    }

    /**
     * Creates a password group whose password the user never sees. It derives the key from that
     * password and the new group id, builds the canary and the invite payload, stores everything
     * locally, opens the chat, then hands the relay creation and the invites to InviteGroupSender
     * in the background.
     */
    fun createInviteGroup(name: String, destIds: List<String>) {
        // Random password not shown to the user; used to derive the group key.
        val passwordBytes = ByteArray(16)
        SecureRandom().nextBytes(passwordBytes)
        // 16 random bytes encode to 22 URL-safe characters without padding.
        val password = Base64.encodeToString(passwordBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        val groupId = UUID.randomUUID().toString()
        val key = E2ECrypto.deriveGroupKey(password, groupId)
        val canary = E2ECrypto.makeGroupCanary(key)
        val invitePayload = E2ECrypto.encodeGroupQrPayload(groupId, name, password)
        groupKeys[groupId] = key
        groupCodes[groupId] = invitePayload
        groupNames[groupId] = name
        if (groupId !in _joinedGroupIds) _joinedGroupIds.add(groupId)
        if (groupId !in _createdGroupIds) _createdGroupIds.add(groupId)
        saveJoinedGroups()

        // Go straight into the group chat; invites are sent in the background.
        _screen = Screen.GroupChat(groupId)

        ioTask { InviteGroupSender(groupId, name, canary, this, destIds, invitePayload)() }
    }

    /**
     * Accepts invites only from stored contacts. An encrypted invite that fails to decrypt is
     * logged and dropped. The join runs silently, so the screen does not change.
     */
    private suspend fun handleGroupInvite(obj: JSONObject) {
        val from = obj.optString("from")
        val contact = _contacts.firstOrNull(ContactDestMatcher(from)) ?: return
        val payload = if (obj.optBoolean("enc", false) && contact.e2ePublicKey != null) {
            try {
                E2ECrypto.decrypt(contact.e2ePublicKey, obj.optString("iv"), obj.optString("ct"))
            } catch (e: Exception) {
                AppLog.e(TAG, "group invite decrypt failed", e)
                return
            }
        } else obj.optString("text")
        withContext(Dispatchers.Main) { joinPrivateGroupByQr(payload, openChat = false) }
    }

    /**
     * A non-blank password makes a private group: its key and canary are derived and a join QR is
     * shown. A blank password makes a public group with no key and a null canary, which opens the
     * chat once the create request has been sent.
     */
    fun createGroup(name: String, password: String) {
        val groupId = UUID.randomUUID().toString()
        val hasPassword = password.isNotBlank()
        val canary: String?
        if (hasPassword) {
            val key = E2ECrypto.deriveGroupKey(password, groupId)
            groupKeys[groupId] = key
            canary = E2ECrypto.makeGroupCanary(key)
        } else {
            canary = null
        }
        groupNames[groupId] = name
        if (groupId !in _joinedGroupIds) _joinedGroupIds.add(groupId)
        if (groupId !in _createdGroupIds) _createdGroupIds.add(groupId)

        // Password groups show a join-only QR. Public groups skip directly to chat.
        if (hasPassword) {
            val qr = E2ECrypto.encodeGroupQrPayload(groupId, name, password)
            groupCodes[groupId] = qr
            _groupQrToShow = qr
            _pendingGroupChatAfterQr = groupId
        }
        saveJoinedGroups()

        ioTask {
            CreateGroupSender(groupId, name, !hasPassword, canary, this)()
            if (!hasPassword) {
                withContext(Dispatchers.Main) {
                    _screen = Screen.GroupChat(groupId)
                }
            }
        }
    }

    /**
     * Marks the group as joined and saves it before the relay answers. No key or canary is
     * involved. The name is taken from the directory when the group is listed there.
     */
    fun joinPublicGroup(groupId: String) {
        if (groupId !in _joinedGroupIds) _joinedGroupIds.add(groupId)
        _groups.find(GroupIdMatcher(groupId))?.name?.let { groupNames[groupId] = it }
        saveJoinedGroups()
        ioTask { relay.send("""{"t":"join_group","groupId":"$groupId"}""") }
        _screen = Screen.GroupChat(groupId)
    }

    /**
     * Decodes the QR or sets an error. It stores the name and code, derives the key from the
     * password and group id, and holds it as pending until handleGroupJoined checks the relay's
     * canary.
     */
    fun joinPrivateGroupByQr(raw: String, openChat: Boolean = true) {
        val payload = E2ECrypto.decodeGroupQrPayload(raw) ?: run {
            _groupJoinError = "Invalid group QR"
            return
        }
        if (!openChat) silentGroupJoins += payload.groupId
        groupNames[payload.groupId] = payload.name
        groupCodes[payload.groupId] = raw
        // The group is not in _joinedGroupIds yet, so its name and code are written only after the
        // canary check succeeds and saves again.
        saveJoinedGroups()
        val key = E2ECrypto.deriveGroupKey(payload.password, payload.groupId)
        pendingGroupJoinKeys[payload.groupId] = key
        ioTask { relay.send("""{"t":"join_group","groupId":"${payload.groupId}"}""") }
    }

    /**
     * Shows and saves the message locally first. The key is read once at call time and passed to
     * the background send, so the same key decides both the local encrypted flag and the wire
     * format.
     */
    fun sendGroupMessage(groupId: String, text: String) {
        val key = groupKeys[groupId]
        val isEnc = key != null
        val messages = getOrCreateConversation(groupConvKey(groupId))
        messages.add(ChatMessage(
            id = UUID.randomUUID().toString(),
            isMe = true,
            text = text,
            timestamp = System.currentTimeMillis(),
            encrypted = isEnc
        ))
        saveConversations()
        ioTask {
            sendGroupMessagePayload(groupId, key, text)
        }
    }

    /**
     * Compresses on IO and returns without showing or sending anything if that fails. The message
     * carries our alias, so receivers can label it without knowing us as a contact.
     */
    fun sendGroupImageMessage(groupId: String, uri: Uri) {
        val key = groupKeys[groupId]
        val isEnc = key != null
        ioTask {
            val base64 = compressImageToBase64(uri) ?: return@ioTask
            withContext(Dispatchers.Main) { appendGroupImageMessage(groupId, base64, isEnc) }

            val json = JSONObject()
                .put("t", "group_msg")
                .put("groupId", groupId)
                .put("from", _myId)
                .put("alias", _alias)
                .put("kind", "image")
            if (key != null) {
                val enc = E2ECrypto.encryptGroupMessage(key, base64)
                json.put("enc", true).put("iv", enc.ivBase64).put("ct", enc.cipherTextBase64)
            } else {
                json.put("enc", false).put("text", base64)
            }
            relay.send(json.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps messages received since the last save.
        saveConversations()
    }

    override fun onDestroy() {
        super.onDestroy()
        saveConversations()
        // Closing the relay here ends the current connection.
        relay.close()
    }
}
