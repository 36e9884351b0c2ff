// Stand-in for the upload library's 4.x API: the intent of a notification's cancel action.
package net.gotev.uploadservice.extensions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import net.gotev.uploadservice.UploadActionsReceiver

fun Context.getCancelUploadIntent(uploadId: String): PendingIntent = PendingIntent.getBroadcast(
    this,
    uploadId.hashCode(),
    Intent(this, UploadActionsReceiver::class.java).putExtra(UploadActionsReceiver.EXTRA_UPLOAD_ID, uploadId),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
)
