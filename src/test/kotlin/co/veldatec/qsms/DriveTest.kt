/*
 * Tests Google Drive backup through the module's calls against a local Drive server. Before each
 * test it sets the account property, clears the server's files, restarts Phone and delivers one
 * message from +15550001. drive() makes a call that needs an account choice, checks that the call
 * waits, answers with an account Uri and runs Phone until the promise settles. content() reads the
 * one file stored for the account, and work() runs the backup worker directly.
 */
package co.veldatec.qsms

import android.net.Uri
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import co.veldatec.qsms.phone.DriveServer
import co.veldatec.qsms.phone.Phone
import co.veldatec.qsms.phone.Radio
import co.veldatec.qsms.sms.GoogleDriveBackupWorker
import com.google.android.gms.auth.api.identity.AuthorizationClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private val me = "me@example.com"

    @Before fun start() {
        System.setProperty("qsms.google.account", me)
        DriveServer.start()
        // The files map is cleared after start(), so content()'s single() sees only the uploads
        // from this test.
        DriveServer.files.clear()
        Phone.start()
        // Because of this message, a fresh connect reports backedUp 1 and later counts begin at 1.
        Radio.deliver("+15550001", "hi")
    }

    private fun drive(method: String) = Phone.call(method).also {
        // The call must still be pending here, which shows it waits for the account answer before
        // resolving.
        assertFalse(it.settled)
        Phone.answer(Uri.parse("account:me"))
        Phone.run(10_000) { it.settled }
    }
    /**
     * single() fails if a backup adds a second file instead of replacing the first, which the
     * backupNow test depends on.
     */
    private fun content() = String(DriveServer.files[me]!!.single().content)
    private fun status() = Phone.call("getGoogleDriveBackupStatus").value as Map<*, *>
    // Tasks.await refuses the main thread, which is the test's.
    private fun work() = runBlocking(Dispatchers.IO) {
        TestListenableWorkerBuilder<GoogleDriveBackupWorker>(Phone.app).build().doWork()
    }

    @Test fun connectSavesTheAccountEnablesAndUploads() {
        // backedUp 1 counts only the message delivered in start().
        assertEquals(mapOf("account" to me, "backedUp" to 1), drive("connectGoogleDriveBackup").value)
        assertTrue("\"hi\"" in content())
        assertEquals(true, status()["enabled"])
    }

    @Test fun enablingNeedsAnAccountAndDisablingCancelsWork() {
        // Before any account is connected, enabling is refused with this message.
        assertEquals("Choose a Google account first.", Phone.call("setGoogleDriveBackupEnabled", true).message)
        drive("connectGoogleDriveBackup")
        Phone.call("setGoogleDriveBackupEnabled", false)
        assertEquals(false, status()["enabled"])
        val wm = WorkManager.getInstance(Phone.app)
        for (w in listOf("periodic", "soon"))
            // Disabling must cancel both unique works, qsms_drive_backup_periodic and
            // qsms_drive_backup_soon.
            assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("qsms_drive_backup_$w").get().single().state)
    }

    @Test fun backupNowReplacesTheFileAndRetriesARevokedToken() {
        drive("connectGoogleDriveBackup")
        Radio.deliver("+15550002", "yo")
        // 2 is the start() message plus "yo".
        assertEquals(2, Phone.call("googleDriveBackupNow").value)
        assertTrue("\"yo\"" in content())
        // This drops the token entry mapped to the account, so the next backup must get a new
        // token and still upload all 3 messages.
        AuthorizationClient.tokens.values.remove(me)
        Radio.deliver("+15550003", "late")
        assertEquals(3, Phone.call("googleDriveBackupNow").value)
        assertTrue("\"late\"" in content())
    }

    @Test fun restoreBringsMessagesBackOrSaysNoBackup() {
        drive("connectGoogleDriveBackup")
        // Restarting Phone before the restore is expected to leave no local copy, so imported 1
        // and skipped 0 show the backed-up message coming back as new.
        Phone.start()
        assertEquals(mapOf("imported" to 1, "skipped" to 0, "unreadable" to 0), drive("restoreGoogleDriveBackup").value)
        assertEquals(1, (Phone.call("listThreads").value as List<*>).size)
        DriveServer.files.clear()
        // With the server's files cleared, the restore is expected to reject with this message
        // rather than import nothing.
        assertEquals("No qSMS backup was found in that Google account.", drive("restoreGoogleDriveBackup").message)
    }

    @Test fun workerSucceedsWhenOffUploadsWhenOnAndRecordsFailure() {
        // With backup never connected, the worker still reports success.
        assertEquals(Result.success(), work())
        drive("connectGoogleDriveBackup")
        Radio.deliver("+15550002", "yo")
        assertEquals(Result.success(), work())
        assertTrue("\"yo\"" in content())
        // Drive answers 404 to every call under another root.
        System.setProperty("qsms.drive.url", DriveServer.start() + "/gone")
        // A failed upload asks WorkManager to retry, and the status map records a non-empty error.
        assertEquals(Result.retry(), work())
        assertTrue((status()["error"] as String).isNotEmpty())
    }
}
