/*
 * Handles post uploads. On completion, a video upload gets a "video uploaded" notification, and
 * then every upload record is written back to Realm in a transaction. Videos also get their own
 * in-progress title. The notification's click intent comes from the first post draft whose medium
 * wrappers link this upload's id, and it opens the composer for that draft. clearNotifications
 * cancels the same fixed notification id, and failures fall back to the interface's no-op.
 */
package ch.beekeeper.sdk.ui.services.upload.handlers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import androidx.core.app.NotificationCompat
import ch.beekeeper.sdk.core.database.RealmUtils
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.core.domains.streams.dbmodels.PostDraftRealmModel
import ch.beekeeper.sdk.core.utils.extensions.executeSafeTransaction
import ch.beekeeper.sdk.ui.R
import ch.beekeeper.sdk.ui.utils.IntentUtils
import ch.beekeeper.sdk.ui.utils.extensions.color
import io.realm.Realm

internal class PostUploadHandler : UploadHandler {

    override fun onUploadComplete(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        // The notification is built before the transaction, and its click intent queries the realm
        // passed in.
        if (fileUpload.isVideo) {
            showUploadedNotification(context, realm, fileUpload)
        }

        // insertOrUpdate writes the record by primary key, adding it or overwriting the stored
        // copy.
        realm.executeSafeTransaction { transactionRealm ->
            transactionRealm.insertOrUpdate(fileUpload)
        }
    }

    override fun getUploadInProgressNotificationTitle(context: Context, fileUpload: FileUploadRealmModel): String =
        if (fileUpload.isVideo) {
            context.getString(R.string.message_uploading_video)
        } else {
            super.getUploadInProgressNotificationTitle(context, fileUpload)
        }

    private fun showUploadedNotification(context: Context, realm: Realm, fileUpload: FileUploadRealmModel) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // On Android 8 and later, the "system" channel must already exist or the notification is
        // not shown.
        val notification = NotificationCompat.Builder(context, "system")
            .setAutoCancel(true)
            .setContentIntent(getNotificationClickIntent(context, realm, fileUpload))
            .setContentTitle(context.getString(R.string.message_video_uploaded))
            .setContentText(context.getString(R.string.message_video_uploaded_instructions))
            .setSmallIcon(R.drawable.beekeeper_ic_action_done)
            .setColor(Color.BLACK)
            .setLights(context.color(R.color.cl_primary), 500, 2000)
            .build()

        // -5 is the id of the "video uploaded" notification
        notificationManager.notify(-5, notification)
    }

    override fun getNotificationClickIntent(context: Context, realm: Realm, fileUpload: FileUploadRealmModel): PendingIntent? {
        // Only the first draft found is used; if none matches, there is no click intent.
        val postDraft = realm.where(PostDraftRealmModel::class.java)
            .equalTo(RealmUtils.linkedFields("mediumWrappers", "fileUpload", "id"), fileUpload.id)
            .findFirst()
            ?: return null

        val intent = IntentUtils.createComposerIntent(context, postDraft.streamId, postDraft.id)
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and replaces its extras, so only the latest draft target stays live. FLAG_IMMUTABLE is
        // required from Android 12.
        return PendingIntent.getActivity(context.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        const val ORIGIN = "post"

        fun clearNotifications(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This cancels the same id that showUploadedNotification posts.
            notificationManager.cancel(-5)
        }
    }
}
