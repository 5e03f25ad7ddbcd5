/*
 * Appends the contact and saves the list only if no stored contact's dest equals from.
 */
package com.zalrovio.app

internal class AddContactIfMissing(
  private val activity: MainActivity,
  private val contact: Contact,
  private val from: String,
) {
  operator fun invoke() {
    if (activity._contacts.none { it.dest == from }) {
      activity._contacts.add(contact)
      activity.saveContacts()
    }
  }
}
