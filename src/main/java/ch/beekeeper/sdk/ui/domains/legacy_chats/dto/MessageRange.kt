package ch.beekeeper.sdk.ui.domains.legacy_chats.dto

/**
 * The ids of the messages at both ends of a range of read messages.
 */
data class MessageRange(val from: Long, val to: Long)
