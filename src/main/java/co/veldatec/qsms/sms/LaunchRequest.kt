package co.veldatec.qsms.sms

import android.content.Intent
import android.net.Uri

/** What MainActivity was opened for, held until JS asks for it once. */
object LaunchRequest {
    const val EXTRA_THREAD_ID = "co.veldatec.qsms.THREAD_ID"
    const val EXTRA_ADDRESS = "co.veldatec.qsms.ADDRESS"

    data class Launch(val threadId: Long?, val address: String?, val body: String?)

    private var pending: Launch? = null
    private var auth: String? = null

    @Synchronized
    fun capture(intent: Intent): Boolean {
        val action = intent.action
        // The part after "sms:" or "smsto:", still encoded so that a "?" in the body is not split on.
        val ssp = intent.data?.takeIf { it.scheme == "sms" || it.scheme == "smsto" }?.encodedSchemeSpecificPart
        pending = when {
            // A notification tap: the thread id is -1 when only the address is known.
            intent.hasExtra(EXTRA_ADDRESS) -> Launch(
                intent.getLongExtra(EXTRA_THREAD_ID, -1).takeIf { it >= 0 },
                intent.getStringExtra(EXTRA_ADDRESS), null)
            ssp != null && (action == Intent.ACTION_SENDTO || action == Intent.ACTION_VIEW) -> {
                val parts = ssp.split('?', limit = 2)
                val query = parts.getOrNull(1)?.split('&')?.firstOrNull { it.startsWith("body=") }
                Launch(null, Uri.decode(parts[0]).ifBlank { null },
                    intent.getStringExtra("sms_body")
                        ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                        ?: query?.let { Uri.decode(it.substring(5)) })
            }
            action == Intent.ACTION_SEND && intent.type == "text/plain" ->
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { Launch(null, null, it.toString()) }
            else -> null
        } ?: return false
        return true
    }

    @Synchronized
    fun consume(): Launch? = pending.also { pending = null }

    @Synchronized
    fun captureAuth(intent: Intent): Boolean {
        auth = intent.dataString?.takeIf { intent.action == Intent.ACTION_VIEW && it.startsWith("qsms://auth") }
            ?: return false
        return true
    }

    @Synchronized
    fun consumeAuth(): String? = auth.also { auth = null }
}
