package com.zalrovio.app

/**
 * Re-joins persisted group IDs with the relay.
 */
internal fun rejoinPersistedGroups(activity: MainActivity, persisted: List<String>) {
    // One join_group frame is sent per stored id, in list order. An empty list sends nothing.
    for (groupId in persisted) {
        activity.relay.send("{\"t\":\"join_group\",\"groupId\":\"${groupId}\"}")
    }
}
