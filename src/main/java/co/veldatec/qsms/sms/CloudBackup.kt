/*
 * Keeps cloud backup settings in private shared preferences and drives CloudBackupWorker through
 * WorkManager. saveTarget stores a picked document with a persisted grant, enable starts a 12-hour
 * periodic job, and schedule queues a one-off run 15 minutes out. backupNow and the worker both
 * end in writeSnapshot, which overwrites the document with an SmsStore export. Each outcome is
 * recorded in the last-success and last-error keys that status reads back.
 */
package co.veldatec.qsms.sms

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * User-selected cloud backup. It persists a Storage Access Framework document
 * URI and periodically writes an [SmsStore] export to that document.
 */
object CloudBackup {
    /**
     * Empty strings and 0 mean the value was never set; lastBackup is wall-clock milliseconds.
     */
    data class Status(
        val enabled: Boolean,
        val destination: String,
        val lastBackup: Long,
        val error: String,
    )

    /**
     * CloudBackupWorker writes this preference file and the last_success and last_error keys by
     * literal string, so renaming them here splits the two apart.
     */
    private const val PREFS = "qsms_cloud_backup"
    private const val ENABLED = "enabled"
    private const val FILE = "file"
    private const val LABEL = "label"
    private const val LAST = "last_success"
    private const val ERROR = "last_error"
    /**
     * Unique work names: at most one periodic job and one pending one-off backup exist at a time.
     */
    private const val PERIODIC = "qsms_cloud_backup_periodic"
    private const val SOON = "qsms_cloud_backup_soon"

    fun status(context: Context): Status {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Status(
            enabled = prefs.getBoolean(ENABLED, false),
            destination = prefs.getString(LABEL, "") ?: "",
            lastBackup = prefs.getLong(LAST, 0L),
            error = prefs.getString(ERROR, "") ?: "",
        )
    }

    fun backupUri(context: Context): Uri? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(FILE, null)?.let(Uri::parse)

    fun saveTarget(context: Context, uri: Uri, label: String, resultFlags: Int) {
        val resolver = context.contentResolver
        // Keeps only the read and write bits of resultFlags, the only modes
        // takePersistableUriPermission accepts.
        val readWrite = resultFlags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Throws before anything is taken or stored, so the old target and its grant stay in
        // place.
        require(resultFlags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0) {
            "The selected file does not allow writing."
        }
        resolver.takePersistableUriPermission(uri, readWrite)

        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = preferences.getString(FILE, null)?.let(Uri::parse)
        // The old grant is released only after the new one is taken, and a failed release is
        // ignored. Picking the same URI again keeps its grant.
        if (previous != null && previous != uri) {
            runCatching { resolver.releasePersistableUriPermission(previous, readWrite) }
        }
        // Clearing the error means status shows no failure until the next attempt.
        preferences.edit()
            .putString(FILE, uri.toString())
            .putString(LABEL, label)
            .putString(ERROR, "")
            .apply()
        // Does nothing while backup is disabled, so picking a file then only stores it.
        schedule(context)
    }

    /**
     * The flag is stored first because schedule reads it back.
     */
    fun enable(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ENABLED, enabled)
            .apply()
        val workManager = WorkManager.getInstance(context)
        if (!enabled) {
            // Only the queued jobs are cancelled; the saved file and its grant remain.
            workManager.cancelUniqueWork(SOON)
            workManager.cancelUniqueWork(PERIODIC)
        } else {
            val network = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // UPDATE changes an existing periodic job in place instead of replacing it.
            workManager.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<CloudBackupWorker>(12, TimeUnit.HOURS)
                    .setConstraints(network)
                    .build(),
            )
            // A first backup can then run from 15 minutes on, rather than waiting up to a full
            // period.
            schedule(context)
        }
    }

    fun schedule(context: Context) {
        if (!status(context).enabled || backupUri(context) == null) return
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // REPLACE restarts the delay on each call. Three calls a minute apart give one run about
        // 15 minutes after the third.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SOON,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CloudBackupWorker>()
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
    }

    /**
     * Runs on the calling thread and returns SmsStore.export's count. It throws without a target
     * or while disabled, and records success or the error either way.
     */
    fun backupNow(context: Context): Int {
        val uri = backupUri(context)
            ?: throw IllegalStateException("Choose a cloud backup file first.")
        val state = status(context)
        check(state.enabled) { "Turn on automatic backup first." }
        // Uses the same monitor as writeSnapshot, so the write and its status update happen
        // together.
        return synchronized(this) {
            try {
                val count = writeSnapshot(context, uri)
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(LAST, System.currentTimeMillis())
                    .putString(ERROR, "")
                    .apply()
                count
            } catch (failure: Exception) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(ERROR, failure.message ?: "Backup could not be saved.")
                    .apply()
                throw failure
            }
        }
    }

    /**
     * Locked on CloudBackup, so the worker and backupNow never write the document at once.
     */
    @Synchronized
    internal fun writeSnapshot(context: Context, target: Uri): Int {
        // The "wt" mode truncates, so a shorter export leaves none of the previous backup behind.
        val output = context.contentResolver.openOutputStream(target, "wt")
            ?: throw IllegalStateException("The selected cloud file could not be opened for writing.")
        return output.use { stream -> SmsStore.export(context, stream) }
    }
}
