// Stand-in for the app's backend: its REST server and the S3-style upload target, on 127.0.0.1 at
// a free port, with in-memory state. Every answer is computed from what was sent to it or seeded
// through its Kotlin calls. The app reaches it through the base-URL setting (see ApiClient).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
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

    /** Chats by id ({id, archived, user_ids, group_chat_id}) and their messages, oldest first. */
    val chats = ConcurrentHashMap<String, JSONObject>()
    val chatMessages = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Display names of profiles and names of group chats, by id. */
    val profiles = ConcurrentHashMap<String, String>()
    val groupChats = ConcurrentHashMap<String, String>()
    /** Every request's method, path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Seeds a chat with count messages from sender: stanza ids "<chatId>-1" (oldest) to "<chatId>-<count>". */
    fun addChat(id: String, count: Int, sender: String, archived: Boolean = false, groupChatId: String? = null) {
        chats[id] = JSONObject().put("id", id).put("archived", archived).put("user_ids", JSONArray(listOf(sender))).put("group_chat_id", groupChatId)
        chatMessages[id] = CopyOnWriteArrayList((1..count).map {
            JSONObject().put("stanza_id", "$id-$it").put("created", it * 1000L).put("sender", sender).put("body", "message $it")
        })
    }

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
        val query = exchange.requestURI.query.orEmpty().split("&").filter { it.contains("=") }.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        return when {
            post && path == listOf("upload") -> upload(exchange.requestHeaders.getFirst("Content-Type"), body)
            post && path == listOf("api", "file_uploads", "token") -> 200 to token(JSONObject(String(body)))
            post && path == listOf("api", "files") -> register(JSONObject(String(body)), medium = false)
            post && path == listOf("api", "media") -> register(JSONObject(String(body)), medium = true)
            post && path.size == 4 && path.take(2) == listOf("api", "conversations") && path[3] == "messages" ->
                postMessage(path[2].toInt(), JSONObject(String(body)))
            !post && path == listOf("api", "inbox") -> 200 to inbox(query.getValue("archive").toBoolean(), query.getValue("limit").toInt())
            !post && path.size == 4 && path.take(2) == listOf("api", "chats") && path[3] == "messages" ->
                200 to messagesBefore(path[2], query.getValue("limit").toInt(), query["before"])
            !post && path.size == 4 && path.take(2) == listOf("api", "chats") && path[3] == "mention_suggestions" ->
                200 to mentionSuggestions(query.getValue("query"), query.getValue("offset").toInt(), query.getValue("limit").toInt())
            !post && path == listOf("api", "profiles") -> 200 to named(profiles, query.getValue("ids"), "display_name")
            !post && path == listOf("api", "group_chats") -> 200 to named(groupChats, query.getValue("ids"), "name")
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

    /** The chats with the newest message first, each with the stanza id of that message. */
    private fun inbox(archive: Boolean, limit: Int): String = JSONArray(
        chats.values.filter { it.getBoolean("archived") == archive }
            .sortedByDescending { chatMessages.getValue(it.getString("id")).lastOrNull()?.getLong("created") ?: 0 }
            .take(limit)
            .map { JSONObject(it.toString()).put("chat_id", it.getString("id")).put("message_stanza_id", chatMessages.getValue(it.getString("id")).lastOrNull()?.getString("stanza_id")) }
    ).toString()

    private fun messagesBefore(chatId: String, limit: Int, beforeStanzaId: String?): String {
        val messages = chatMessages.getValue(chatId)
        val before = messages.takeWhile { it.getString("stanza_id") != beforeStanzaId }
        return JSONObject().put("messages", JSONArray(before.takeLast(limit))).put("has_more", before.size > limit).toString()
    }

    private fun named(names: Map<String, String>, ids: String, nameKey: String): String =
        JSONArray(ids.split(",").filter { names.containsKey(it) }.map { JSONObject().put("id", it).put(nameKey, names[it]) }).toString()

    /** The profiles whose name contains the query, by name, one page of them. */
    private fun mentionSuggestions(query: String, offset: Int, limit: Int): String {
        val matches = profiles.entries.filter { it.value.contains(query, ignoreCase = true) }.sortedBy { it.value }
        val page = matches.drop(offset).take(limit).map { JSONObject().put("id", it.key).put("display_name", it.value) }
        return JSONObject().put("profiles", JSONArray(page)).put("has_more", matches.size > offset + limit).toString()
    }
}
