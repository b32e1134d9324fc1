/*
 * Runs one scheduled Google Drive backup when that backup is enabled. Any failure message is
 * recorded under last_error in the qsms_google_drive_backup preferences.
 */
package co.veldatec.qsms.sms

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class GoogleDriveBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (!GoogleDriveBackup.status(applicationContext).enabled) {
            Result.success()
        } else {
            try {
                GoogleDriveBackup.backupAuthorized(applicationContext)
                Result.success()
            } catch (failure: Exception) {
                applicationContext.getSharedPreferences("qsms_google_drive_backup", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_error", failure.message ?: "Google Drive backup failed.")
                    .apply()
                // The outcome is chosen by message text. An error mentioning unfinished
                // authorization fails for good, and anything else retries. Rewording the thrown
                // message changes which path is taken.
                if (failure.message?.contains("finish Google Drive authorization") == true) {
                    Result.failure()
                } else {
                    Result.retry()
                }
            }
        }
}
