// Stand-in for the upload library's 4.x API (only 3.3, with another API, is served): the data of
// an upload's notifications and progress.
package net.gotev.uploadservice.data

import android.app.PendingIntent

data class UploadNotificationAction(val icon: Int, val title: CharSequence, val intent: PendingIntent)

data class UploadNotificationStatusConfig(
    val title: String,
    val message: String,
    val clickIntent: PendingIntent? = null,
    val actions: ArrayList<UploadNotificationAction> = arrayListOf(),
    val clearOnAction: Boolean = false,
    val autoClear: Boolean = false,
)

data class UploadNotificationConfig(
    val notificationChannelId: String,
    val isRingToneEnabled: Boolean,
    val progress: UploadNotificationStatusConfig,
    val success: UploadNotificationStatusConfig,
    val error: UploadNotificationStatusConfig,
    val cancelled: UploadNotificationStatusConfig,
)

data class UploadInfo(val uploadId: String, val progressPercent: Int = 0)
