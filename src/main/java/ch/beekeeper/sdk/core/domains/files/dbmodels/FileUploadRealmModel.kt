package ch.beekeeper.sdk.core.domains.files.dbmodels

import android.net.Uri
import ch.beekeeper.sdk.core.domains.files.FileUsageType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.UUID

/**
 * A file to upload and register. status: 0 queued, 1 uploading, 2 uploaded, 3 failed (errorType 1
 * too big, 0 other), 4 cancelled or failed, 5 cancel asked, 6 registered.
 */
open class FileUploadRealmModel(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),
    var status: Int = 0,
    var errorType: Int? = null,
    var sequence: Long = 0,
    var origin: String? = null,
    var mimeType: String? = null,
    var fileName: String? = null,
    var key: String? = null,
    var usageType: FileUsageType = FileUsageType.FILE_ATTACHMENT,
    var maxFileSize: Long? = null,
    var maxPixelSize: Int? = null,
    var mediaDuration: Int? = null,
    var mediaWidth: Int? = null,
    var mediaHeight: Int? = null,
    var medium: MediumRealmModel? = null,
    var file: FileAttachmentRealmModel? = null,
    var progress: Int = 0,
) : RealmObject() {

    private var originalUriString: String = ""
    private var processedFilePath: String? = null

    var originalUri: Uri
        get() = Uri.parse(originalUriString)
        set(value) {
            originalUriString = value.toString()
        }

    var processedFile: File?
        get() = processedFilePath?.let(::File)
        set(value) {
            processedFilePath = value?.absolutePath
        }

    val isVideo: Boolean get() = usageType == FileUsageType.VIDEO

    fun isImage(): Boolean = usageType.isImage()

    /**
     * Images, videos and voice recordings are registered as media, other files as files.
     */
    fun isMedium(): Boolean = !usageType.isFileAttachment()
}
