package co.veldatec.qsms.sms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.provider.Telephony
import android.provider.Telephony.Sms
import android.util.JsonWriter
import java.io.OutputStream

/** Reads and writes the platform's SMS store (content://sms), the one the phone's own apps see. */
object SmsStore {

    data class Thread(
        val threadId: Long,
        val address: String,
        val name: String?,
        val snippet: String,
        val date: Long,
        val unread: Int,
        val count: Int,
        val lastType: Int,
        val pinned: Boolean,
        val muted: Boolean,
        val archived: Boolean,
        val blocked: Boolean,
    )

    data class Message(
        val id: Long,
        val threadId: Long,
        val address: String,
        val body: String,
        val date: Long,
        val type: Int,
        val read: Boolean,
        val subId: Int,
    )

    private val COLUMNS = arrayOf(
        Sms._ID, Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE, Sms.READ, Sms.SUBSCRIPTION_ID,
    )

    // Hands each matching row to action as it is read, so callers that stream hold no list.
    private inline fun each(
        context: Context, selection: String?, args: Array<String>?, order: String, action: (Message) -> Unit,
    ) {
        context.contentResolver.query(Sms.CONTENT_URI, COLUMNS, selection, args, order)?.use { c ->
            while (c.moveToNext()) {
                action(Message(c.getLong(0), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getLong(4), c.getInt(5), c.getInt(6) != 0, c.getInt(7)))
            }
        }
    }

    private fun messages(context: Context, selection: String?, args: Array<String>?, order: String) =
        ArrayList<Message>().also { list -> each(context, selection, args, order) { list += it } }

    fun listThreads(context: Context): List<Thread> {
        // Rows come newest first, so the first row seen for a thread is its newest message. Dates have
        // one-second steps, so the later row id settles a tie.
        val newest = LinkedHashMap<Long, Message>()
        val count = HashMap<Long, Int>()
        val unread = HashMap<Long, Int>()
        each(context, null, null, "${Sms.DATE} DESC, ${Sms._ID} DESC") { m ->
            newest.getOrPut(m.threadId) { m }
            count[m.threadId] = (count[m.threadId] ?: 0) + 1
            if (!m.read && m.type == Sms.MESSAGE_TYPE_INBOX) {
                unread[m.threadId] = (unread[m.threadId] ?: 0) + 1
            }
        }
        val pinned = ThreadPrefs.ids(context, ThreadPrefs.PINNED)
        val muted = ThreadPrefs.ids(context, ThreadPrefs.MUTED)
        val archived = ThreadPrefs.ids(context, ThreadPrefs.ARCHIVED)
        return newest.values.map { m ->
            val id = m.threadId
            Thread(id, m.address, contactName(context, m.address), m.body, m.date, unread[id] ?: 0,
                count.getValue(id), m.type, id in pinned, id in muted, id in archived,
                Blocklist.isBlocked(context, m.address))
        }
    }

    fun listMessages(context: Context, threadId: Long): List<Message> =
        messages(context, "${Sms.THREAD_ID}=?", arrayOf(threadId.toString()), Sms.DATE)

    fun search(context: Context, query: String): List<Message> {
        if (query.isBlank()) return emptyList()
        // The query's own % and _ are escaped so they match literally; LIKE already ignores case.
        val pattern = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        return messages(context, "${Sms.BODY} LIKE ? ESCAPE '\\'", arrayOf(pattern), "${Sms.DATE} DESC")
    }

    fun contactName(context: Context, address: String): String? = runCatching {
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        context.contentResolver.query(uri, arrayOf(PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    fun deleteMessage(context: Context, id: Long): Int =
        context.contentResolver.delete(ContentUris.withAppendedId(Sms.CONTENT_URI, id), null, null)

    fun deleteThread(context: Context, threadId: Long): Int =
        context.contentResolver.delete(Sms.CONTENT_URI, "${Sms.THREAD_ID}=?", arrayOf(threadId.toString()))

    fun markThreadRead(context: Context, threadId: Long): Int =
        markRead(context, "${Sms.THREAD_ID}=? AND ${Sms.READ}=0", arrayOf(threadId.toString()))

    fun markAllRead(context: Context): Int = markRead(context, "${Sms.READ}=0", null)

    private fun markRead(context: Context, selection: String, args: Array<String>?): Int {
        val values = ContentValues().apply { put(Sms.READ, 1); put(Sms.SEEN, 1) }
        return context.contentResolver.update(Sms.CONTENT_URI, values, selection, args)
    }

    fun threadIdFor(context: Context, address: String): Long =
        Telephony.Threads.getOrCreateThreadId(context, address)

    fun threadIdOf(context: Context, uri: Uri): Long? =
        context.contentResolver.query(uri, arrayOf(Sms.THREAD_ID), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }

    // Insight rows carry the Message fields the insights need (thread, address, date, type, SIM, body).
    fun insightRows(context: Context, since: Long): List<Message> =
        messages(context, "${Sms.DATE}>=?", arrayOf(since.toString()), Sms.DATE)

    fun insertIncoming(context: Context, address: String, body: String, date: Long, subId: Int): Uri? =
        insert(context, Sms.Inbox.CONTENT_URI, address, body, date, false, subId)

    fun insertOutgoing(context: Context, address: String, body: String, subId: Int): Uri? =
        insert(context, Sms.Outbox.CONTENT_URI, address, body, System.currentTimeMillis(), true, subId)

    // The folder URI sets the row's type; the platform's thread id puts it in its conversation.
    private fun insert(
        context: Context, folder: Uri, address: String, body: String, date: Long, read: Boolean, subId: Int,
    ): Uri? {
        val values = ContentValues().apply {
            put(Sms.THREAD_ID, threadIdFor(context, address))
            put(Sms.ADDRESS, address)
            put(Sms.BODY, body)
            put(Sms.DATE, date)
            put(Sms.READ, if (read) 1 else 0)
            put(Sms.SEEN, if (read) 1 else 0)
            put(Sms.SUBSCRIPTION_ID, subId)
        }
        return context.contentResolver.insert(folder, values)
    }

    fun settleOutgoing(context: Context, uri: Uri, ok: Boolean) {
        val failed = Sms.MESSAGE_TYPE_FAILED
        val values = ContentValues().apply { put(Sms.TYPE, if (ok) Sms.MESSAGE_TYPE_SENT else failed) }
        // Success never overwrites a failure, so one failed part keeps the whole message failed.
        if (ok) context.contentResolver.update(uri, values, "${Sms.TYPE}<>?", arrayOf(failed.toString()))
        else context.contentResolver.update(uri, values, null, null)
    }

    /** Streams every stored message, oldest first, as one JSON document and returns the count. */
    fun export(context: Context, out: OutputStream): Int {
        var count = 0
        // The writer is only flushed, not closed: the caller owns the stream.
        val json = JsonWriter(out.bufferedWriter())
        json.beginObject().name("app").value("qSMS").name("version").value(1)
            .name("exported").value(System.currentTimeMillis()).name("messages").beginArray()
        each(context, null, null, Sms.DATE) { m ->
            json.beginObject().name("address").value(m.address).name("body").value(m.body)
                .name("date").value(m.date).name("type").value(m.type).name("read").value(m.read)
                .name("subId").value(m.subId).endObject()
            count++
        }
        json.endArray().endObject().flush()
        return count
    }
}
