/*
 * Gives one read interface over a saved Message or a PendingMessage, preferring the saved message
 * for every property.
 */
package ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels

import java.util.Date

/**
 * One entry of a message list: a message saved by the server, or a pending one.
 */
class MessageWrapper(val message: Message? = null, val pendingMessage: PendingMessage? = null) {

    val isSavedMessage: Boolean get() = message != null

    /**
     * When message is null, pendingMessage must be set, or this and the other non-null getters
     * throw; only text falls back to an empty string.
     */
    val uuid: String get() = message?.uuid ?: pendingMessage!!.uuid

    val text: String get() = message?.text ?: pendingMessage?.text ?: ""

    val created: Date get() = message?.created ?: pendingMessage!!.created

    val mentions: List<String> get() = message?.mentions ?: pendingMessage!!.mentions

    val linkCount: Int get() = message?.linkCount ?: pendingMessage!!.linkCount

    /**
     * For a pending message, the flag comes from its file usage type; a null type gives false.
     */
    val containsFiles: Boolean get() = message?.containsFiles ?: (pendingMessage!!.fileUsageType?.isFileAttachment() == true)

    val containsPhotos: Boolean get() = message?.containsPhotos ?: (pendingMessage!!.fileUsageType?.isImage() == true)

    val containsVoiceRecordings: Boolean get() = message?.containsVoiceRecordings ?: (pendingMessage!!.fileUsageType?.isVoiceRecording() == true)
}
