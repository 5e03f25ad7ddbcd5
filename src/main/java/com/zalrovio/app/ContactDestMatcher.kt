/*
 * Predicate: true when a contact's dest exactly equals the stored dest.
 */
package com.zalrovio.app

internal class ContactDestMatcher(private val dest: String) : (Contact) -> Boolean {
  override fun invoke(contact: Contact) = contact.dest == dest
}
