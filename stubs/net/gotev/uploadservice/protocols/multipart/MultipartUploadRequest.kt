// Stand-in for the upload library's 4.x API (only 3.3, with another API, is served): a real
// multipart/form-data POST of the parameters and one file, on a background thread, with a
// notification per state from the config and the callbacks of every registered delegate.
package net.gotev.uploadservice.protocols.multipart

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.exceptions.UserCancelledUploadException
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.GlobalRequestObserver
import net.gotev.uploadservice.observer.request.RequestObserverDelegate

class MultipartUploadRequest(context: Context, private val serverUrl: String) {
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private var uploadId = UUID.randomUUID().toString()
    private val parameters = mutableListOf<Pair<String, String>>()
    private var filePath = ""
    private var fileParameter = "file"
    private var fileName: String? = null
    private var contentType: String? = null
    private var notificationConfig: ((Context, String) -> UploadNotificationConfig)? = null
    private var maxRetries = 0

    fun setUploadID(uploadId: String) = apply { this.uploadId = uploadId }

    fun addParameter(name: String, value: String) = apply { parameters += name to value }

    /**
     * The path is a file path or a content:// uri.
     */
    fun addFileToUpload(filePath: String, parameterName: String, fileName: String? = null, contentType: String? = null) = apply {
        this.filePath = filePath
        this.fileParameter = parameterName
        this.fileName = fileName
        this.contentType = contentType
    }

    fun setNotificationConfig(config: (context: Context, uploadId: String) -> UploadNotificationConfig) = apply { notificationConfig = config }

    fun setMaxRetries(maxRetries: Int) = apply { this.maxRetries = maxRetries }

    fun startUpload(): String {
        UploadService.running += uploadId
        val config = notificationConfig?.invoke(context, uploadId)
        // Runs the upload on a plain thread of this process, unlike the library, which runs each
        // upload inside its foreground UploadService and needs UploadServiceConfig.initialize to
        // have been called first.
        thread(name = "upload-$uploadId") { run(config) }
        return uploadId
    }

    private fun run(config: UploadNotificationConfig?) {
        var attempt = 0
        while (true) {
            try {
                val response = upload(config)
                onMainThread(config, config?.success) { onSuccess(context, UploadInfo(uploadId, 100), response) }
            } catch (e: UserCancelledUploadException) {
                onMainThread(config, config?.cancelled) { onError(context, UploadInfo(uploadId), e) }
            } catch (e: IOException) {
                // Retries at once, with no wait between attempts, unlike the library, whose retry
                // policy waits longer before each further retry.
                if (attempt++ < maxRetries) continue
                onMainThread(config, config?.error) { onError(context, UploadInfo(uploadId), e) }
            }
            break
        }
        UploadService.running -= uploadId
        UploadService.stopped -= uploadId
        onMainThread(config, null) { onCompleted(context, UploadInfo(uploadId, 100)) }
    }

    private fun upload(config: UploadNotificationConfig?): ServerResponse {
        val boundary = "----${UUID.randomUUID()}"
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setChunkedStreamingMode(BUFFER_SIZE)
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { output ->
            parameters.forEach { (name, value) ->
                output.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
            }
            output.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$fileParameter\"; filename=\"${fileName ?: File(filePath).name}\"\r\n" +
                    "Content-Type: ${contentType ?: "application/octet-stream"}\r\n\r\n").toByteArray())
            val total = if (filePath.startsWith("content://")) -1L else File(filePath).length()
            var sent = 0L
            openFile().use { input ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (UploadService.stopped.contains(uploadId)) throw UserCancelledUploadException()
                    output.write(buffer, 0, read)
                    sent += read
                    if (total > 0) {
                        val info = UploadInfo(uploadId, (sent * 100 / total).toInt())
                        onMainThread(config, config?.progress, info.progressPercent) { onProgress(context, info) }
                    }
                }
            }
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream).use { it.readBytes() }
        if (code >= 400) throw IOException("Upload failed with HTTP $code: ${String(body)}")
        return ServerResponse(code, body)
    }

    private fun openFile(): InputStream = if (filePath.startsWith("content://")) {
        context.contentResolver.openInputStream(Uri.parse(filePath))!!
    } else {
        File(filePath).inputStream()
    }

    private fun onMainThread(
        config: UploadNotificationConfig?,
        status: UploadNotificationStatusConfig?,
        progress: Int? = null,
        callback: RequestObserverDelegate.() -> Unit
    ) {
        mainHandler.post {
            if (config != null && status != null) notify(config, status, progress)
            GlobalRequestObserver.delegate?.callback()
        }
    }

    private fun notify(config: UploadNotificationConfig, status: UploadNotificationStatusConfig, progress: Int?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (status.autoClear) {
            notificationManager.cancel(uploadId.hashCode())
            return
        }
        // Every notification here uses the platform's upload icon, unlike the library, which takes
        // the icon from each status config.
        val builder = NotificationCompat.Builder(context, config.notificationChannelId)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(status.title)
            .setContentText(status.message)
            .setContentIntent(status.clickIntent)
            .setAutoCancel(status.clearOnAction)
            .setOngoing(progress != null)
            .setSilent(!config.isRingToneEnabled)
        progress?.let { builder.setProgress(100, it, false) }
        status.actions.forEach { builder.addAction(it.icon, it.title, it.intent) }
        notificationManager.notify(uploadId.hashCode(), builder.build())
    }

    private companion object {
        const val BUFFER_SIZE = 8192
    }
}
