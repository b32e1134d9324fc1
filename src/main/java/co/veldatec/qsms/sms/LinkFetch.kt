/*
 * Fetches an http or https page and builds a preview object of its final URL, title, description,
 * image and site name. fetch checks the link with web, then handles up to six responses, following
 * redirects itself, checking the status and content type, and reading at most about MAX_BYTES of
 * the body in the declared charset. It hands that text and the final URL to parse, which pulls
 * values from meta tags, preferring Open Graph ones. A non-web link raises
 * IllegalArgumentException; load failures raise IOException with a message fit to show the user.
 */
package co.veldatec.qsms.sms

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/** The link preview: a web page's title, description, image and site name. */
object LinkFetch {
    /**
     * The read loop stops only once this is reached, so up to one buffer (8191 bytes) more can be
     * kept.
     */
    private const val MAX_BYTES = 512 * 1024
    private val metaTag = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * Only quoted values match, in double or single quotes; an unquoted value is not seen.
     */
    private val attr = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
    private val titleTag = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    fun fetch(context: Context, url: String): JSONObject {
        // Hops 0..5 allow six responses; if every one of them is a redirect, the loop ends at the
        // throw below.
        var target = web(url.trim()) ?: throw IllegalArgumentException("Only web links can be previewed.")
        // HttpURLConnection follows same-protocol redirects itself; http<->https ones are followed here.
        for (hop in 0..5) {
            val conn = target.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try {
                // Any failure to connect or read the status becomes the same user-facing
                // IOException.
                val code = runCatching { conn.responseCode }
                    .getOrElse { throw IOException("That page could not be loaded.", it) }
                if (code in 300..399) {
                    // A relative Location is resolved against the current address; a target that
                    // is not http or https gives null and fails here.
                    target = conn.getHeaderField("Location")?.let { web(URL(conn.url, it).toString()) }
                        ?: throw IOException("That page could not be loaded.")
                    continue
                }
                if (code !in 200..299) throw IOException("That page could not be loaded (error $code).")
                val type = conn.contentType.orEmpty()
                // A missing content type is let through; only a declared non-HTML type is refused.
                if (type.isNotEmpty() && !type.contains("html", true)) throw IOException("That link is not a web page.")
                // For example "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1; no charset
                // gives null, Charset.forName fails, and UTF-8 is used.
                val charset = Regex("charset=\"?([\\w.:-]+)", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1)
                val html = String(read(conn), runCatching { Charset.forName(charset) }.getOrDefault(Charsets.UTF_8))
                // conn.url is the address after the redirects followed.
                return parse(conn.url, html)
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("That link redirects too many times.")
    }

    private fun web(url: String): URL? =
        runCatching { URL(url) }.getOrNull()?.takeIf { it.protocol == "http" || it.protocol == "https" }

    // Reads about MAX_BYTES at most; the head, where the tags are, comes first.
    private fun read(conn: HttpURLConnection): ByteArray = conn.inputStream.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var n = 0
        while (out.size() < MAX_BYTES && input.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
        out.toByteArray()
    }

    private fun parse(url: URL, html: String): JSONObject {
        val metas = metaTag.findAll(html).map { tag ->
            attr.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2] + it.groupValues[3] }
        }.toList()
        // The first tag whose property or name equals the key, ignoring case, wins; an empty
        // content counts as absent.
        fun meta(key: String) = metas.firstOrNull { it["property"].equals(key, true) || it["name"].equals(key, true) }
            ?.get("content")?.let(::clean)?.ifEmpty { null }
        val title = meta("og:title") ?: titleTag.find(html)?.groupValues?.get(1)?.let(::clean)?.ifEmpty { null }
        // A relative image path is resolved against the page's final URL.
        val image = meta("og:image")?.let { runCatching { URL(url, it).toString() }.getOrNull() }
        return JSONObject()
            .put("url", url.toString())
            .put("title", title ?: JSONObject.NULL)
            .put("description", (meta("og:description") ?: meta("description")) ?: JSONObject.NULL)
            .put("image", image ?: JSONObject.NULL)
            .put("siteName", meta("og:site_name") ?: url.host)
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun clean(s: String): String = s.replace(Regex("\\s+"), " ").trim()
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&")
}
