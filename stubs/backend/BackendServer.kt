// Stand-in for the app's backend: its REST server and the S3-style upload target, on 127.0.0.1 at
// a free port, with in-memory state. Every answer is computed from what was sent to it or seeded
// through its Kotlin calls. The app reaches it through the base-URL setting (see ApiClient).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class BackendServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicLong(1000)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Files stored by the upload target, by key. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** Registered files and media, by id. */
    val registered = ConcurrentHashMap<Long, JSONObject>()
    /** Legacy chat messages posted, in order. */
    val messages = CopyOnWriteArrayList<JSONObject>()

    /** What the upload target answers: a Key, no Key, or an HTTP error. */
    enum class UploadAnswer { KEY, NO_KEY, ERROR }
    @Volatile var uploadAnswer = UploadAnswer.KEY

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                val (status, body) = route(exchange)
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                exchange.sendResponseHeaders(500, -1)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val body = exchange.requestBody.readBytes()
        val post = exchange.requestMethod == "POST"
        return when {
            post && path == listOf("upload") -> upload(exchange.requestHeaders.getFirst("Content-Type"), body)
            post && path == listOf("api", "file_uploads", "token") -> 200 to token(JSONObject(String(body)))
            post && path == listOf("api", "files") -> register(JSONObject(String(body)), medium = false)
            post && path == listOf("api", "media") -> register(JSONObject(String(body)), medium = true)
            post && path.size == 4 && path.take(2) == listOf("api", "conversations") && path[3] == "messages" ->
                postMessage(path[2].toInt(), JSONObject(String(body)))
            else -> 404 to "{}"
        }
    }

    private fun token(request: JSONObject): String = JSONObject()
        .put("upload_url", "$baseUrl/upload")
        .put("form_data", JSONArray()
            .put(JSONObject().put("name", "key").put("value", "uploads/${request.getString("usage_type").lowercase()}/${ids.incrementAndGet()}"))
            .put(JSONObject().put("name", "Content-Type").put("value", request.optString("mime_type")))
        ).toString()

    /** Stores the file part under the key form field and answers as an S3 POST does. */
    private fun upload(contentType: String, body: ByteArray): Pair<Int, String> {
        if (uploadAnswer == UploadAnswer.ERROR) return 500 to "<Error><Code>InternalError</Code></Error>"
        val boundary = contentType.substringAfter("boundary=")
        val fields = String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
        val key = fields.getValue("key")
        uploads[key] = fields.getValue("file").toByteArray(Charsets.ISO_8859_1)
        val keyElement = if (uploadAnswer == UploadAnswer.KEY) "<Key>$key</Key>" else ""
        return 201 to "<PostResponse><Location>$baseUrl/$key</Location>$keyElement</PostResponse>"
    }

    private fun register(request: JSONObject, medium: Boolean): Pair<Int, String> {
        val key = request.getString("key")
        val file = uploads[key] ?: return 400 to JSONObject().put("error", "unknown key $key").toString()
        val id = ids.incrementAndGet()
        val answer = JSONObject(request.toString())
            .put("id", id)
            .put("url", "$baseUrl/$key")
            .put("size", file.size)
            .put("medium", medium)
        registered[id] = answer
        return 201 to answer.toString()
    }

    /** Saves a legacy chat message; its attachment flags come from the registered file it names. */
    private fun postMessage(conversationId: Int, request: JSONObject): Pair<Int, String> {
        val attachment = registered[request.optLong("attachment_id")]
        val usageType = attachment?.getString("usage_type")
        val text = request.optString("text")
        val message = JSONObject(request.toString())
            .put("id", ids.incrementAndGet())
            .put("conversation_id", conversationId)
            .put("created", System.currentTimeMillis())
            .put("contains_files", usageType == "FILE_ATTACHMENT")
            .put("contains_photos", usageType == "IMAGE")
            .put("contains_voice_recordings", usageType == "VOICE_RECORDING")
            .put("mentions", JSONArray(Regex("@(\\w+)").findAll(text).map { it.groupValues[1] }.toList()))
            .put("link_count", Regex("https?://").findAll(text).count())
        messages += message
        return 201 to message.toString()
    }
}
