// Stand-in for the event classes of the generated tracking-plan code: each one is an Event of the
// served runtime with its properties, and the enums carry the values sent for them.
package ly.iterative.itly

class ChatOpened(properties: Map<String, Any?>) : Event("Chat Opened", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
}

class ChatMessageSent(properties: Map<String, Any?>) : Event("Chat Message Sent", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatMessageMessageReceiptsOpened(properties: Map<String, Any?>) : Event("Chat Message Message Receipts Opened", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatMessageContextMenuOpened(properties: Map<String, Any?>) : Event("Chat Message Context Menu Opened", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
    enum class OpenMethod(val value: String) { LONG_PRESS("Long Press") }
}

class ChatMessageDeleted(properties: Map<String, Any?>) : Event("Chat Message Deleted", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatMessageTranslated(properties: Map<String, Any?>) : Event("Chat Message Translated", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatMessageTranslationHidden(properties: Map<String, Any?>) : Event("Chat Message Translation Hidden", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatMessageToTaskClicked(properties: Map<String, Any?>) : Event("Chat Message To Task Clicked", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class ChatsFormattingAdded(val value: String) { PLAIN("Plain") }
}

class ChatInfoWindowOpened(properties: Map<String, Any?>) : Event("Chat Info Window Opened", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class OpenedFrom(val value: String) { CHAT_NAME("Chat Name") }
}

class PhoneCallButtonClicked(properties: Map<String, Any?>) : Event("Phone Call Button Clicked", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class Source(val value: String) { CONVERSATION("Conversation") }
}

class ChatArchived(properties: Map<String, Any?>) : Event("Chat Archived", properties) {
    enum class ChatVersion(val value: String) { LEGACY("Legacy") }
    enum class TriggeredFrom(val value: String) { SWIPE("Swipe"), CONTEXT_MENU("Context Menu") }
}
