/*
 * Backs up SMS to one JSON file in the Google Drive app-data folder and restores from it, using
 * the Identity authorization API for access tokens and WorkManager for scheduling. One private
 * SharedPreferences file holds the enabled flag, account email, last success time and last error;
 * status reads it, and connect, enableWork and backup write it. connect records the account,
 * starts the work and runs a first backup, while backupAuthorized re-authorizes silently with the
 * saved email. Each backup finds the newest app-data file with the fixed name, or creates one,
 * then streams SmsStore's export into it; restore streams that same file into SmsImporter. A
 * non-2xx response becomes a DriveHttpException carrying the status code and Drive's own error
 * message when one is present.
 */
package co.veldatec.qsms.sms

import android.accounts.Account
import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

object GoogleDriveBackup {
    /**
     * Snapshot of the stored settings; keys never written read as false, an empty string and 0.
     */
    data class Status(
        val enabled: Boolean,
        val account: String,
        val lastBackup: Long,
        val error: String,
    )

    private const val PREFS = "qsms_google_drive_backup"
    private const val ENABLED = "enabled"
    private const val ACCOUNT = "account"
    private const val LAST = "last_success"
    private const val ERROR = "last_error"
    /**
     * Unique work names, so enqueuing again replaces or updates the existing job instead of adding
     * a second one.
     */
    private const val SOON = "qsms_drive_backup_soon"
    private const val PERIODIC = "qsms_drive_backup_periodic"
    private const val FILE_NAME = "qsms-backup.json"
    private const val DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"
    // A JVM setting can point Drive at a local stand-in where Google can't be reached; a phone has none.
    private val DRIVE_ROOT get() = System.getProperty("qsms.drive.url", "https://www.googleapis.com")
    /**
     * These are getters, so the system property is read on every access and a change to it applies
     * to the next request.
     */
    private val DRIVE_API get() = "$DRIVE_ROOT/drive/v3/files"
    private val UPLOAD_API get() = "$DRIVE_ROOT/upload/drive/v3/files"

    fun status(context: Context): Status {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Status(p.getBoolean(ENABLED, false), p.getString(ACCOUNT, "").orEmpty(), p.getLong(LAST, 0), p.getString(ERROR, "").orEmpty())
    }

    /**
     * When selectAccount is true, the account prompt is set and email is ignored; otherwise a
     * non-blank email pins the request to that Google account, and with neither, no account is
     * set.
     */
    fun authorizationRequest(selectAccount: Boolean, email: String? = null): AuthorizationRequest {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_APPDATA), Scope("email")))
        if (selectAccount) request.setPrompt(2)
        else if (!email.isNullOrBlank()) request.setAccount(Account(email, "com.google"))
        return request.build()
    }

    fun authorize(context: Context, selectAccount: Boolean = false, email: String? = null): AuthorizationResult {
        // Tasks.await blocks the calling thread for up to 60 seconds, so this must run off the
        // main thread, and it throws if Google does not answer in time.
        val response = Tasks.await(Identity.getAuthorizationClient(context).authorize(authorizationRequest(selectAccount, email)), 60, TimeUnit.SECONDS)
        // A pending resolution means the user must act on screen, which a background caller cannot
        // do, so it fails with a message pointing to the app.
        if (response.hasResolution()) error("Open qSMS to finish Google Drive authorization.")
        if (response.accessToken.isNullOrBlank()) error("Google did not grant qSMS Drive access.")
        return response
    }

    /**
     * The account and enabled flag are saved before the first backup runs, so if that backup
     * throws, backups stay enabled and the failure is left in the error key.
     */
    fun connect(context: Context, result: AuthorizationResult): Int {
        val account = result.toGoogleSignInAccount()?.email
            ?.takeIf { it.isNotBlank() }
            ?: error("Could not identify the selected Google account. Please try again.")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(ACCOUNT, account).putBoolean(ENABLED, true).putString(ERROR, "").apply()
        enableWork(context, true)
        return backup(context, result.accessToken)
    }

    /**
     * Unlike backup, restore writes nothing to the preferences; any failure from lookup, download
     * or import propagates to the caller.
     */
    fun restore(context: Context, result: AuthorizationResult): SmsImporter.Result {
        val token = result.accessToken?.takeIf { it.isNotBlank() } ?: error("Google did not grant qSMS Drive access.")
        val id = findBackup(token) ?: error("No qSMS backup was found in that Google account.")
        return downloadAndImport(context, token, id)
    }

    fun enableWork(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Enabling without a saved account throws before anything is written, so the preferences
        // stay unchanged; disabling is always allowed.
        if (enabled && prefs.getString(ACCOUNT, null).isNullOrBlank()) error("Choose a Google account first.")
        prefs.edit().putBoolean(ENABLED, enabled).apply()
        val work = WorkManager.getInstance(context)
        if (!enabled) {
            work.cancelUniqueWork(SOON)
            work.cancelUniqueWork(PERIODIC)
            return
        }
        // UPDATE keeps a single periodic job under this name, so calling enableWork(true)
        // repeatedly does not stack 12-hour jobs.
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(GoogleDriveBackupWorker::class.java, 12, TimeUnit.HOURS)
                .setConstraints(constraints()).build(),
        )
        // Also queues a one-off backup 15 minutes out, so the first scheduled copy does not wait
        // for the periodic interval.
        schedule(context)
    }

    fun schedule(context: Context) {
        val status = status(context)
        if (!status.enabled || status.account.isBlank()) return
        // REPLACE restarts the 15-minute delay on each call, which debounces bursts: calls at
        // minute 0 and minute 10 give one run at about minute 25.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SOON,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(GoogleDriveBackupWorker::class.java)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(constraints()).build(),
        )
    }

    /** Backs up with the saved account; on HTTP 401 clears the token and retries once with a fresh one. */
    fun backupAuthorized(context: Context): Int {
        val email = status(context).account.takeIf { it.isNotBlank() } ?: error("Choose a Google account in qSMS to enable backups.")
        val authorization = authorize(context, false, email)
        return try {
            backup(context, authorization.accessToken)
        } catch (error: DriveHttpException) {
            // Only HTTP 401 is retried; any other Drive error, and any non-Drive exception,
            // reaches the caller unchanged.
            if (error.code != HttpURLConnection.HTTP_UNAUTHORIZED) throw error
            authorization.accessToken?.let { expired ->
                runCatching {
                    Tasks.await(
                        Identity.getAuthorizationClient(context).clearToken(
                            ClearTokenRequest.builder()
                                .setToken(expired).build(),
                        ),
                        30,
                        TimeUnit.SECONDS,
                    )
                }
            }
            // This second attempt is not wrapped, so a second 401 propagates and there is at most
            // one retry.
            val renewed = authorize(context, false, email).accessToken
            backup(context, renewed)
        }
    }

    /**
     * Locks on the object, so backups from connect and backupAuthorized run one at a time within
     * the process and cannot both find no file and each create one.
     */
    @Synchronized
    private fun backup(context: Context, token: String?): Int {
        val accessToken = token?.takeIf { it.isNotBlank() } ?: error("Google did not grant qSMS Drive access.")
        return try {
            val id = findBackup(accessToken) ?: createBackup(accessToken)
            val count = uploadSnapshot(context, accessToken, id)
            // The success time is written only after the upload returns 2xx, and a success also
            // clears any earlier error.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(LAST, System.currentTimeMillis()).putString(ERROR, "").apply()
            count
        } catch (error: Exception) {
            // The error is recorded for status and then rethrown, so callers still see the
            // failure.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(ERROR, error.message ?: "Google Drive backup failed.").apply()
            throw error
        }
    }

    private fun findBackup(token: String): String? {
        // Matches only files named exactly FILE_NAME that are not in the trash.
        val query = "name = '$FILE_NAME' and trashed = false"
        val url = "$DRIVE_API?spaces=appDataFolder&q=${URLEncoder.encode(query, "UTF-8")}" +
            "&fields=files(id,name,modifiedTime)&orderBy=modifiedTime%20desc&pageSize=10"
        // A response without a files array counts as no match.
        val array = JSONObject(String(request(url, token), Charsets.UTF_8)).optJSONArray("files") ?: JSONArray()
        if (array.length() == 0) return null
        // Results are ordered newest first; only the first one is used.
        return array.getJSONObject(0).optString("id").takeIf { it.isNotBlank() }
    }

    /**
     * Making appDataFolder the parent puts the file in the hidden app-data space, which is the
     * space findBackup searches.
     */
    private fun createBackup(token: String): String {
        val metadata = JSONObject()
            .put("name", FILE_NAME)
            .put("mimeType", "application/json")
            .put("parents", JSONArray().put("appDataFolder"))
        // fields=id trims the response to the new file's id.
        val created = request("$DRIVE_API?fields=id", token, "POST", metadata.toString().toByteArray(Charsets.UTF_8))
        return JSONObject(String(created, Charsets.UTF_8)).optString("id")
            .takeIf { it.isNotBlank() } ?: error("Google Drive did not create the qSMS backup file.")
    }

    private fun uploadSnapshot(context: Context, token: String, fileId: String): Int {
        // A PATCH with uploadType=media on the upload endpoint replaces the file's content while
        // keeping its id.
        val connection = (URL("$UPLOAD_API/${encodePath(fileId)}?uploadType=media").openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 20_000
            readTimeout = 120_000
            doOutput = true
            // Chunked streaming lets the export go out without knowing its length or holding it
            // all in memory.
            setChunkedStreamingMode(64 * 1024)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // SmsStore writes directly into the upload stream.
            val exported = connection.outputStream.use { SmsStore.export(context, it) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // A null error stream becomes an empty body, so a 403 with no JSON yields "Google
                // Drive request failed (HTTP 403)."
                val body = (connection.errorStream?.use { it.readBytes() } ?: ByteArray(0))
                val message = runCatching {
                    JSONObject(String(body, Charsets.UTF_8)).optJSONObject("error")?.optString("message")
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Google Drive request failed (HTTP $code)."
                throw DriveHttpException(code, message)
            }
            connection.inputStream?.close()
            return exported
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadAndImport(context: Context, token: String, fileId: String): SmsImporter.Result {
        // alt=media returns the file's content instead of its metadata.
        val connection = (URL("$DRIVE_API/${encodePath(fileId)}?alt=media").openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                val body = (connection.errorStream?.use { it.readBytes() } ?: ByteArray(0))
                val message = runCatching {
                    JSONObject(String(body, Charsets.UTF_8)).optJSONObject("error")?.optString("message")
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Google Drive request failed (HTTP $code)."
                throw DriveHttpException(code, message)
            }
            // Streams straight from Drive into the importer without buffering the whole file.
            return connection.inputStream.use { SmsImporter.import(context, it) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Carries the HTTP code so backupAuthorized can single out 401; as an IllegalStateException it
     * is also caught by generic exception handlers.
     */
    class DriveHttpException(val code: Int, message: String) : IllegalStateException(message)

    /**
     * Reads the whole response into memory, which suits the small JSON metadata calls it serves.
     */
    private fun request(
        urlText: String,
        token: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String = "application/json",
    ): ByteArray {
        val connection = (URL(urlText).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
            }
        }
        return try {
            // The body must be fully written before responseCode is read, because reading the code
            // sends the request.
            body?.let { connection.outputStream.use { out -> out.write(it) } }
            val code = connection.responseCode
            // Error bodies come from errorStream, which may be null; that case is read as an empty
            // array.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                val message = runCatching {
                    JSONObject(String(bytes, Charsets.UTF_8)).optJSONObject("error")?.optString("message")
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Google Drive request failed (HTTP $code)."
                throw DriveHttpException(code, message)
            }
            bytes
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Both the periodic and one-off work wait for any connected network.
     */
    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Escapes the file id so it fits in the URL path.
     */
    private fun encodePath(value: String) = URLEncoder.encode(value, "UTF-8")
}
