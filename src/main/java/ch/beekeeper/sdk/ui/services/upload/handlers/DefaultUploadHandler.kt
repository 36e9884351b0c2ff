/*
 * Reports upload results inside the app through LocalBroadcastManager. Completion and failure each
 * send an Intent carrying only the matching FileUploadService action, with no extras about the
 * upload. The realm and upload record arguments go unused.
 */
package ch.beekeeper.sdk.ui.services.upload.handlers

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.services.upload.FileUploadService
import io.realm.Realm

internal class DefaultUploadHandler : UploadHandler {

    override fun onUploadComplete(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        sendBroadcast(context, FileUploadService.BROADCAST_ACTION_UPLOAD_COMPLETED)
    }

    override fun onUploadFailed(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        sendBroadcast(context, FileUploadService.BROADCAST_ACTION_UPLOAD_FAILED)
    }

    /**
     * Local broadcasts stay in this process, so receivers must register with LocalBroadcastManager
     * rather than through the Context.
     */
    private fun sendBroadcast(context: Context, action: String) {
        LocalBroadcastManager
            .getInstance(context)
            .sendBroadcast(Intent(action))
    }
}
