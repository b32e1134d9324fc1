// Stand-in for the phone's radio: delivers an incoming SMS as the phone's telephony does, an SMS_DELIVER
// broadcast carrying real 3GPP SMS-DELIVER PDUs (UCS-2, 70 characters a part) to the phone's SIM, and reports how sent
// messages went.
package co.veldatec.qsms.phone

import android.app.Activity
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.robolectric.Shadows.shadowOf

object Radio {
    fun deliver(from: String, text: String) {
        val pdus = text.chunked(70).ifEmpty { listOf("") }.map { pdu(from, it) }
        Phone.app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", arrayOf<Any>(*pdus.toTypedArray()))
            .putExtra("format", "3gpp")
            .putExtra("subscription", Phone.SIM))
        Phone.run()
    }

    /** Reports each part of the last message sent through [subId]'s SmsManager, as the radio does. */
    fun reportSent(result: Int = Activity.RESULT_OK, subId: Int = -1) {
        val manager = shadowOf(if (subId < 0) Phone.app.getSystemService(SmsManager::class.java)
            else SmsManager.getSmsManagerForSubscriptionId(subId))
        val sent = manager.lastSentMultipartTextMessageParams ?: return
        manager.clearLastSentMultipartTextMessageParams()
        sent.sentIntents.forEach { it.send(Phone.app, result, null) }
        Phone.run()
    }

    private fun pdu(from: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        val digits = from.filter { it.isDigit() }
        out.write(0x00) // No service centre address.
        out.write(0x04) // SMS-DELIVER, no more messages to send.
        out.write(digits.length)
        out.write(if (from.startsWith("+")) 0x91 else 0x81)
        out.write(semiOctets(digits))
        out.write(0x00) // Protocol identifier.
        out.write(0x08) // UCS-2 text.
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        out.write(semiOctets("%02d%02d%02d%02d%02d%02d00".format(now.year % 100, now.monthValue,
            now.dayOfMonth, now.hour, now.minute, now.second)))
        val body = text.toByteArray(Charsets.UTF_16BE)
        out.write(body.size)
        out.write(body)
        return out.toByteArray()
    }

    /** Two digits an octet, the first in the low nibble, padded with F. */
    private fun semiOctets(digits: String): ByteArray =
        (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
            .map { (it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)).toByte() }.toByteArray()
}
