// Stand-in for the upload library's 4.x API: stops running uploads by their id.
package net.gotev.uploadservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

object UploadService {
    internal val stopped = ConcurrentHashMap.newKeySet<String>()
    internal val running = ConcurrentHashMap.newKeySet<String>()

    /**
     * The running upload with this id ends with UserCancelledUploadException.
     */
    fun stopUpload(uploadId: String) {
        if (running.contains(uploadId)) stopped += uploadId
    }
}

/**
 * Receives the notification's cancel action (see getCancelUploadIntent).
 */
class UploadActionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UploadService.stopUpload(intent.getStringExtra(EXTRA_UPLOAD_ID)!!)
    }

    companion object {
        const val EXTRA_UPLOAD_ID = "uploadId"
    }
}
