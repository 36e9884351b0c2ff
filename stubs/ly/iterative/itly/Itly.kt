// Stand-in for the tracking-plan code that is normally generated from the tracking plan (not
// served by any registry). It is built on the served runtime ly.iterative.itly:sdk-core, so every
// call below becomes an Event that runs through the plugins given to load().
package ly.iterative.itly

import ly.iterative.itly.core.Itly as ItlyCore

object Itly {
    private var itly: ItlyCore? = null

    /**
     * Each load starts a new pipeline with the given options, so a restarted app loads again.
     */
    fun load(options: Options = Options()) {
        itly?.shutdown()
        itly = ItlyCore().apply { load(options) }
    }

    fun track(event: Event) {
        itly?.track(null, event)
    }

    fun chatOpened(isAdmin: Boolean, isArchived: Boolean, chatVersion: ChatOpened.ChatVersion, conversationType: String, muted: Boolean, unreadConversation: Boolean) =
        track(ChatOpened(mapOf("isAdmin" to isAdmin, "isArchived" to isArchived, "chatVersion" to chatVersion.value,
            "conversationType" to conversationType, "muted" to muted, "unreadConversation" to unreadConversation)))

    fun chatMessageSent(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageSent.ChatsFormattingAdded, chatsFormattingTypes: Array<String>,
                        chatVersion: ChatMessageSent.ChatVersion, containsEmojis: Boolean, containsGif: Boolean, containsFiles: Boolean, containsImages: Boolean,
                        containsMentions: Boolean, containsUserMentions: Boolean, containsVoiceRecording: Boolean, conversationType: String, isReply: Boolean,
                        linkCount: Int, muted: Boolean, conversationId: Int) =
        track(ChatMessageSent(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value, containsEmojis,
            containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType, isReply, linkCount,
            muted, conversationId)))

    fun chatMessageMessageReceiptsOpened(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageMessageReceiptsOpened.ChatsFormattingAdded,
                                         chatsFormattingTypes: Array<String>, chatVersion: ChatMessageMessageReceiptsOpened.ChatVersion, containsEmojis: Boolean,
                                         containsGif: Boolean, containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean,
                                         containsUserMentions: Boolean, containsVoiceRecording: Boolean, conversationType: String, isReply: Boolean,
                                         linkCount: Int, muted: Boolean, conversationId: Int) =
        track(ChatMessageMessageReceiptsOpened(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId)))

    fun chatMessageContextMenuOpened(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageContextMenuOpened.ChatsFormattingAdded,
                                     chatsFormattingTypes: Array<String>, chatVersion: ChatMessageContextMenuOpened.ChatVersion, containsEmojis: Boolean,
                                     containsGif: Boolean, containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean,
                                     containsUserMentions: Boolean, containsVoiceRecording: Boolean, conversationType: String, isMessageSender: Boolean,
                                     isReply: Boolean, linkCount: Int, muted: Boolean, openMethod: ChatMessageContextMenuOpened.OpenMethod, conversationId: Int) =
        track(ChatMessageContextMenuOpened(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId) + mapOf("isMessageSender" to isMessageSender, "openMethod" to openMethod.value)))

    fun chatMessageDeleted(isAdmin: Boolean, messageAge: Int, characterCount: Int, chatsFormattingAdded: ChatMessageDeleted.ChatsFormattingAdded,
                           chatsFormattingTypes: Array<String>, chatVersion: ChatMessageDeleted.ChatVersion, containsEmojis: Boolean, containsGif: Boolean,
                           containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean, containsUserMentions: Boolean,
                           containsVoiceRecording: Boolean, conversationType: String, isReply: Boolean, linkCount: Int, muted: Boolean, conversationId: Int) =
        track(ChatMessageDeleted(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId) + mapOf("messageAge" to messageAge)))

    fun chatMessageTranslated(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageTranslated.ChatsFormattingAdded,
                              chatsFormattingTypes: Array<String>, chatVersion: ChatMessageTranslated.ChatVersion, containsEmojis: Boolean, containsGif: Boolean,
                              containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean, containsUserMentions: Boolean,
                              containsVoiceRecording: Boolean, conversationType: String, isMessageSender: Boolean, isReply: Boolean, linkCount: Int,
                              muted: Boolean, targetLanguage: String, conversationId: Int) =
        track(ChatMessageTranslated(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId) + mapOf("isMessageSender" to isMessageSender, "targetLanguage" to targetLanguage)))

    fun chatMessageTranslationHidden(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageTranslationHidden.ChatsFormattingAdded,
                                     chatsFormattingTypes: Array<String>, chatVersion: ChatMessageTranslationHidden.ChatVersion, containsEmojis: Boolean,
                                     containsGif: Boolean, containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean,
                                     containsUserMentions: Boolean, containsVoiceRecording: Boolean, conversationType: String, isMessageSender: Boolean,
                                     isReply: Boolean, linkCount: Int, muted: Boolean, targetLanguage: String, conversationId: Int) =
        track(ChatMessageTranslationHidden(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId) + mapOf("isMessageSender" to isMessageSender, "targetLanguage" to targetLanguage)))

    fun chatMessageToTaskClicked(isAdmin: Boolean, characterCount: Int, chatsFormattingAdded: ChatMessageToTaskClicked.ChatsFormattingAdded,
                                 chatsFormattingTypes: Array<String>, chatVersion: ChatMessageToTaskClicked.ChatVersion, containsEmojis: Boolean,
                                 containsGif: Boolean, containsFiles: Boolean, containsImages: Boolean, containsMentions: Boolean,
                                 containsUserMentions: Boolean, containsVoiceRecording: Boolean, conversationType: String, isReply: Boolean,
                                 linkCount: Int, muted: Boolean, conversationId: Int) =
        track(ChatMessageToTaskClicked(messageProperties(isAdmin, characterCount, chatsFormattingAdded.value, chatsFormattingTypes, chatVersion.value,
            containsEmojis, containsGif, containsFiles, containsImages, containsMentions, containsUserMentions, containsVoiceRecording, conversationType,
            isReply, linkCount, muted, conversationId)))

    fun chatInfoWindowOpened(isAdmin: Boolean, chatVersion: ChatInfoWindowOpened.ChatVersion, openedFrom: ChatInfoWindowOpened.OpenedFrom) =
        track(ChatInfoWindowOpened(mapOf("isAdmin" to isAdmin, "chatVersion" to chatVersion.value, "openedFrom" to openedFrom.value)))

    fun phoneCallButtonClicked(chatVersion: PhoneCallButtonClicked.ChatVersion, source: PhoneCallButtonClicked.Source) =
        track(PhoneCallButtonClicked(mapOf("chatVersion" to chatVersion.value, "source" to source.value)))

    fun chatArchived(chatVersion: ChatArchived.ChatVersion, triggeredFrom: ChatArchived.TriggeredFrom) =
        track(ChatArchived(mapOf("chatVersion" to chatVersion.value, "triggeredFrom" to triggeredFrom.value)))

    private val MESSAGE_KEYS = listOf("isAdmin", "characterCount", "chatsFormattingAdded", "chatsFormattingTypes", "chatVersion", "containsEmojis",
        "containsGif", "containsFiles", "containsImages", "containsMentions", "containsUserMentions", "containsVoiceRecording", "conversationType",
        "isReply", "linkCount", "muted", "conversationId")

    /**
     * The properties all chat message events share, given in the order of MESSAGE_KEYS.
     */
    private fun messageProperties(vararg values: Any?): Map<String, Any?> =
        MESSAGE_KEYS.zip(values.map { if (it is Array<*>) it.toList() else it }).toMap()
}
