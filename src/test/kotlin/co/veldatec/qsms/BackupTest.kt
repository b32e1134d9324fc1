/*
 * Robolectric tests of backup export, import and cloud file backup through the Phone harness. pick
 * calls a method that opens a document picker, answers it with a Documents file, or null to
 * cancel, and runs until the call settles. imp feeds text straight to SmsImporter, and counts
 * builds the map the import call returns. Radio.deliver stores an incoming message for the tests
 * to export or back up.
 */
package co.veldatec.qsms

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import co.veldatec.qsms.phone.Documents
import co.veldatec.qsms.phone.Phone
import co.veldatec.qsms.phone.Radio
import co.veldatec.qsms.sms.CloudBackupWorker
import co.veldatec.qsms.sms.SmsImporter
import co.veldatec.qsms.sms.SmsStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Before fun start() { Phone.start() }

    private fun pick(method: String, name: String?) =
        Phone.call(method).also { Phone.answer(name?.let(Documents::uri)); Phone.run(5000) { it.settled } }
    private fun status() = Phone.call("getCloudBackupStatus").value as Map<*, *>
    private fun imp(text: String) = SmsImporter.import(Phone.app, text.byteInputStream())
    private fun counts(i: Int, s: Int, u: Int) = mapOf("imported" to i, "skipped" to s, "unreadable" to u)

    @Test fun exportWritesThePickedFileAndCancelGivesNull() {
        Radio.deliver("+15550001", "hello")
        // One delivered message gives an export count of 1.
        assertEquals(1, pick("exportBackup", "e.json").value)
        val json = JSONObject(Documents.file("e.json").readText())
        assertEquals("qSMS", json["app"])
        assertEquals("hello", json.getJSONArray("messages").getJSONObject(0)["body"])
        // A cancelled picker gives null instead of a count.
        assertNull(pick("exportBackup", null).value)
    }

    @Test fun importCountsNewDuplicateAndBrokenEntries() {
        Radio.deliver("+15550001", "hi")
        Documents.file("a.json").outputStream().use { SmsStore.export(Phone.app, it) }
        // Taking the exact stored date makes the first XML entry match the exported row.
        val date = JSONObject(Documents.file("a.json").readText()).getJSONArray("messages").getJSONObject(0)["date"]
        // The counts below need the store to be empty after this second start.
        Phone.start()
        Documents.file("b.xml").writeText("""<smses><sms address="+15550001" body="hi" date="$date" type="1"/>
            <sms address="+15550002" body="yo" date="2000" type="2" read="1"/><sms body="x" date="3"/></smses>""")
        assertEquals(counts(1, 0, 0), pick("importBackup", "a.json").value)
        // In b.xml the first entry matches the row just imported and is skipped, the second is
        // new, and the third has no address and is unreadable.
        assertEquals(counts(1, 1, 1), pick("importBackup", "b.xml").value)
        val threads = Phone.call("listThreads").value as List<*>
        // The imported inbox message stays unread (type 1); the sent one (type 2) has no unread.
        assertEquals(listOf(listOf("+15550001", 1, 1), listOf("+15550002", 0, 2)),
            threads.map { (it as Map<*, *>).let { t -> listOf(t["address"], t["unread"], t["lastType"]) } })
        assertTrue(Phone.run { "QSmsChanged" in Phone.events })
    }

    @Test fun cloudFileBackupNeedsATargetThenSchedulesAndWrites() {
        // Enabling fails with this message until a file has been chosen.
        assertEquals("Choose a cloud backup file first.", Phone.call("setCloudBackupEnabled", true).message)
        assertEquals("c.json", pick("chooseCloudBackupFile", "c.json").value)
        Phone.call("setCloudBackupEnabled", true)
        val wm = WorkManager.getInstance(Phone.app)
        for (w in listOf("periodic", "soon"))
            // Enabling queues two unique works, periodic and soon, and neither has finished.
            assertFalse(wm.getWorkInfosForUniqueWork("qsms_cloud_backup_$w").get().single().state.isFinished)
        Radio.deliver("+15550001", "hi")
        assertEquals(1, Phone.call("cloudBackupNow").value)
        assertTrue("\"hi\"" in Documents.file("c.json").readText())
        assertEquals("c.json", status()["destination"])
        assertTrue(status()["lastBackup"] as Double > 0)
    }

    @Test fun workerWritesTheFileAndRecordsExpiredAccess() = runBlocking {
        pick("chooseCloudBackupFile", "w.json")
        Phone.call("setCloudBackupEnabled", true)
        Radio.deliver("+15550001", "late")
        val worker = TestListenableWorkerBuilder<CloudBackupWorker>(Phone.app).build()
        assertEquals(Result.success(), worker.doWork())
        assertTrue("late" in Documents.file("w.json").readText())
        assertTrue(status()["lastBackup"] as Double > 0)
        Documents.refused += "w.json"
        // Once the file is refused, the worker fails and the status carries the expired-access
        // error.
        assertEquals(Result.failure(), worker.doWork())
        assertEquals("Cloud file access expired. Choose the backup file again.", status()["error"])
    }

    @Test fun importerTellsFormsApartAndRefusesOthers() {
        val m = """{"address":"1","body":"a","date":"""
        // The byte-order mark, newline and space are skipped, so "[" picks the JSON form.
        assertEquals(SmsImporter.Result(1, 0, 0), imp("\uFEFF\n [${m}1}]"))
        // Two objects on separate lines are read as NDJSON.
        assertEquals(SmsImporter.Result(2, 0, 0), imp("${m}2}\n${m}3}\n"))
        // CSV and empty input fail on the first character, the others as malformed or cut-short
        // JSON; all give the same message.
        for (bad in listOf("address,body\n1,a", "", "{address 1}", "[{"))
            assertEquals("This file is not a message backup that qSMS can read.",
                assertThrows(IllegalArgumentException::class.java) { imp(bad) }.message)
    }

    @Test fun importerSkipsStoredAndCountsUnreadable() {
        val e = """{"address":"1","body":"a","date":5"""
        // Types 1 and 2 are new rows; the third has no type, so it defaults to inbox (1) and
        // matches the first, and is skipped. Body "b" is new, making 3 imported. Missing address,
        // blank address, missing body, date "x" and the bare 7 are the 5 unreadable.
        assertEquals(SmsImporter.Result(3, 1, 5), imp("""[$e,"type":1},$e,"type":2},$e},
            {"address":"1","body":"b","date":5},{"body":"a","date":5},{"address":" ","body":"a","date":5},
            {"address":"1","date":5},{"address":"1","body":"a","date":"x"},7]"""))
    }
}
