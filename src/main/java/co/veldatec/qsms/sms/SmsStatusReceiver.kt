/*
 * Updates the stored message row from the platform's send result. A failed part marks the row
 * failed, while a successful part flagged as last marks it sent. Every matching broadcast then
 * schedules both backups.
 */
package co.veldatec.qsms.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsSender.ACTION_SENT) return
        val uri = intent.data ?: return
        if (resultCode != Activity.RESULT_OK) {
            SmsStore.settleOutgoing(context, uri, ok = false)
        } else if (intent.getBooleanExtra(SmsSender.EXTRA_LAST_PART, true)) {
            SmsStore.settleOutgoing(context, uri, ok = true)
        }
        CloudBackup.schedule(context)
        GoogleDriveBackup.schedule(context)
    }
}
