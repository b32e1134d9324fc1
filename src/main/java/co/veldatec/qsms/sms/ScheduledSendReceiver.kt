package co.veldatec.qsms.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires one scheduled message per alarm, and re-arms them all after a reboot. */
class ScheduledSendReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The data is qsms://scheduled/<id>.
            Scheduler.ACTION_FIRE ->
                intent.data?.lastPathSegment?.toLongOrNull()?.let { Scheduler.fire(context, it) }
            // Alarms do not survive a reboot.
            Intent.ACTION_BOOT_COMPLETED -> Scheduler.restore(context)
        }
    }
}
