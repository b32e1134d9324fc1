/*
 * Sends a text message by first recording it as an outgoing row through SmsStore, then handing the
 * body to the platform SmsManager split into parts. Each part gets a broadcast PendingIntent aimed
 * at SmsStatusReceiver that carries the row's Uri. If anything throws after the row exists, the
 * row is settled as failed and the exception is rethrown.
 */
package co.veldatec.qsms.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager

object SmsSender {

    const val ACTION_SENT = "co.veldatec.qsms.SMS_SENT"
    const val EXTRA_LAST_PART = "last_part"

    fun send(context: Context, address: String, body: String, subId: Int): Uri {
        require(address.isNotBlank()) { "No recipient" }
        require(body.isNotEmpty()) { "Empty message" }

        // The row is stored before sending so that its Uri exists for the status intents to carry.
        val uri = SmsStore.insertOutgoing(context, address, body, subId)
            ?: error("Could not store the message. Is qSMS the default SMS app?")

        try {
            val manager = managerFor(context, subId)
            val parts = manager.divideMessage(body)
            val pendings = ArrayList<PendingIntent>(parts.size)
            // The row id seeds the request codes, with the current time used when the Uri has no
            // numeric last segment.
            val tag = uri.lastPathSegment?.toLongOrNull() ?: System.currentTimeMillis()
            parts.indices.forEach { i ->
                val intent = Intent(context, SmsStatusReceiver::class.java)
                    .setAction(ACTION_SENT)
                    .setData(uri)
                    .putExtra(EXTRA_LAST_PART, i == parts.size - 1)
                // The status intents differ only in their extras, so each needs its own request
                // code; otherwise FLAG_CANCEL_CURRENT would cancel the earlier part's intent. For
                // example, tag 42 with three parts gives request codes 1302, 1303 and 1304, masked
                // to stay non-negative.
                pendings += PendingIntent.getBroadcast(
                    context,
                    ((tag * 31 + i) and 0x7FFFFFFF).toInt(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_CANCEL_CURRENT,
                )
            }
            manager.sendMultipartTextMessage(address, null, parts, pendings, null)
            return uri
        } catch (e: Exception) {
            // The stored row is marked failed before rethrowing, so it does not stay pending.
            SmsStore.settleOutgoing(context, uri, ok = false)
            throw e
        }
    }

    @Suppress("DEPRECATION")
    private fun managerFor(context: Context, subId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = context.getSystemService(SmsManager::class.java)
            // A negative subId selects the default manager instead of a specific subscription.
            if (subId >= 0) base.createForSubscriptionId(subId) else base
        } else {
            if (subId >= 0) SmsManager.getSmsManagerForSubscriptionId(subId)
            else SmsManager.getDefault()
        }
}
