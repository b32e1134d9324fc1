package co.veldatec.qsms.sms

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony.Sms
import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.EOFException
import java.io.InputStream
import java.io.Reader

/**
 * Imports message backups: a qSMS export, a bare JSON array or NDJSON of the same message objects,
 * or an XML SMS backup of <sms .../> elements. The input is read as a stream, one entry at a time.
 */
object SmsImporter {

    data class Result(val imported: Int, val skipped: Int, val unreadable: Int)

    private const val UNKNOWN = "This file is not a message backup that qSMS can read."

    fun import(context: Context, input: InputStream): Result {
        val reader = input.bufferedReader()
        // Blanks and a byte-order mark are skipped; the first other character tells the form.
        var first: Int
        do {
            reader.mark(1)
            first = reader.read()
        } while (first != -1 && (Character.isWhitespace(first) || first == 0xFEFF))
        reader.reset()
        val run = Run(context)
        try {
            when (first.toChar()) {
                '<' -> run.xml(reader)
                '{', '[' -> run.json(reader)
                else -> throw IllegalArgumentException(UNKNOWN)
            }
        } catch (e: EOFException) {
            // JSON that ends early is no backup either.
            throw IllegalArgumentException(UNKNOWN, e)
        } catch (e: MalformedJsonException) {
            throw IllegalArgumentException(UNKNOWN, e)
        } catch (e: XmlPullParserException) {
            throw IllegalArgumentException(UNKNOWN, e)
        }
        return Result(run.imported, run.skipped, run.unreadable)
    }

    private class Run(val context: Context) {
        var imported = 0
        var skipped = 0
        var unreadable = 0
        // Each address's thread is looked up once per import.
        val threads = HashMap<String, Long>()

        fun json(reader: Reader) {
            // Lenient mode reads NDJSON as a run of top-level values.
            val json = JsonReader(reader).apply { isLenient = true }
            while (json.peek() != JsonToken.END_DOCUMENT) {
                if (json.peek() == JsonToken.BEGIN_ARRAY) array(json) else entry(json)
            }
        }

        private fun array(json: JsonReader) {
            json.beginArray()
            while (json.hasNext()) entry(json)
            json.endArray()
        }

        // An object with a "messages" array is an export; any other object is one message.
        private fun entry(json: JsonReader) {
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                json.skipValue()
                unreadable++
                return
            }
            val f = HashMap<String, String>()
            var export = false
            json.beginObject()
            while (json.hasNext()) {
                val name = json.nextName()
                when (json.peek()) {
                    JsonToken.BEGIN_ARRAY -> if (name == "messages") {
                        export = true
                        array(json)
                    } else json.skipValue()
                    JsonToken.STRING, JsonToken.NUMBER -> f[name] = json.nextString()
                    JsonToken.BOOLEAN -> f[name] = json.nextBoolean().toString()
                    else -> json.skipValue()
                }
            }
            json.endObject()
            if (!export) add(f["address"], f["body"], f["date"], f["type"], f["read"], f["subId"])
        }

        fun xml(reader: Reader) {
            val parser = Xml.newPullParser()
            parser.setInput(reader)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "sms") continue
                fun a(name: String): String? = parser.getAttributeValue(null, name)
                add(a("address"), a("body"), a("date"), a("type"), a("read"), a("sub_id"))
            }
        }

        fun add(
            address: String?, body: String?, date: String?, type: String?, read: String?, subId: String?,
        ) {
            val time = date?.toLongOrNull()
            if (address.isNullOrBlank() || body == null || time == null) {
                unreadable++
                return
            }
            val kind = type?.toIntOrNull() ?: Sms.MESSAGE_TYPE_INBOX
            val resolver = context.contentResolver
            val stored = resolver.query(
                Sms.CONTENT_URI, arrayOf(Sms._ID),
                "${Sms.ADDRESS}=? AND ${Sms.DATE}=? AND ${Sms.TYPE}=? AND ${Sms.BODY}=?",
                arrayOf(address, time.toString(), kind.toString(), body), null,
            )?.use { it.count > 0 } ?: false
            if (stored) {
                skipped++
                return
            }
            // A missing read state counts as read, so an import raises no unread flood.
            val isRead = if (read == null || read == "1" || read == "true") 1 else 0
            val values = ContentValues().apply {
                put(Sms.THREAD_ID, threads.getOrPut(address) {
                    SmsStore.threadIdFor(context, address)
                })
                put(Sms.ADDRESS, address)
                put(Sms.BODY, body)
                put(Sms.DATE, time)
                put(Sms.TYPE, kind)
                put(Sms.READ, isRead)
                put(Sms.SEEN, 1)
                put(Sms.SUBSCRIPTION_ID, subId?.toIntOrNull() ?: -1)
            }
            resolver.insert(Sms.CONTENT_URI, values)
                ?: error("Could not store the messages. Is qSMS the default SMS app?")
            imported++
        }
    }
}
