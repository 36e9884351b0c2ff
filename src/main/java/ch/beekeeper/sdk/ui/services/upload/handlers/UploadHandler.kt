/*
 * Defines the per-origin upload callbacks with defaults that do nothing: both events are no-ops,
 * there is no click intent, and every title is a generic string resource. Implementations override
 * only what differs, as PostUploadHandler does for the in-progress title and the click intent.
 */
package ch.beekeeper.sdk.ui.services.upload.handlers

import android.app.PendingIntent
import android.content.Context
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.R
import io.realm.Realm

internal interface UploadHandler {

    fun onUploadComplete(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) = Unit

    fun onUploadFailed(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) = Unit

    fun getNotificationClickIntent(context: Context, realm: Realm, fileUpload: FileUploadRealmModel): PendingIntent? = null

    fun getUploadInProgressNotificationTitle(context: Context, fileUpload: FileUploadRealmModel): String =
        context.getString(R.string.notification_title_uploading_files)

    fun getUploadErrorNotificationTitle(context: Context, fileUpload: FileUploadRealmModel): String =
        context.getString(R.string.notification_title_uploading_files_failed)

    fun getUploadCancelledNotificationTitle(context: Context, fileUpload: FileUploadRealmModel): String =
        context.getString(R.string.notification_title_uploading_files_cancelled)

    fun getUploadSuccessfulNotificationTitle(context: Context, fileUpload: FileUploadRealmModel): String =
        context.getString(R.string.notification_title_uploading_files_successful)

    /**
     * A null file name falls back to the upload id, so the message is never null.
     */
    fun getUploadNotificationMessage(fileUpload: FileUploadRealmModel): String =
        fileUpload.fileName ?: fileUpload.id
}
