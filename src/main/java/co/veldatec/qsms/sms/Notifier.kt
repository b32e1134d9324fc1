/*
 * Posts message notifications to one high-importance channel, which ensureChannel creates; a tap
 * opens MainActivity with the extras LaunchRequest reads. Incoming messages use a null tag and the
 * thread id as an Int, so cancel, which also uses a null tag, removes them. Failed scheduled sends
 * use the "scheduled" tag and the address's hash code, so they never replace or get cancelled as a
 * thread's notification even when the numbers match. cancelAll removes both kinds.
 */
package co.veldatec.qsms.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import co.veldatec.qsms.MainActivity
import co.veldatec.qsms.R

object Notifier {
    private const val CHANNEL = "messages"

    fun ensureChannel(context: Context) {
        manager(context).createNotificationChannel(
            NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
    }

    // The thread id is the notification id, so cancel removes it and a newer message replaces it.
    fun showIncoming(context: Context, threadId: Long, address: String, name: String?, body: String, subId: Int) {
        val open = Intent(context, MainActivity::class.java)
            .putExtra(LaunchRequest.EXTRA_THREAD_ID, threadId)
            .putExtra(LaunchRequest.EXTRA_ADDRESS, address)
        // toInt keeps only the low 32 bits; cancel converts the same way, so the two always match.
        show(context, null, threadId.toInt(), name ?: address, body, open)
    }

    fun showScheduledFailed(context: Context, address: String) {
        // Its own action and tag keep its PendingIntent and id apart from the threads' ones.
        val open = Intent(context, MainActivity::class.java)
            .setAction("co.veldatec.qsms.SCHEDULED_FAILED")
            .putExtra(LaunchRequest.EXTRA_ADDRESS, address)
        // The same address always hashes the same, so a newer failure notice to it replaces the
        // older one.
        show(context, "scheduled", address.hashCode(), "Scheduled message not sent",
            "The scheduled message to $address could not be sent.", open)
    }

    fun cancel(context: Context, threadId: Long) = manager(context).cancel(threadId.toInt())

    fun cancelAll(context: Context) = manager(context).cancelAll()

    private fun show(context: Context, tag: String?, id: Int, title: String, text: String, open: Intent) {
        // SINGLE_TOP hands the tap to a running MainActivity through onNewIntent.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The id is also the request code; PendingIntents that differ only in extras are otherwise
        // the same one, and FLAG_UPDATE_CURRENT would give every thread's tap the newest extras.
        val tap = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sms)
            .setColor(context.getColor(R.color.qs_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // A notification with the same tag and id replaces the one already shown.
        manager(context).notify(tag, id, n)
    }

    private fun manager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
