/*
 * Reports legacy-chat user actions to analytics through two channels: typed Itly events, each
 * stamped with the LEGACY chat version and filled from Conversation and message models, and
 * untyped legacy events sent through the injected Analytics as string-keyed property maps. Legacy
 * events share a base map from getPropertiesFor, which always holds the content type and, when a
 * conversation is given, its id, converted type, mute, folder, admin and unread values. Callers
 * then append an action and extra keys with map plus. Voice recording events all pass through one
 * private helper that leaves out null fields. No state is kept between calls besides the injected
 * Analytics.
 */
package ch.beekeeper.sdk.core.analytics.domains

import ch.beekeeper.sdk.core.analytics.Analytics
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Conversation
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Message
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.MessageWrapper
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import ch.beekeeper.sdk.core.utils.extensions.until
import java.util.Date
import javax.inject.Inject
import kotlin.time.Duration
import ly.iterative.itly.ChatArchived
import ly.iterative.itly.ChatInfoWindowOpened
import ly.iterative.itly.ChatMessageContextMenuOpened
import ly.iterative.itly.ChatMessageDeleted
import ly.iterative.itly.ChatMessageMessageReceiptsOpened
import ly.iterative.itly.ChatMessageSent
import ly.iterative.itly.ChatMessageToTaskClicked
import ly.iterative.itly.ChatMessageTranslated
import ly.iterative.itly.ChatMessageTranslationHidden
import ly.iterative.itly.ChatOpened
import ly.iterative.itly.Itly
import ly.iterative.itly.PhoneCallButtonClicked

/**
 * Only the legacy-event methods use the injected analytics; every Itly event goes through the
 * static Itly object, so those calls do not depend on this instance's collaborator.
 */
class LegacyChatAnalytics @Inject constructor(private val analytics: Analytics) {

    /**
     * Uses named arguments, so the order of these lines does not matter; the raw conversation type
     * string is turned into a display label by ConversationTypes.convert.
     */
    fun trackChatOpened(conversation: Conversation) {
        Itly.chatOpened(
            isAdmin = conversation.isAdmin,
            isArchived = conversation.isArchived,
            chatVersion = ChatOpened.ChatVersion.LEGACY,
            conversationType = ConversationTypes.convert(conversation.conversationType),
            muted = conversation.isMuted,
            unreadConversation = conversation.isUnread,
        )
    }

    /**
     * Arguments are positional and several adjacent ones are Booleans, so they must stay in the
     * order of the Itly method's parameters; a swap still compiles. A null text counts as length
     * 0, and the file checks use == true so a null fileUsageType yields false. Formatting is
     * always PLAIN with an empty array, and the mentions check fills two positions.
     */
    fun trackChatMessageSent(message: PendingMessage, conversation: Conversation) {
        Itly.chatMessageSent(
            conversation.isAdmin,
            message.text?.length ?: 0,
            ChatMessageSent.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageSent.ChatVersion.LEGACY,
            false,
            false,
            message.fileUsageType?.isFileAttachment() == true,
            message.fileUsageType?.isImage() == true,
            message.mentions.isNotEmpty(),
            message.mentions.isNotEmpty(),
            message.fileUsageType?.isVoiceRecording() == true,
            ConversationTypes.convert(conversation.conversationType),
            false,
            message.linkCount,
            conversation.isMuted,
            message.conversationId,
        )
    }

    /**
     * Same argument shape as trackChatMessageSent, but built from a stored Message: attachment
     * flags come from its precomputed contains values rather than a file usage type, and the id is
     * taken from the message's conversationId.
     */
    fun trackChatMessageReceiptsOpened(message: Message, conversation: Conversation) {
        Itly.chatMessageMessageReceiptsOpened(
            conversation.isAdmin,
            message.text?.length ?: 0,
            ChatMessageMessageReceiptsOpened.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageMessageReceiptsOpened.ChatVersion.LEGACY,
            false,
            false,
            message.containsFiles,
            message.containsPhotos,
            message.mentions.isNotEmpty(),
            message.mentions.isNotEmpty(),
            message.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            false,
            message.linkCount,
            conversation.isMuted,
            message.conversationId,
        )
    }

    /**
     * MessageWrapper text is used without a null fallback. The caller supplies how the menu was
     * opened and whether the user sent the message, and the conversation id comes from the
     * conversation rather than the message.
     */
    fun trackChatMessageContextMenuOpened(message: MessageWrapper, conversation: Conversation, openMethod: ChatMessageContextMenuOpened.OpenMethod, isMessageSender: Boolean) {
        Itly.chatMessageContextMenuOpened(
            conversation.isAdmin,
            message.text.length,
            ChatMessageContextMenuOpened.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageContextMenuOpened.ChatVersion.LEGACY,
            false,
            false,
            message.containsFiles,
            message.containsPhotos,
            message.mentions.isNotEmpty(),
            message.mentions.isNotEmpty(),
            message.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            isMessageSender,
            false,
            message.linkCount,
            conversation.isMuted,
            openMethod,
            conversation.id
        )
    }

    /**
     * The second argument is the message age in whole minutes, from its creation time to now,
     * truncated and then narrowed to Int; a message created 90 seconds ago reports 1, and one
     * created 30 seconds ago reports 0.
     */
    fun trackChatMessageDeleted(message: MessageWrapper, conversation: Conversation) {
        Itly.chatMessageDeleted(
            conversation.isAdmin,
            until(message.created, Date()).inWholeMinutes.toInt(),
            message.text.length,
            ChatMessageDeleted.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageDeleted.ChatVersion.LEGACY,
            false,
            false,
            message.containsFiles,
            message.containsPhotos,
            message.mentions.isNotEmpty(),
            message.mentions.isNotEmpty(),
            message.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            false,
            message.linkCount,
            conversation.isMuted,
            conversation.id,
        )
    }

    /**
     * Mirrors the context-menu event, with the target language string passed through unchanged
     * ahead of the conversation id.
     */
    fun trackChatMessageTranslated(message: MessageWrapper, conversation: Conversation, isMessageSender: Boolean, targetLanguage: String) {
        Itly.chatMessageTranslated(
            conversation.isAdmin,
            message.text.length,
            ChatMessageTranslated.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageTranslated.ChatVersion.LEGACY,
            false,
            false,
            message.containsFiles,
            message.containsPhotos,
            message.mentions.isNotEmpty(),
            message.mentions.isNotEmpty(),
            message.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            isMessageSender,
            false,
            message.linkCount,
            conversation.isMuted,
            targetLanguage,
            conversation.id,
        )
    }

    /**
     * Same arguments as trackChatMessageTranslated, sent as the event for hiding a translation.
     */
    fun trackChatMessageTranslationHidden(messageWrapper: MessageWrapper, conversation: Conversation, isMessageSender: Boolean, targetLanguage: String) {
        Itly.chatMessageTranslationHidden(
            conversation.isAdmin,
            messageWrapper.text.length,
            ChatMessageTranslationHidden.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageTranslationHidden.ChatVersion.LEGACY,
            false,
            false,
            messageWrapper.containsFiles,
            messageWrapper.containsPhotos,
            messageWrapper.mentions.isNotEmpty(),
            messageWrapper.mentions.isNotEmpty(),
            messageWrapper.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            isMessageSender,
            false,
            messageWrapper.linkCount,
            conversation.isMuted,
            targetLanguage,
            conversation.id
        )
    }

    /**
     * Same message-derived argument shape as the deleted event, without the age and sender values.
     */
    fun trackChatMessageToTaskClicked(messageWrapper: MessageWrapper, conversation: Conversation) {
        Itly.chatMessageToTaskClicked(
            conversation.isAdmin,
            messageWrapper.text.length,
            ChatMessageToTaskClicked.ChatsFormattingAdded.PLAIN,
            emptyArray(),
            ChatMessageToTaskClicked.ChatVersion.LEGACY,
            false,
            false,
            messageWrapper.containsFiles,
            messageWrapper.containsPhotos,
            messageWrapper.mentions.isNotEmpty(),
            messageWrapper.mentions.isNotEmpty(),
            messageWrapper.containsVoiceRecordings,
            ConversationTypes.convert(conversation.conversationType),
            false,
            messageWrapper.linkCount,
            conversation.isMuted,
            conversation.id,
        )
    }

    /**
     * The opened-from value is always CHAT_NAME, whatever the real entry point.
     */
    fun trackChatInfoWindowOpened(conversation: Conversation) {
        Itly.chatInfoWindowOpened(
            isAdmin = conversation.isAdmin,
            chatVersion = ChatInfoWindowOpened.ChatVersion.LEGACY,
            openedFrom = ChatInfoWindowOpened.OpenedFrom.CHAT_NAME,
        )
    }

    /**
     * Carries no conversation data; the source is always CONVERSATION.
     */
    fun trackCallChatButtonClicked() {
        Itly.phoneCallButtonClicked(
            chatVersion = PhoneCallButtonClicked.ChatVersion.LEGACY,
            source = PhoneCallButtonClicked.Source.CONVERSATION
        )
    }

    /**
     * With the default null, the map holds only "Content Type" = "Conversation". The map is
     * mutable but typed as Map, and callers combine it with their own keys using plus, which
     * builds a new map in which the right-hand keys win on a clash.
     */
    private fun getPropertiesFor(conversation: Conversation? = null): Map<String, Any?> = mutableMapOf<String, Any?>(
        CONTENT_TYPE to "Conversation"
    ).apply {
        // Conversation keys are added only for a non-null conversation. For one whose type is
        // "group", this adds "Conversation Type" = "Group" next to its id, mute, folder, admin and
        // unread values.
        conversation?.let {
            put("Conversation ID", it.id)
            put("Conversation Type", ConversationTypes.convert(it.conversationType))
            put("Muted", it.isMuted)
            put("Folder", it.folder)
            put("Admin", it.isAdmin)
            put("Has Unread Messages", it.isUnread)
        }
    }

    /**
     * Display labels sent as the conversation type in both the Itly and legacy events.
     */
    object ConversationTypes {
        const val ONE_ON_ONE = "One-on-One"
        const val GROUP = "Group"
        const val CAMPAIGN = "Campaign"
        const val SURVEY = "Survey"

        /**
         * Matching is exact and case-sensitive: "group" gives "Group", but "Group", "GROUP" or an
         * empty string fall through to "Unknown".
         */
        fun convert(conversationType: String): String = when (conversationType) {
            "one_on_one" -> ONE_ON_ONE
            "group" -> GROUP
            "campaign" -> CAMPAIGN
            "survey" -> SURVEY
            else -> "Unknown"
        }
    }

    /**
     * A null conversation is allowed; the event then carries only the content type and the "Ended"
     * action.
     */
    fun trackChatSessionCompletedWithConversation(conversation: Conversation?) {
        analytics.trackLegacyEvent(
            name = CHAT_SESSION,
            properties = getPropertiesFor(conversation) + mapOf(
                ACTION to "Ended",
            )
        )
    }

    /**
     * Sends a fixed One-on-One type and no conversation id, since no conversation is passed in.
     */
    fun trackConversationCreatedWithUser() {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Create",
                "Conversation Type" to "One-on-One"
            )
        )
    }

    /**
     * The type is fixed to "Group" whatever the conversation really is, and the given id is added
     * next to the base content type.
     */
    fun trackConversationCreated(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Create",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * Same base map and fixed "Group" type as conversation creation; only the action label
     * differs.
     */
    fun trackChatMemberAdded(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Add Member",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * Same shape as trackChatMemberAdded, with the "Remove Member" action.
     */
    fun trackChatMemberRemoved(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Remove Member",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * Same shape as the member events, with the "Make Admin" action.
     */
    fun trackChatMakeAdmin(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Make Admin",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * Same shape as trackChatMakeAdmin, with the "Revoke Admin" action.
     */
    fun trackChatRevokeAdmin(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Revoke Admin",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * Same shape as the member events, with the "Leave" action.
     */
    fun trackConversationLeft(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Leave",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * The mute length is sent unchanged as a Long under "Hours Muted", in addition to the id and
     * the fixed "Group" type.
     */
    fun trackConversationMuted(conversationId: Int, hours: Long) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Mute",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group",
                "Hours Muted" to hours
            )
        )
    }

    /**
     * Counterpart of trackConversationMuted; no hours value is sent.
     */
    fun trackConversationUnmuted(conversationId: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Unmute",
                "Conversation ID" to conversationId,
                "Conversation Type" to "Group"
            )
        )
    }

    /**
     * One archive action produces two events: the Itly event carries only the version and trigger,
     * while the conversation details, if the conversation is non-null, go into the legacy event.
     */
    fun trackConversationArchived(conversation: Conversation?, triggeredFrom: ChatArchived.TriggeredFrom) {
        Itly.chatArchived(
            chatVersion = ChatArchived.ChatVersion.LEGACY,
            triggeredFrom = triggeredFrom
        )

        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor(conversation) + mapOf(
                ACTION to "Archive",
            )
        )
    }

    /**
     * Unlike archiving, this sends no Itly event, only the legacy one.
     */
    fun trackConversationUnarchived(conversation: Conversation?) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor(conversation) + mapOf(
                ACTION to "Unarchive",
            )
        )
    }

    /**
     * A single Itly chatArchived is sent per call whatever the count, so the number of
     * conversations appears only in the legacy event's "Conversation Count".
     */
    fun trackConversationsArchived(count: Int, triggeredFrom: ChatArchived.TriggeredFrom) {
        Itly.chatArchived(
            chatVersion = ChatArchived.ChatVersion.LEGACY,
            triggeredFrom = triggeredFrom
        )

        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Bulk Archive",
                "Conversation Count" to count,
            )
        )
    }

    /**
     * Legacy event only; the count is sent as given, with no conversation details.
     */
    fun trackConversationsUnarchived(count: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Bulk Unarchive",
                "Conversation Count" to count,
            )
        )
    }

    /**
     * Same shape as the bulk unarchive event, with the "Bulk Mark Read" action.
     */
    fun trackConversationsMarkedAsRead(count: Int) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor() + mapOf(
                ACTION to "Bulk Mark Read",
                "Conversation Count" to count,
            )
        )
    }

    /**
     * Whether the list was already on its last page is added as a Boolean next to the
     * conversation's base properties.
     */
    fun trackConversationJumpToBottomButtonClicked(conversation: Conversation?, onLastPage: Boolean) {
        analytics.trackLegacyEvent(
            name = CHAT_CONVERSATION,
            properties = getPropertiesFor(conversation) + mapOf(
                ACTION to "Jump to Bottom",
                "On Last Page" to onLastPage,
            )
        )
    }

    /**
     * Passes offsetPercentage explicitly, so a null here removes the "Offset Percentage" key,
     * whereas callers that leave it out get the helper's default of 0.
     */
    fun trackVoiceRecordingPlaybackStarted(
        length: Duration?,
        offsetPercentage: Int?,
        messageUUID: String? = null,
        contentType: String = "Message",
    ) {
        trackVoiceRecordingEvent(
            action = "Play",
            length = length,
            offsetPercentage = offsetPercentage,
            messageUUID = messageUUID,
            contentType = contentType
        )
    }

    /**
     * Same parameters and forwarding as playback start, with the "Pause" action.
     */
    fun trackVoiceRecordingPlaybackPaused(
        length: Duration?,
        offsetPercentage: Int?,
        messageUUID: String? = null,
        contentType: String = "Message",
    ) {
        trackVoiceRecordingEvent(
            action = "Pause",
            length = length,
            offsetPercentage = offsetPercentage,
            messageUUID = messageUUID,
            contentType = contentType
        )
    }

    /**
     * Same forwarding as playback start; the offset gives the seek position as a percentage.
     */
    fun trackVoiceRecordingPlaybackSeekTo(
        length: Duration?,
        offsetPercentage: Int?,
        messageUUID: String? = null,
        contentType: String = "Message",
    ) {
        trackVoiceRecordingEvent(
            action = "Seek",
            length = length,
            offsetPercentage = offsetPercentage,
            messageUUID = messageUUID,
            contentType = contentType
        )

    }

    /**
     * No offset is forwarded, so the helper default of 0 applies and the event always includes
     * "Offset Percentage" = 0.
     */
    fun trackVoiceRecordingPlaybackComplete(
        length: Duration?,
        messageUUID: String? = null,
        contentType: String = "Message",
    ) {
        trackVoiceRecordingEvent(
            action = "Ended",
            length = length,
            messageUUID = messageUUID,
            contentType = contentType
        )
    }

    /**
     * Only action and content type are given; length and id are left out, but the default offset
     * of 0 is still sent.
     */
    fun trackVoiceRecordingStartedRecording() {
        trackVoiceRecordingEvent(
            action = "Start Recording",
            contentType = "Voice Recorder"
        )
    }

    /**
     * The content type is fixed to "Voice Recorder", and the default offset of 0 is added next to
     * the length when the length is non-null.
     */
    fun trackVoiceRecordingDiscarded(length: Duration?) {
        trackVoiceRecordingEvent(
            action = "Discard",
            length = length,
            contentType = "Voice Recorder"
        )
    }

    /**
     * The message id is required here, so every send event carries "Message ID".
     */
    fun trackVoiceRecordingSent(
        length: Duration?,
        messageUUID: String,
    ) {
        trackVoiceRecordingEvent(
            action = "Send",
            length = length,
            messageUUID = messageUUID,
            contentType = "Voice Recorder"
        )
    }

    /**
     * Like recording start, this carries only the action, content type and the default offset of
     * 0.
     */
    fun trackVoiceRecordingButtonTapped() {
        trackVoiceRecordingEvent(action = "Tap Record Button", contentType = "Voice Recorder")
    }

    /**
     * Builds a single "Voice Recording" legacy event. Action and content type are always present,
     * while each optional field is added only when it is non-null; the offset defaults to 0 rather
     * than null.
     */
    private fun trackVoiceRecordingEvent(
        action: String,
        length: Duration? = null,
        offsetPercentage: Int? = 0,
        messageUUID: String? = null,
        contentType: String = "Message",
    ) {
        val properties = mutableMapOf<String, Any?>(
            ACTION to action,
            CONTENT_TYPE to contentType,
        ).apply {
            // Length is truncated to whole seconds, so a 2.9-second recording reports 2 and one
            // under a second reports 0.
            length?.let { put("Length", it.inWholeSeconds) }
            offsetPercentage?.let { put("Offset Percentage", it) }
            messageUUID?.let { put("Message ID", it) }
        }
        analytics.trackLegacyEvent(name = VOICE_RECORDING, properties = properties)
    }

    /**
     * Event names and shared property keys used by the legacy events; they are private to this
     * class.
     */
    companion object {
        private const val CHAT_SESSION = "Chat Session"
        private const val CHAT_CONVERSATION = "Chat Conversation"
        private const val VOICE_RECORDING = "Voice Recording"
        private const val CONTENT_TYPE = "Content Type"
        private const val ACTION = "Action"
    }
}
