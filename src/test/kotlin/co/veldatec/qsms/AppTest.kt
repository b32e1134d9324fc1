/*
 * Robolectric tests that drive the app through the Phone harness, started before each test. They
 * check that startup makes exactly one notification channel and registers the QSms module once,
 * even across a second start, that copyText reaches the clipboard, and that thread flags stay out
 * of the settings map.
 */
package co.veldatec.qsms

import android.app.NotificationManager
import android.content.ClipboardManager
import co.veldatec.qsms.phone.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before fun start() { Phone.start() }

    @Test fun startGivesJsTheModuleOnceBesideTheChannel() {
        val nm = Phone.app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.notificationChannels.singleOrNull())
        val module = Phone.module
        // A second activity starts the same host, which keeps its modules.
        Phone.start()
        assertEquals(listOf("QSms"), Phone.react.nativeModules.keys.toList())
        assertEquals(module, Phone.module)
    }

    @Test fun copyTextPutsTheTextOnTheClipboard() {
        Phone.call("copyText", "482913")
        val cm = Phone.app.getSystemService(ClipboardManager::class.java)
        assertEquals("482913", cm.primaryClip!!.getItemAt(0).text)
    }

    @Test fun settingsKeepOnlyTheirOwnKeys() {
        Phone.call("setThreadFlag", 4, "pinned", true)
        Phone.call("setSetting", "theme", "dark")
        // The pinned flag set above must not appear among the settings.
        assertEquals(mapOf("theme" to "dark"), Phone.call("getSettings").value)
    }
}
