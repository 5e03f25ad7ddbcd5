/*
 * Renders a checkable contact list inside a lazy list and keeps each contact's checked state in a
 * shared snapshot map keyed by the contact's dest string. The class is a function object that a
 * caller passes where a LazyListScope builder is expected. Row taps and checkbox changes both
 * write to the map, and that write recomposes the affected row.
 */
package com.zalrovio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrovio.app.Contact
import com.zalrovio.app.ui.theme.AesoMono
import com.zalrovio.app.ui.theme.HackOnBg

internal class InviteContactsListContent(
    private val contacts: List<Contact>,
    private val selected: SnapshotStateMap<String, Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keying by dest keeps row identity stable, so dest values must be unique within contacts.
        scope.items(
            items = contacts,
            key = { c: Contact -> c.dest },
        ) { contact ->
            val on = selected[contact.dest] == true
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { selected[contact.dest] = !on }
                        .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = on, onCheckedChange = { selected[contact.dest] = it })
                // A blank alias falls back to the first 12 characters of dest, or all of dest if
                // it is shorter.
                val label = contact.alias.ifBlank { contact.dest.take(12) }
                Text(label, color = HackOnBg, fontFamily = AesoMono)
            }
        }
    }
}
