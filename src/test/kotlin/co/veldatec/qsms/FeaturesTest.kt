/*
 * Tests platform-facing features: the default-SMS role request and its settings intents, the OTP
 * overlay popup, link previews fetched over HTTP, the SIM list and OTP code detection. Each test
 * restarts Phone. action() removes the last intent Phone recorded as started, so each check sees
 * the intent from the call just made.
 */
package co.veldatec.qsms

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipboardManager
import android.net.Uri
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import co.veldatec.qsms.phone.Phone
import co.veldatec.qsms.phone.PhoneDatabases
import co.veldatec.qsms.phone.Radio
import co.veldatec.qsms.sms.OtpCode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    @Before fun start() { Phone.start() }

    /**
     * removeLastOrNull gives null when the call started nothing, which the check after a third
     * requestDefault depends on.
     */
    private fun action() = Phone.started.removeLastOrNull()?.action

    @Test fun requestDefaultAsksOnlyWithoutTheRole() {
        val declined = Phone.call("requestDefault")
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, action())
        // A null answer counts as declined and resolves false. The later Uri.EMPTY answer counts
        // as granted, after which isDefault is true and requestDefault resolves at once without an
        // intent.
        assertTrue(Phone.answer(null))
        assertEquals(false, declined.value)
        val p = Phone.call("requestDefault")
        assertFalse(p.settled)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, action())
        assertTrue(Phone.answer(Uri.EMPTY))
        assertEquals(true, p.value)
        assertEquals(true, Phone.call("isDefault").value)
        assertEquals(true, Phone.call("requestDefault").value)
        assertNull(action())
        assertEquals(true, Phone.call("openSettings", "defaultApps").value)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, action())
        Phone.call("openSettings", "appInfo")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action())
    }

    @Test fun otpPopupShowsCodesOnlyWhenAllowed() {
        // The shadow window manager lists views added as windows. popups() reads each LinearLayout
        // window's first two TextViews, title then code.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(Phone.app.getSystemService(WindowManager::class.java))
        fun popups() = wm.views.filterIsInstance<LinearLayout>()
            .map { v -> (0..1).map { (v.getChildAt(it) as TextView).text.toString() } }
        assertEquals(false, Phone.call("canDrawOverlays").value)
        assertEquals(true, Phone.call("openOverlaySettings").value)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, action())
        // Without overlay permission the preview resolves false instead of showing a popup.
        assertEquals(false, Phone.call("previewOtpPopup").value)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, Phone.call("canDrawOverlays").value)
        Phone.call("previewOtpPopup")
        Phone.run { popups().isNotEmpty() }
        // The preview popup shows the fixed title and code asserted here.
        assertEquals(listOf(listOf("qSMS preview", "482913")), popups())
        // Copy puts the code on the clipboard and closes the popup.
        val popup = wm.views.filterIsInstance<LinearLayout>().single()
        (popup.getChildAt(2) as LinearLayout).getChildAt(0).performClick()
        val cm = Phone.app.getSystemService(ClipboardManager::class.java)
        // The copy button is the first child of the popup's third child, a row LinearLayout.
        assertEquals("482913", cm.primaryClip!!.getItemAt(0).text)
        PhoneDatabases.addContact("Ana", "+15550123")
        Radio.deliver("+15550123", "Your code is 482913")
        Radio.deliver("+15550123", "See you at 5 by the shipping dock")
        // The list holds only Ana's popup: the copy closed the preview, and the second message
        // produced none.
        assertEquals(listOf(listOf("Ana", "482913")), popups())
    }

    @Test fun linkPreviewReadsOgTagsOfWebLinksOnly() {
        // Port 0 lets the OS choose a free port, which base reads back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /a redirects to /p, so a url of /p in the result shows the redirect was followed.
        server.createContext("/a") { it.responseHeaders.add("Location", "/p"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/p") { ex ->
            val b = ("<html><head><title>Old</title><meta property=\"og:title\" content=\"Fox &amp; Co\">" +
                "<meta name=\"description\" content=\"Fresh news\"><meta property=\"og:image\" content=\"/i.png\">" +
                "</head><body>Hi</body></html>").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Threads alive before the fetch are recorded so that only the pool threads it created are
        // checked later.
        val before = Thread.getAllStackTraces().keys
        try {
            // Expected: og:title wins over <title>, &amp; is decoded, the description comes from
            // name="description", the relative og:image resolves against base, and siteName is the
            // host.
            val page = JSONObject().put("url", "$base/p").put("title", "Fox & Co").put("description", "Fresh news")
                .put("image", "$base/i.png").put("siteName", "127.0.0.1")
            assertEquals(page.toString(), Phone.call("fetchLinkPage", "$base/a").value)
        } finally {
            server.stop(0)
        }
        // A non-web scheme is rejected with code link_error.
        assertEquals("link_error", Phone.call("fetchLinkPage", "ftp://127.0.0.1/a").code)
        // The link threads end with the module.
        val linkThreads = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") && it !in before }
        Phone.module.invalidate()
        linkThreads.forEach { it.join(5_000) }
        // isNotEmpty guards the check, since an empty list would pass none() without proving
        // anything.
        assertTrue(linkThreads.isNotEmpty() && linkThreads.none { it.isAlive })
    }

    @Test fun simsListActiveFirstWithTypedNumbers() {
        val sm = shadowOf(Phone.app.getSystemService(SubscriptionManager::class.java))
        // Each SIM's slot index is its id minus one.
        fun sim(id: Int) = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).buildSubscriptionInfo()
        fun sims() = (Phone.call("getSims").value as List<*>).map { (it as Map<*, *>).let { m -> "${m["subId"]} ${m["active"]} ${m["number"]}" } }
        assertEquals(listOf("1 true ${Phone.SIM_NUMBER}"), sims())
        sm.setActiveSubscriptionInfoList(listOf(sim(1), sim(2)))
        sm.setPhoneNumber(1, "")
        assertEquals(listOf("1 true ${Phone.SIM_NUMBER}", "2 true "), sims())
        sm.setActiveSubscriptionInfoList(listOf(sim(2)))
        // The number is given with spaces and stored trimmed. The inactive SIM 1 then lists after
        // the active SIM 2, with active false.
        assertNull(Phone.call("setSimNumber", 1, " +15550199 ").code)
        assertEquals(listOf("2 true ", "1 false +15550199"), sims())
        // An id that matches no SIM is rejected.
        assertEquals("Unknown SIM", Phone.call("setSimNumber", 9, "1").message)
        shadowOf(Phone.app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        sm.setActiveSubscriptionInfoList(listOf(sim(1)))
        // With READ_PHONE_STATE denied, the list is expected to stay as last read, even though the
        // active SIMs changed.
        assertEquals(listOf("2 true ", "1 false +15550199"), sims())
    }

    @Test fun otpCodeIsAStandaloneRunBesideACodeWord() {
        // A four-digit run after a code word is found. The ten-digit phone number is passed over
        // for the six-digit run next to "verification". Digits with no code word, or a code word
        // with no digits, give null.
        assertEquals("4829", OtpCode.find("Your OTP: 4829."))
        assertEquals("482913", OtpCode.find("Call 5550123456 about verification 482913"))
        assertNull(OtpCode.find("Order 482913 is shipping"))
        assertNull(OtpCode.find("Your PIN was changed"))
    }
}
