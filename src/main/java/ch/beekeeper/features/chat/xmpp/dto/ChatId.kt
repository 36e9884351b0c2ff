/*
 * Wraps a chat id string; toString yields the raw id.
 */
package ch.beekeeper.features.chat.xmpp.dto

data class ChatId(val value: String) {
    override fun toString() = value
}
