// Stand-in for Google Drive's REST API: a local HTTP server doing the four calls GoogleDriveBackup
// makes, on files kept in memory per Google account. Tokens are checked against the sign-in stand-in.
package co.veldatec.qsms.phone

import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONArray
import org.json.JSONObject

object DriveServer {
    class File(val id: String, val name: String, var modified: Instant, var content: ByteArray)

    // Each account's files, for tests to look into.
    val files = ConcurrentHashMap<String, MutableList<File>>()

    private val url by lazy {
        // The JDK's HttpURLConnection refuses PATCH and a phone's sends it, so OkHttp's takes over
        // http URLs. A JVM takes that factory only once, so a property marks it across class loaders.
        if (System.getProperty("qsms.okhttp") == null) {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            System.setProperty("qsms.okhttp", "on")
        }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    /** Starts the server once and points the app's Drive calls at it; returns its base URL. */
    fun start(): String = url.also { System.setProperty("qsms.drive.url", it) }

    private fun handle(exchange: HttpExchange) {
        // The body is read first so the client finishes sending before any answer.
        val body = exchange.requestBody.readBytes()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let { AuthorizationClient.tokens[it] }
            ?: return fail(exchange, 401, "Request had invalid authentication credentials.")
        val mine = files.getOrPut(account) { mutableListOf() }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = exchange.requestURI.path
        val id = path.substringAfterLast("/")
        when {
            path == "/drive/v3/files" && exchange.requestMethod == "GET" -> {
                val name = Regex("name = '([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val found = mine.filter { it.name == name }.sortedByDescending { it.modified }
                    .take(query["pageSize"]?.toInt() ?: 100)
                    .map { JSONObject().put("id", it.id).put("name", it.name).put("modifiedTime", it.modified.toString()) }
                send(exchange, 200, JSONObject().put("files", JSONArray(found)).toString().toByteArray())
            }
            path == "/drive/v3/files" && exchange.requestMethod == "POST" -> {
                val file = File(UUID.randomUUID().toString(), JSONObject(String(body)).getString("name"), Instant.now(), ByteArray(0))
                mine.add(file)
                send(exchange, 200, JSONObject().put("id", file.id).toString().toByteArray())
            }
            else -> {
                val file = mine.find { it.id == id } ?: return fail(exchange, 404, "File not found: $id.")
                if (path.startsWith("/upload/drive/v3/files/") && exchange.requestMethod == "PATCH" && query["uploadType"] == "media") {
                    file.content = body
                    file.modified = Instant.now()
                    send(exchange, 200, JSONObject().put("id", file.id).toString().toByteArray())
                } else if (path.startsWith("/drive/v3/files/") && query["alt"] == "media") {
                    send(exchange, 200, file.content)
                } else {
                    fail(exchange, 400, "This request is not supported.")
                }
            }
        }
    }

    private fun fail(exchange: HttpExchange, code: Int, message: String) =
        send(exchange, code, JSONObject().put("error", JSONObject().put("message", message)).toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
