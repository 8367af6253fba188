/*
 * Caches the device's phone contacts in memory as three parallel lists of name, number and type
 * under one process-wide instance, and answers exact or substring lookups against them. A caller
 * checks needUpdate, calls updateContactList with a Context to refill the lists, then queries.
 * Each lookup returns rows shaped as [name, number, type], built by getContact.
 */
package com.galtetor.wikimind.content

import android.content.Context
import android.provider.Contacts

class ContactManager private constructor(){
    val contactColumns = arrayOf(Contacts.Phones.NAME, Contacts.Phones.LABEL, Contacts.Phones.NUMBER, Contacts.Phones.NUMBER_KEY, Contacts.Phones.TYPE, Contacts.Phones.ISPRIMARY)

    /**
     * Index i of contactNames, contactNumbers and contactTypes describes the same phone row.
     * updateContactList is the only method here that adds to them, so the three lists stay the
     * same length.
     */
    var contactNames = arrayListOf<String>()
    var contactNumbers = arrayListOf<String>()
    var contactTypes = arrayListOf<Int>()
    /**
     * Every getContactBy* call reuses this list: it clears it and returns the same object, so a
     * later search replaces the rows of an earlier result.
     */
    var result = arrayListOf<Any>()

    private object Holder {
        val INSTANCE = ContactManager()
    }

    companion object {
        val instance: ContactManager by lazy {
            Holder.INSTANCE
        }
    }

    fun needUpdate() = contactNames.isNullOrEmpty()

    fun updateContactList(context: Context) {
        contactNames.clear()
        contactNumbers.clear()
        contactTypes.clear()

        val cur = context.contentResolver.query(
                Contacts.Phones.CONTENT_URI,
                contactColumns,
                null,
                null,
                Contacts.Phones.NAME)

        // Indices 0, 2 and 4 follow the order of contactColumns (name, number and type), and the
        // rows arrive sorted by name.
        while (cur.moveToNext()) {
            // fall back to the number when the contact has no name
            contactNames.add(cur.getString(0) ?: cur.getString(2))
            contactNumbers.add(cur.getString(2))
            contactTypes.add(cur.getInt(4))
        }

        cur.close()
    }

    fun getContact(index: Int): ArrayList<Any> {
        val contact = arrayListOf<Any>()

        contact.add(contactNames[index])
        contact.add(contactNumbers[index])
        contact.add(contactTypes[index])

        return contact
    }

    fun getContactByName(name: String): ArrayList<Any> {
        result.clear()

        contactNames.forEachIndexed { index, s ->
            if (s == name) {
                result.add(getContact(index))
            }
        }

        return result
    }

    fun getContactByNumber(number: String): ArrayList<Any> {
        result.clear()

        contactNumbers.forEachIndexed { index, s ->
            if (s == number) {
                result.add(getContact(index))
            }
        }

        return result
    }

    fun getContactByNamePartial(name: String): ArrayList<Any> {
        result.clear()

        contactNames.forEachIndexed { index, s ->
            if (s.contains(name)) {
                result.add(getContact(index))
            }
        }

        return result
    }

    fun getContactByNumberPartial(number: String): ArrayList<Any> {
        result.clear()

        contactNumbers.forEachIndexed { index, s ->
            if (s.contains(number)) {
                result.add(getContact(index))
            }
        }

        return result
    }
}
