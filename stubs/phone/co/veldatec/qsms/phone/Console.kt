// Stand-in for the phone and the JavaScript UI at a terminal: boots the app in Robolectric, then reads
// lines from standard input: `<method> <JSON array of args>` calls that @ReactMethod of the QSms module,
// `!sms <from> <text>` delivers an incoming SMS (the radio reports each sent one as sent) and `!result [uri]` answers the activity that the app last
// started for a result. What the phone's user does: `!pick [yyyy-MM-dd HH:mm]` answers the date and time
// dialogs (alone, cancels), `!open <uri>` and `!share <text>` open qSMS from a link or a share, `!tap` taps the
// newest notification, `!overlay` allows the display over other apps, `!contact <number> <name>` adds a contact,
// `!wait <minutes>` lets time pass (due alarms fire, due work runs, the network being up) and `!reboot` restarts
// the phone. It prints how each promise settles, each event emitted, each notification and popup window that
// the app shows, and the clipboard's text when the app changes it.
package co.veldatec.qsms.phone

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Clock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import co.veldatec.qsms.MainActivity
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.system.exitProcess

object Console {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric leaves a non-daemon thread behind, which would keep the JVM waiting.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            if (System.getProperty("qsms.google.account") == null)
                System.setProperty("qsms.google.account", "you@example.com")
            DriveServer.start()
            Phone.start()
            // WorkManager's test scheduler runs the app's work on the phone's clock, which Robolectric cannot.
            WorkManagerTestInitHelper.initializeTestWorkManager(Phone.app, Configuration.Builder()
                .setClock(Clock { now() }).setTaskExecutor(SynchronousExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING)
            val clipboard = Phone.app.getSystemService(ClipboardManager::class.java)
            clipboard.addPrimaryClipChangedListener { println("clipboard: ${clipboard.primaryClip?.getItemAt(0)?.text}") }
            println("qSMS is running. Type <method> <JSON array of args>, !sms <from> <text>, !result [uri], " +
                "!pick [yyyy-MM-dd HH:mm], !open <uri>, !share <text>, !tap, !overlay, !contact <number> <name>, " +
                "!wait <minutes> or !reboot.")
            println("Documents for the file picker: ${Documents.dir} (content://${Documents.AUTHORITY}/<name>)")
            val notifications = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))
            val windows = Shadow.extract<ShadowWindowManagerImpl>(Phone.app.getSystemService(WindowManager::class.java))
            val shownNotes = mutableListOf<Notification>()
            val shownViews = mutableListOf<View>()
            val pending = mutableListOf<Pair<String, JsPromise>>()
            var shown = 0
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine()?.trim() ?: break
                if (line.isEmpty()) continue
                val parts = line.split(Regex("\\s+"), 2)
                val rest = parts.getOrElse(1) { "" }
                try {
                    when (parts[0]) {
                        "!sms" -> rest.split(Regex("\\s+"), 2).let { Radio.deliver(it[0], it.getOrElse(1) { "" }) }
                        "!result" -> if (!Phone.answer(rest.takeIf { it.isNotBlank() }?.let(Uri::parse)))
                            println("Nothing is waiting for a result.")
                        "!pick" -> pick(rest)
                        "!open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                        "!share" -> open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
                        "!tap" -> shownNotes.lastOrNull()?.contentIntent?.send() ?: println("No notification to tap.")
                        "!overlay" -> ShadowSettings.setCanDrawOverlays(true)
                        "!contact" -> rest.split(Regex("\\s+"), 2).let { PhoneDatabases.addContact(it[1], it[0]) }
                        "!wait" -> wait(Duration.ofMinutes(rest.toLong()))
                        "!reboot" -> reboot()
                        else -> {
                            val args = JSONArray(rest.ifBlank { "[]" })
                            val values = (0 until args.length()).map { args.get(it).takeIf { v -> v != JSONObject.NULL } }
                            val promise = Phone.call(parts[0], *values.toTypedArray(), wait = 3_000)
                            if (!promise.settled) println("${parts[0]}: pending")
                            pending += parts[0] to promise
                        }
                    }
                } catch (e: Exception) {
                    println("error: ${(e.cause ?: e).message}")
                }
                Phone.run { pending.all { it.second.settled } }
                Radio.reportSent()
                runWork()
                // The module gathers store changes for 150 ms before its change event.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                pending.removeAll { (method, promise) -> promise.settled.also { if (it) println("$method: $promise") } }
                Phone.events.drop(shown).forEach { println("event: $it") }
                shown = Phone.events.size
                Phone.started.forEach { println("started: ${it.action ?: it.component?.className} ${it.data ?: ""}".trim()) }
                Phone.started.clear()
                for (n in notifications.allNotifications.filter { n -> shownNotes.none { it === n } }) {
                    shownNotes += n
                    println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
                for (v in windows.views.filterIsInstance<LinearLayout>().filter { v -> shownViews.none { it === v } }) {
                    shownViews += v
                    println("overlay: ${(v.getChildAt(0) as TextView).text} ${(v.getChildAt(1) as TextView).text}")
                }
            }
        }

        /** The phone's clock: the real one, with the time that `!wait` let pass. */
        private var waited = Duration.ZERO
        private fun now() = System.currentTimeMillis() + waited.toMillis()
        private val alarms get() = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))

        /** Lets [time] pass: the looper's clock moves on, each work due by then starts and each alarm due fires. */
        private fun wait(time: Duration) {
            waited += time
            shadowOf(Looper.getMainLooper()).idleFor(time)
            alarms.scheduledAlarms.filter { it.triggerAtTime <= now() }.forEach(alarms::fireAlarm)
        }

        /** A restart: the alarms are gone, and the app hears that the phone has booted. */
        private fun reboot() {
            val manager = Phone.app.getSystemService(AlarmManager::class.java)
            alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
            Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Phone.app.packageName))
        }

        /** With the network up, starts each work that the app enqueued once it is due, and lets it finish. */
        private fun runWork() {
            val work = WorkManager.getInstance(Phone.app)
            val driver = WorkManagerTestInitHelper.getTestDriver(Phone.app)!!
            work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .forEach { driver.setAllConstraintsMet(it.id) }
            Phone.run(10_000) { work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty() }
        }

        /** Starts MainActivity with [intent], as a link or a share does. */
        private fun open(intent: Intent) {
            Phone.app.startActivity(intent.setClass(Phone.app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Phone.run()
        }

        /** Sets the date and then the time in the dialogs that show, confirming each; without them, cancels. */
        private fun pick(at: String) {
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            if (dialog == null) return println("No date or time dialog is showing.")
            if (at.isBlank()) return dialog.cancel()
            val chosen = LocalDateTime.parse(at.replace(Regex("\\s+"), "T"))
            val date = dialog as DatePickerDialog
            date.updateDate(chosen.year, chosen.monthValue - 1, chosen.dayOfMonth)
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Phone.run()
            val clock = ShadowDialog.getLatestDialog() as TimePickerDialog
            clock.updateTime(chosen.hour, chosen.minute)
            clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }
}
