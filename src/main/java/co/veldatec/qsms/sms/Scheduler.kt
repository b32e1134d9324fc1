/*
 * Keeps send-later SMS messages as a JSON array in shared preferences and arms one AlarmManager
 * broadcast per message. add stores the item before arming its alarm, and remove deletes it and
 * cancels the matching PendingIntent. fire removes the item before sending, so a second fire for
 * the same id finds nothing and sends nothing. restore re-arms what is stored and sends past-due
 * items at once.
 */
package co.veldatec.qsms.sms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Send-later. Messages are held in prefs. One alarm per message fires [ScheduledSendReceiver];
 * stored items are re-armed from storage by [restore].
 */
object Scheduler {
    const val ACTION_FIRE = "co.veldatec.qsms.SCHEDULED_SEND"
    private const val KEY = "scheduled"

    data class Item(val id: Long, val address: String, val body: String, val subId: Int, val at: Long)

    @Synchronized
    fun list(context: Context): List<Item> {
        val raw = ThreadPrefs.prefs(context).getString(KEY, null) ?: return emptyList()
        /**
         * Any parse failure yields an empty list, so a single malformed entry hides every stored
         * item; results come back ordered by send time, earliest first.
         */
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Item(o.getLong("id"), o.getString("address"), o.getString("body"), o.getInt("subId"), o.getLong("at"))
            }.sortedBy { it.at }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun add(context: Context, address: String, body: String, subId: Int, at: Long): Item {
        require(address.isNotBlank()) { "No recipient" }
        require(body.isNotEmpty()) { "Empty message" }
        require(at > System.currentTimeMillis()) { "Pick a time in the future." }
        // The id is the creation time in milliseconds; it keys both the stored entry and the
        // alarm's data URI.
        val item = Item(System.currentTimeMillis(), address, body, subId, at)
        save(context, list(context) + item)
        setAlarm(context, item)
        return item
    }

    @Synchronized
    fun remove(context: Context, id: Long): Item? {
        val items = list(context)
        val found = items.find { it.id == id } ?: return null
        // List minus removes only the first entry equal to found.
        save(context, items - found)
        alarms(context).cancel(pending(context, id))
        return found
    }

    /** Called by the alarm (and by [restore] for items whose time has passed). */
    fun fire(context: Context, id: Long) {
        val item = remove(context, id) ?: return
        try {
            SmsSender.send(context, item.address, item.body, item.subId)
        } catch (e: Exception) {
            Notifier.showScheduledFailed(context, item.address)
        }
    }

    /** Re-arm every stored item. Past-due items fire immediately. */
    fun restore(context: Context) {
        val now = System.currentTimeMillis()
        // Iterates a snapshot; each fire re-reads storage through remove, so items are not sent
        // twice.
        list(context).forEach { if (it.at <= now) fire(context, it.id) else setAlarm(context, it) }
    }

    /** Whether exact alarms may be scheduled. Always true before Android 12. */
    fun exact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(context).canScheduleExactAlarms()

    private fun setAlarm(context: Context, item: Item) {
        val am = alarms(context)
        val intent = pending(context, item.id)
        try {
            // Before Android 12 exact() is true without asking, so the exact path is used.
            if (exact(context)) {
                // Exact + allow-while-idle: fires on time even in doze.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
            }
        } catch (e: SecurityException) {
            // Exact alarm rejected; fall back to an inexact one.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, intent)
        }
    }

    private fun alarms(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Request code 0 is shared, but the id in the data URI makes each Intent distinct, so each
     * message gets its own PendingIntent and remove cancels only that one.
     */
    private fun pending(context: Context, id: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ScheduledSendReceiver::class.java)
                .setAction(ACTION_FIRE)
                .setData(Uri.parse("qsms://scheduled/$id")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun save(context: Context, items: List<Item>) {
        val a = JSONArray()
        items.forEach {
            a.put(JSONObject().put("id", it.id).put("address", it.address).put("body", it.body)
                .put("subId", it.subId).put("at", it.at))
        }
        // commit writes synchronously, so a list call made right after sees the change.
        ThreadPrefs.prefs(context).edit().putString(KEY, a.toString()).commit()
    }
}
