/*
 * Handles the end of a conversation upload the same way whether it succeeded or failed: it starts
 * MessageSendingService with the given context and never reads the realm or the upload record.
 */
package ch.beekeeper.sdk.ui.services.upload.handlers

import android.content.Context
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.services.MessageSendingService
import io.realm.Realm

internal class ConversationUploadHandler : UploadHandler {

    override fun onUploadComplete(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        MessageSendingService.start(context)
    }

    override fun onUploadFailed(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        MessageSendingService.start(context)
    }

    companion object {
        /**
         * Origin string for conversation uploads.
         */
        const val ORIGIN = "conversation"
    }
}
