/*
 * get returns the raw body text, and post parses the body as a JSON object. Both go through
 * request, which runs on the calling thread.
 */
package ch.beekeeper.sdk.core.network

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking JSON calls to the backend, whose base URL is the app setting BASE_URL.
 */
class ApiClient @Inject constructor(context: Context) {

    private val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

    fun get(path: String): String = request("GET", path, null)

    fun post(path: String, body: JSONObject): JSONObject = JSONObject(request("POST", path, body.toString()))

    private fun request(method: String, path: String, body: String?): String {
        val connection = URL(settings.getString(BASE_URL, null) + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written before responseCode is read, since reading the code sends the
            // request.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // Error bodies come from errorStream, because inputStream throws for status 400 and above.
        val answer = (if (code < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
        // The exception message carries the method, path, status and error body.
        if (code >= 400) throw IOException("$method $path failed with HTTP $code: $answer")
        return answer
    }

    companion object {
        const val SETTINGS = "settings"
        const val BASE_URL = "base_url"
    }
}

/**
 * Lists a JSONArray's elements as objects; throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
