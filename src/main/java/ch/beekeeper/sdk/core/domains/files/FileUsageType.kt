package ch.beekeeper.sdk.core.domains.files

/**
 * What an uploaded file is used for; the default MIME type applies when the file has none.
 */
enum class FileUsageType(private val defaultMimeType: String?) {
    FILE_ATTACHMENT(null),
    IMAGE("image/jpeg"),
    VIDEO("video/mp4"),
    VOICE_RECORDING("audio/mp4");

    fun isFileAttachment() = this == FILE_ATTACHMENT

    fun isImage() = this == IMAGE

    fun isVoiceRecording() = this == VOICE_RECORDING

    fun getDefaultMimeType() = defaultMimeType
}
