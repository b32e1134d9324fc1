// Stand-in for the phone's own SMS, contacts and blocked-number providers, which Robolectric lacks.
// Each keeps its rows in an in-memory SQLite database and notifies observers as the platform does.
package co.veldatec.qsms.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.util.Patterns
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/** Registers fresh, empty phone databases with Robolectric; the console and the tests call it. */
object PhoneDatabases {
    private lateinit var contacts: ContactsProvider
    private val open = ArrayList<PhoneProvider>()

    fun register() {
        // The previous databases are closed, since each registration starts empty ones.
        open.forEach { it.db.close() }
        open.clear()
        val context = RuntimeEnvironment.getApplication()
        fun serve(provider: PhoneProvider, vararg authorities: String) {
            provider.attachInfo(context, null)
            open += provider
            for (authority in authorities) ShadowContentResolver.registerProviderInternal(authority, provider)
        }
        serve(SmsProvider(), "sms", "mms-sms")
        contacts = ContactsProvider().also { serve(it, ContactsContract.AUTHORITY) }
        serve(BlockedNumberProvider(), BlockedNumberContract.AUTHORITY)
    }

    fun addContact(name: String, number: String) = contacts.add(name, number)
}

/** A provider over one in-memory database made from schema; subclasses serve only what is used. */
abstract class PhoneProvider(private vararg val schema: String) : ContentProvider() {
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach { db.execSQL(it) }
        return true
    }

    fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    // The take column of the rows whose number column matches number as the phone compares numbers.
    @Suppress("DEPRECATION")
    fun matching(table: String, take: String, column: String, number: String?): List<String> =
        db.rawQuery("SELECT $take, $column FROM $table", null).use { c ->
            ArrayList<String>().apply {
                while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(1), number)) add(c.getString(0))
            }
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException()
}

/** The SMS provider: content://sms with its folder paths and rows, and content://mms-sms/threadID. */
class SmsProvider : PhoneProvider(
    "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, " +
        "date_sent INTEGER DEFAULT 0, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, " +
        "status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1)",
    "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient TEXT UNIQUE)",
) {
    private val folders = mapOf("inbox" to 1, "sent" to 2, "outbox" to 4, "failed" to 5)

    // content://sms/# narrows the selection to that row and content://sms/<folder> to that type.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val segment = uri.pathSegments.firstOrNull() ?: return selection to args
        val (column, value) = segment.toLongOrNull()?.let { "_id" to it }
            ?: ("type" to folders.getValue(segment))
        return (if (selection == null) "$column=?" else "$column=? AND ($selection)") to
            arrayOf(value.toString()) + args.orEmpty()
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?,
    ): Cursor {
        if (uri.authority == "mms-sms") {
            // Telephony.Threads.getOrCreateThreadId reads the first column; a new recipient gets a thread.
            // A number finds the thread of the same number however written, as the phone compares numbers.
            val recipient = uri.getQueryParameter("recipient")
            recipient?.takeIf { Patterns.PHONE.matcher(it).matches() }
                ?.let { matching("threads", "_id", "recipient", it).firstOrNull() }
                ?.let { return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(it.toLong())) } }
            db.insertWithOnConflict("threads", null, ContentValues().apply { put("recipient", recipient) },
                SQLiteDatabase.CONFLICT_IGNORE)
            return db.rawQuery("SELECT _id FROM threads WHERE recipient=?", arrayOf(recipient))
        }
        val (sel, selArgs) = where(uri, selection, args)
        return db.query("sms", projection, sel, selArgs, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values)
        uri.pathSegments.firstOrNull()?.let { row.put("type", folders.getValue(it)) }
        val id = db.insert("sms", null, row)
        if (id < 0) return null
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id).also { changed(it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args)
        return db.update("sms", values, sel, selArgs).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args)
        return db.delete("sms", sel, selArgs).also { if (it > 0) changed(uri) }
    }
}

/** The contacts provider: phone_lookup/<number> gives the display names of matching contacts. */
class ContactsProvider : PhoneProvider(
    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)",
) {
    fun add(name: String, number: String) {
        db.insert("contacts", null, ContentValues().apply { put("display_name", name); put("number", number) })
        changed(ContactsContract.AUTHORITY_URI)
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?,
    ): Cursor = MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)).apply {
        for (name in matching("contacts", "display_name", "number", uri.lastPathSegment)) addRow(arrayOf(name))
    }
}

/** The blocked-number provider: its blocked table and the is_blocked and unblock calls. */
class BlockedNumberProvider : PhoneProvider(
    "CREATE TABLE blocked (_id INTEGER PRIMARY KEY, original_number TEXT, e164_number TEXT)",
) {
    private fun blocked(number: String?) = matching("blocked", "_id", "original_number", number)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "is_blocked" -> Bundle().apply { putBoolean("blocked", blocked(arg).isNotEmpty()) }
        "unblock" -> Bundle().apply {
            putInt("num_deleted", blocked(arg).sumOf { db.delete("blocked", "_id=?", arrayOf(it)) })
            changed(BlockedNumberContract.BlockedNumbers.CONTENT_URI)
        }
        else -> null
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?,
    ): Cursor = db.query("blocked", projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert("blocked", null, values)
        if (id < 0) return null
        return ContentUris.withAppendedId(uri, id).also { changed(it) }
    }
}
