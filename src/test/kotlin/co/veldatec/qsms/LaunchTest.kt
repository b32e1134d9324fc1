/*
 * Tests how the app is opened or resumed: from notifications, from sms links and shares, and from
 * auth redirects. It also tests scheduled sends, the date-time picker and notification removal.
 * Before each test it restarts Phone and consumes any leftover LaunchRequest launch and auth
 * callback, so state left by an earlier test cannot satisfy consumeLaunch or consumeAuthCallback.
 * The helpers read Robolectric shadows of the notification, alarm and SMS managers.
 */
package co.veldatec.qsms

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import co.veldatec.qsms.phone.Phone
import co.veldatec.qsms.phone.PhoneDatabases
import co.veldatec.qsms.phone.Radio
import co.veldatec.qsms.sms.LaunchRequest
import co.veldatec.qsms.sms.ScheduledSendReceiver
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun start() {
        Phone.start()
        // The results are thrown away. These calls only clear what was pending.
        LaunchRequest.consume()
        LaunchRequest.consumeAuth()
    }

    private val nm get() = Phone.app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(Phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Even short sends are read from the multipart parameters, as the assertions on parts below
     * show.
     */
    private fun sent() = shadowOf(Phone.app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
    private fun text(n: Notification, key: String) = n.extras.getCharSequence(key).toString()

    @Test fun notificationTapLaunchesItsThreadOnce() {
        PhoneDatabases.addContact("Ann", "+15550100")
        Radio.deliver("+15550100", "hello")
        val n = nm.activeNotifications.single()
        assertEquals("Ann", text(n.notification, Notification.EXTRA_TITLE))
        n.notification.contentIntent.send()
        assertTrue(Phone.run { "QSmsLaunch" in Phone.events })
        // The notification's id is the thread id, passed to JS as a Double.
        val launch = mapOf("threadId" to n.id.toDouble(), "address" to "+15550100", "body" to null)
        assertEquals(launch, Phone.call("consumeLaunch").value)
        // A second consume gives null, so a launch is delivered only once.
        assertEquals(null, Phone.call("consumeLaunch").value)
    }

    @Test fun smsLinkAndShareGiveADraft() {
        // An smsto link gives an address and body; a plain-text share gives only a body.
        Phone.start(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100?body=hi")))
        assertEquals(mapOf("threadId" to null, "address" to "+15550100", "body" to "hi"),
            Phone.call("consumeLaunch").value)
        Phone.start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "yo"))
        assertEquals(mapOf("threadId" to null, "address" to null, "body" to "yo"),
            Phone.call("consumeLaunch").value)
    }

    @Test fun authCallbackReachesJsOnce() {
        // The auth redirect emits QSmsAuthCallback and is handed out once.
        Phone.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("qsms://auth?code=x")))
        assertTrue("QSmsAuthCallback" in Phone.events)
        assertEquals("qsms://auth?code=x", Phone.call("consumeAuthCallback").value)
        assertEquals(null, Phone.call("consumeAuthCallback").value)
    }

    @Test fun scheduledSendFiresOnceAtItsTime() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val now = System.currentTimeMillis()
        // The arguments are address, body, subId -1 and the epoch-millisecond time. A time already
        // past is rejected.
        assertEquals("Pick a time in the future.", Phone.call("schedule", "+15550100", "a", -1, now - 1).message)
        val item = Phone.call("schedule", "+15550100", "later", -1, now + 60_000).value as Map<*, *>
        assertEquals(true, item["exact"])
        // exact is true because exact alarms were allowed. listScheduled returns the same item
        // without that key.
        assertEquals(listOf(item - "exact"), Phone.call("listScheduled").value)
        assertEquals(now + 60_000, alarms.single().triggerAtTime)
        // Firing the alarm's PendingIntent sends the message and removes it from the list.
        alarms.single().operation!!.send()
        assertTrue(Phone.run { sent() != null })
        assertEquals(listOf("later"), sent().parts)
        assertEquals(emptyList<Any>(), Phone.call("listScheduled").value)
        // Cancelling id 1 gives false once nothing is scheduled.
        assertEquals(false, Phone.call("cancelScheduled", 1).value)
        // Clearing the last sent parameters lets the next assertion see only the "now" send.
        shadowOf(Phone.app.getSystemService(SmsManager::class.java)).clearLastSentMultipartTextMessageParams()
        val id = (Phone.call("schedule", "+15550100", "now", -1, now + 60_000).value as Map<*, *>)["id"]
        Phone.call("sendScheduledNow", id)
        assertEquals(listOf("now"), sent().parts)
        // Sending early also removes the alarm.
        assertEquals(emptyList<Any>(), alarms)
    }

    @Test fun bootSendsOverdueRearmsFutureAndFlagsFailures() {
        val now = System.currentTimeMillis()
        // The address is built from the id, so item 1 goes to +15550101 and item 2 to +15550102.
        fun item(id: Int, body: String, at: Long) =
            """{"id":$id,"address":"+1555010$id","body":"$body","subId":-1,"at":$at}"""
        Phone.app.getSharedPreferences("qsms", 0).edit().putString("scheduled",
            "[${item(1, "due", now - 2)},${item(2, "", now - 1)},${item(3, "later", now + 60_000)}]").commit()
        Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Phone.app, ScheduledSendReceiver::class.java))
        Phone.run { sent() != null }
        // The overdue item 1 is sent. Item 2, with an empty body, raises a failure notification,
        // and the future item 3 gets a new alarm and stays listed.
        assertEquals("+15550101", sent().destinationAddress)
        assertEquals("The scheduled message to +15550102 could not be sent.",
            text(nm.activeNotifications.single().notification, Notification.EXTRA_TEXT))
        assertEquals(listOf(now + 60_000), alarms.map { it.triggerAtTime })
        assertEquals(listOf("later"), (Phone.call("listScheduled").value as List<*>).map { (it as Map<*, *>)["body"] })
    }

    @Test fun pickDateTimeGivesTheLocalMinuteOrNull() {
        fun pick(time: Boolean?) = Phone.call("pickDateTime", wait = 300).also { p ->
            val date = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months start at 0, so 0 is January, matching month 1 in LocalDateTime
            // below.
            date.updateDate(2030, 0, 2)
            // null cancels the date. false confirms the date and cancels the clock. true confirms
            // both, so a clock dialog may not exist, hence as? and ?.
            if (time == null) date.cancel() else date.onClick(date, BUTTON_POSITIVE)
            val clock = ShadowDialog.getLatestDialog() as? TimePickerDialog
            clock?.updateTime(9, 5)
            if (time == true) clock!!.onClick(clock, BUTTON_POSITIVE) else clock?.cancel()
            assertTrue(Phone.run { p.settled })
        }.value
        val at = LocalDateTime.of(2030, 1, 2, 9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The result is the local 2030-01-02 09:05 in epoch milliseconds, as a Double.
        assertEquals(at.toDouble(), pick(true))
        assertEquals(null, pick(false))
        assertEquals(null, pick(null))
        Phone.activity.pause()
        // With the activity paused, the picker settles null at once.
        assertEquals(null, Phone.call("pickDateTime").also { assertTrue(it.settled) }.value)
    }

    @Test fun muteAndReadRemoveOnlyThatThreadsNotification() {
        Radio.deliver("+15550100", "a")
        val a = nm.activeNotifications.single().id
        Radio.deliver("+15550101", "b")
        val b = nm.activeNotifications.single { it.id != a }.id
        // Muting thread a removes only a's notification, and marking b read removes b's.
        Phone.call("setThreadFlag", a, "muted", true)
        assertEquals(listOf(b), nm.activeNotifications.map { it.id })
        Phone.call("markThreadRead", b)
        assertEquals(0, nm.activeNotifications.size)
    }
}
