/*
 * A stand-in for the update server, for the tests and for starting the app by hand; it is not part
 * of the app. It listens on 127.0.0.1 and serves, from the folder it is given, GET
 * <root>latest.json and GET <root>MyMAX-<n>.apk as the files stand there; whatever else is asked,
 * or is not in the folder, gets a 404. writeFeed writes a folder's latest.json for an APK file.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateFeedServer(private val folder: File) {
    private var server: HttpServer? = null

    var port = 0
        private set

    /** The feed root, to store under ApkUpdates.FEED_URL_KEY. */
    val root get() = "http://127.0.0.1:$port/updates/"

    /** Starts listening; port 0 takes any free port. */
    fun start(port: Int = 0): UpdateFeedServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/updates/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.removePrefix("/updates/")
                val file = File(folder, name)
                val served = name == "latest.json" || name.matches(Regex("MyMAX-\\d+\\.apk"))
                if (it.requestMethod != "GET" || !served || !file.isFile) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    it.responseBody.use { out -> file.inputStream().use { input -> input.copyTo(out) } }
                }
            }
        }
        s.start()
        server = s
        this.port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/** Writes folder/latest.json for apk, as the server publishes a release of build versionCode. */
fun writeFeed(folder: File, apk: File, versionCode: Int, notes: String, notesEn: String, hash: String = sha256(apk)) {
    val feed = JSONObject().put("versionCode", versionCode).put("size", apk.length()).put("sha256", hash)
        .put("notes", notes).put("notesEn", notesEn)
    File(folder, "latest.json").writeText(feed.toString())
}
