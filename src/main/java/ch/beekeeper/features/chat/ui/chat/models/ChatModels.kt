/*
 * UI states of the chat message bar: a link that is hidden, previewed or being edited, with its
 * href and text range, and whether sending is allowed.
 */
package ch.beekeeper.features.chat.ui.chat.models

sealed class HyperlinkState {
    object Hidden : HyperlinkState()

    data class Preview(val linkHref: String, val linkRange: IntRange) : HyperlinkState()

    data class Edit(val linkHref: String, val linkRange: IntRange) : HyperlinkState()
}

sealed class MessageBarState {
    data class FullWithFormatting(val hyperlinkState: HyperlinkState) : MessageBarState()
}

enum class SendButtonState { SEND_DISABLED, SEND_ENABLED }
