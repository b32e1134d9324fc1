/*
 * Tests message storage through the module's calls: threads, messages, search, sending with radio
 * status, incoming delivery and notifications, read marking, deletes, flags, blocking, thread ids,
 * insight rows and change events. put() writes an incoming row straight through
 * SmsStore.insertIncoming, dated now minus ago with subId 1. tid() asks threadIdFor, which returns
 * a Double. h is one hour in milliseconds.
 */
package co.veldatec.qsms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.telephony.SmsManager
import co.veldatec.qsms.phone.Phone
import co.veldatec.qsms.phone.PhoneDatabases
import co.veldatec.qsms.phone.Radio
import co.veldatec.qsms.sms.SmsStore
import co.veldatec.qsms.sms.ThreadPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val a = "+15550100"
    private val b = "+15550199"
    private val h = 3_600_000L
    /**
     * JUnit makes a new instance for each test, so every test gets its own now.
     */
    private val now = System.currentTimeMillis()

    @Before fun start() { Phone.start() }

    private fun put(from: String, body: String, ago: Long = 0) = SmsStore.insertIncoming(Phone.app, from, body, now - ago, 1)
    private fun tid(address: String) = Phone.call("threadIdFor", address).value as Double
    @Suppress("UNCHECKED_CAST")
    private fun rows(method: String, vararg args: Any?) = Phone.call(method, *args).value as List<Map<String, Any?>>
    /**
     * at() picks values in the order of the keys, so rows compare as short lists.
     */
    private fun Map<String, Any?>.at(vararg keys: String) = keys.map { this[it] }
    private fun notes() = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))

    @Test fun threadsMessagesAndSearchReadTheStore() {
        PhoneDatabases.addContact("Ann", a)
        // b's two messages share a date, as ones that arrive within a second do; the later is the snippet.
        put(a, "Hello there", 3 * h); put(a, "lunch?", 2 * h); put(b, "Buy", h); put(b, "Buy cheap", h)
        // send returns the thread id of a's conversation.
        val ta = Phone.call("send", a, "See you", -1).value
        val tb = tid(b)
        Phone.call("setThreadFlag", ta, "pinned", true)
        Phone.call("setThreadFlag", tb, "archived", true)
        Phone.call("setBlocked", b, true)
        val keys = arrayOf("threadId", "name", "snippet", "unread", "count", "lastType", "pinned", "archived", "blocked")
        // Thread a is pinned and listed first: 2 unread, 3 messages, last type 4 (outbox, since
        // the radio has not reported). Thread b: 2 unread, last type 1 (inbox), archived and
        // blocked.
        assertEquals(listOf(listOf(ta, "Ann", "See you", 2, 3, 4, true, false, false),
            listOf(tb, null, "Buy cheap", 2, 2, 1, false, true, true)), rows("listThreads").map { it.at(*keys) })
        assertEquals(listOf("Hello there", "lunch?", "See you"), rows("listMessages", ta).map { it["body"] })
        // Search ignores case and lists newest first; "lunch?" and "Buy" contain no e.
        assertEquals(listOf("See you", "Buy cheap", "Hello there"), rows("search", "E").map { it["body"] })
        assertEquals("Ann", rows("search", "LUNCH").single()["name"])
        // A blank query or "%" matches nothing, so % is not used as a wildcard.
        assertEquals(emptyList<Any>(), rows("search", " ") + rows("search", "%"))
    }

    @Test fun sendStoresTheRowAndTheRadioSettlesIt() {
        val sms = shadowOf(Phone.app.getSystemService(SmsManager::class.java))
        val t = Phone.call("send", a, "Hi", -1).value
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals(listOf(a, listOf("Hi")), listOf(sent.destinationAddress, sent.parts))
        fun types() = rows("listMessages", t).map { it["type"] }
        // The row starts as type 4, outbox, and becomes 2, sent, once the radio reports.
        assertEquals(listOf(4), types())
        Radio.reportSent()
        assertEquals(listOf(2), types())
        // A failed first part keeps a two-part message failed when its last part succeeds.
        Phone.call("send", a, "x".repeat(200), -1)
        val parts = sms.lastSentMultipartTextMessageParams.sentIntents
        // 200 characters split into two parts.
        assertEquals(2, parts.size)
        parts[0].send(Phone.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        parts[1].send(Phone.app, Activity.RESULT_OK, null)
        Phone.run()
        // The second message ends as 5, failed, even though its last part succeeded.
        assertEquals(listOf(2, 5), types())
        assertEquals("Empty message", Phone.call("send", a, "", -1).message)
    }

    @Test fun receiveStoresAndNotifiesUnlessMutedOrBlocked() {
        PhoneDatabases.addContact("Ann", a)
        val c = "+15550111"
        // Each address gets its thread id before any message exists.
        val (ta, tb, tc) = listOf(a, b, c).map { tid(it) }
        for (t in listOf(ta, tc)) Phone.call("setThreadFlag", t, "archived", true)
        Phone.call("setThreadFlag", tb, "muted", true)
        Phone.call("setBlocked", c, true)
        for (x in listOf(a, b, c)) Radio.deliver(x, "hello")
        // All three are stored as unread inbox rows, including the muted and blocked threads.
        for (t in listOf(ta, tb, tc)) assertEquals(listOf("hello", 1, false), rows("listMessages", t).single().at("body", "type", "read"))
        // The new message unarchives a's thread, but c's thread stays archived because c is
        // blocked.
        assertEquals(mapOf(ta to false, tb to false, tc to true), rows("listThreads").associate { it["threadId"] to it["archived"] })
        assertEquals("Ann", notes().getNotification(ta.toInt()).extras.getString(Notification.EXTRA_TITLE))
        // Only a's message notifies: b's thread is muted and c is blocked. The notification id is
        // the thread id.
        assertEquals(1, notes().allNotifications.size)
    }

    @Test fun markReadCountsAndCancelsNotifications() {
        Radio.deliver(a, "one"); Radio.deliver(a, "two"); Radio.deliver(b, "three")
        // Returns the number of rows marked read, 2 here, and cancels only a's notification.
        assertEquals(2, Phone.call("markThreadRead", tid(a)).value)
        assertNull(notes().getNotification(tid(a).toInt()))
        assertNotNull(notes().getNotification(tid(b).toInt()))
        assertEquals(1, Phone.call("markAllRead").value)
        assertEquals(0, notes().allNotifications.size)
        // Marking again gives 0 because nothing is left unread.
        assertEquals(0, Phone.call("markThreadRead", tid(a)).value)
    }

    @Test fun deletesRemoveRowsAndClearTheThreadsFlags() {
        Radio.deliver(a, "one"); Radio.deliver(a, "two"); Radio.deliver(b, "three")
        val (ta, tb) = listOf(a, b).map { tid(it) }
        for (t in listOf(ta, tb)) Phone.call("setThreadFlag", t, "pinned", true)
        Phone.call("setThreadFlag", ta, "archived", true)
        val ms = rows("listMessages", ta)
        assertEquals(1, Phone.call("deleteMessage", ms[0]["id"]).value)
        assertEquals(listOf(ms[1]), rows("listMessages", ta))
        // deleteThread counts the rows it removed, one after the earlier deleteMessage.
        assertEquals(1, Phone.call("deleteThread", ta).value)
        assertNull(notes().getNotification(ta.toInt()))
        assertEquals(listOf(listOf(tb, true)), rows("listThreads").map { it.at("threadId", "pinned") })
        // Every kind of ThreadPrefs flag is cleared for the deleted thread, while b stays pinned.
        assertTrue(ThreadPrefs.KINDS.none { ThreadPrefs.has(Phone.app, it, ta.toLong()) })
    }

    @Test fun unknownFlagsAndBlankSendersAreRejected() {
        Radio.deliver(b, "hello")
        assertEquals("Unknown flag starred", Phone.call("setThreadFlag", tid(b), "starred", true).message)
        // An address that is only blank space is rejected.
        assertEquals("No sender to block", Phone.call("setBlocked", " ", true).message)
        Phone.call("setBlocked", b, true)
        assertEquals(true, rows("listThreads").single()["blocked"])
        Phone.call("setBlocked", b, false)
        assertEquals(false, rows("listThreads").single()["blocked"])
    }

    @Test fun threadIdsAndContactNamesComeFromThePhone() {
        PhoneDatabases.addContact("Ann", a)
        val t = tid(" $a ")
        // The address is trimmed, so both calls give the same id. The 0.0 delta compares the
        // Doubles exactly.
        assertEquals(t, tid(a), 0.0)
        assertNotEquals(t, tid(b), 0.0)
        Radio.deliver(a, "hello")
        assertEquals(t, rows("listMessages", t).single()["threadId"])
        // An address with no contact gives a null name.
        assertEquals(listOf("Ann", null), listOf(a, b).map { Phone.call("contactName", it).value })
    }

    @Test fun insightRowsStartAtTheGivenDays() {
        put(a, "old", 72 * h); put(b, "new", 24 * h)
        val keys = arrayOf("threadId", "address", "date", "type", "subId", "body")
        assertEquals(listOf(listOf(tid(b), b, (now - 24 * h).toDouble(), 1, 1, "new")),
            rows("insightRows", 2).map { it.at(*keys) })
    }

    @Test fun aBurstOfStoreChangesEmitsOneEvent() {
        // Draining first means before counts all earlier events.
        Phone.run()
        val before = Phone.events.size
        repeat(3) { put(a, "m$it"); Phone.run(50) }
        Phone.run(1000) { Phone.events.size > before }
        Phone.run()
        // Three changes spaced by short runs are expected to produce one QSmsChanged event.
        assertEquals(listOf("QSmsChanged"), Phone.events.drop(before))
    }
}
