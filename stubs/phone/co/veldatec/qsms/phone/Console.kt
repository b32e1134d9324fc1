// Stand-in for the phone and the JavaScript UI at a terminal: boots the app in Robolectric, then reads
// lines from standard input: `<method> <JSON array of args>` calls that @ReactMethod of the QSms module,
// `!sms <from> <text>` delivers an incoming SMS (the radio reports each sent one as sent) and `!result [uri]` answers the activity that the app last
// started for a result. It prints how each promise settles and each event emitted.
package co.veldatec.qsms.phone

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
            println("qSMS is running. Type <method> <JSON array of args>, !sms <from> <text>, or !result [uri].")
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
                pending.removeAll { (method, promise) -> promise.settled.also { if (it) println("$method: $promise") } }
                Phone.events.drop(shown).forEach { println("event: $it") }
                shown = Phone.events.size
                Phone.started.forEach { println("started: ${it.action ?: it.component?.className} ${it.data ?: ""}".trim()) }
                Phone.started.clear()
            }
        }
    }
}
