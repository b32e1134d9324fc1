/*
 * Runs one scheduled cloud backup and stores its outcome where CloudBackup.status reads it. When
 * backup is off, the run is skipped as a success. A missing file or revoked access fails
 * permanently, and any other error asks WorkManager to retry.
 */
package co.veldatec.qsms.sms

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CloudBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val state = CloudBackup.status(applicationContext)
        if (!state.enabled) return Result.success()
        // Fails rather than retrying, because without a saved file a retry cannot succeed.
        val target = CloudBackup.backupUri(applicationContext) ?: return Result.failure()
        return try {
            CloudBackup.writeSnapshot(applicationContext, target)
            applicationContext.getSharedPreferences("qsms_cloud_backup", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_success", System.currentTimeMillis())
                .putString("last_error", "")
                .apply()
            Result.success()
        } catch (denied: SecurityException) {
            applicationContext.getSharedPreferences("qsms_cloud_backup", Context.MODE_PRIVATE)
                .edit()
                .putString("last_error", "Cloud file access expired. Choose the backup file again.")
                .apply()
            Result.failure()
        } catch (failure: Exception) {
            applicationContext.getSharedPreferences("qsms_cloud_backup", Context.MODE_PRIVATE)
                .edit()
                .putString("last_error", failure.message ?: "Backup could not be saved.")
                .apply()
            // Other errors are retried with WorkManager's backoff.
            Result.retry()
        }
    }
}
