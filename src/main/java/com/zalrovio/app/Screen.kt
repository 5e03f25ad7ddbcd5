package com.zalrovio.app

/** Pantallas navegables de la app: máquina de estados con sealed class + `when`. */
sealed class Screen {
    /**
     * Screens without arguments are singletons, and ones carrying ids are data classes, so equal
     * ids give equal screens.
     */
    object List : Screen()
    object Groups : Screen()
    data class Chat(val conversationId: String, val returnToGroupId: String? = null) : Screen()
    /** Chat de grupo. */
    data class GroupChat(val groupId: String) : Screen()
    object Log : Screen()
}
