package co.veldatec.qsms.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Receives incoming messages when QSMS is the default SMS app (SMS_DELIVER goes only to it). */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (msgs.isEmpty()) return
        val address = msgs[0].displayOriginatingAddress ?: msgs[0].originatingAddress ?: ""
        // A multipart message is joined in part order into one body; address and timestamp come
        // from the first part.
        val body = msgs.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }
        // -1 when the extra is absent, which the check below treats as no SIM.
        val subId = intent.getIntExtra("subscription", -1)
        val uri = SmsStore.insertIncoming(context, address, body, msgs[0].timestampMillis, subId)
        // Nothing further happens when the insert fails: no backup, no notification.
        if (uri != null) {
            CloudBackup.schedule(context)
            GoogleDriveBackup.schedule(context)
            val threadId = SmsStore.threadIdOf(context, uri) ?: return
            // A SIM not yet in the directory: refresh it so this message's SIM is known.
            if (subId >= 0 && !SimDirectory.knows(context, subId)) {
                // A refresh failure is ignored so the message is still handled.
                runCatching { SimDirectory.refresh(context) }
            }
            // A blocked message is still stored and backed up, but shows no code, unarchives
            // nothing and raises no notification.
            if (Blocklist.isBlocked(context, address)) return // written, never surfaced
            OtpCode.find(body)?.let { code ->
                OtpOverlay.maybeShow(context, SmsStore.contactName(context, address) ?: address, code)
            }
            // An archived chat that gets a message is unarchived.
            if (ThreadPrefs.has(context, ThreadPrefs.ARCHIVED, threadId))
                ThreadPrefs.set(context, ThreadPrefs.ARCHIVED, threadId, false)
            // A muted chat is still unarchived, but gets no notification.
            if (!ThreadPrefs.has(context, ThreadPrefs.MUTED, threadId)) {
                Notifier.showIncoming(context, threadId, address,
                    SmsStore.contactName(context, address), body, subId)
            }
        }
    }
}
