/*
 * Handles the avatar picker's result: a null Uri does nothing. Otherwise the image is saved for
 * the user, or for the contact in _pendingAvatarContact that the picker's caller set just before
 * launching.
 */
package com.zalrovio.app

import android.net.Uri

/**
 * Avatar picker callback.
 */
internal class AvatarPickerCallback(
    private val activity: MainActivity
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            val contactDest = activity._pendingAvatarContact
            // With no pending contact the image is the user's own, saved under the "me" key, and
            // its path is also stored in prefs as "my_avatar".
            if (contactDest == null) {
                val myPath = activity.saveAvatarImage(uri, "me")
                if (myPath != null) {
                    activity._myAvatarPath = myPath
                    activity.prefs.edit().putString("my_avatar", myPath).apply()
                }
            } else {
                val key = contactDest.hashCode().toString()
                val path = activity.saveAvatarImage(uri, key)
                if (path != null) activity.setContactAvatar(contactDest, path)
            }
            // Cleared even when saving failed, so the next pick defaults to the user's own avatar.
            activity._pendingAvatarContact = null
        }
    }
}
