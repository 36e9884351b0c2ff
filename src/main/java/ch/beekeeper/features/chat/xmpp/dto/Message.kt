/*
 * A received chat message; equality compares all four fields.
 */
package ch.beekeeper.features.chat.xmpp.dto

import java.util.Date

data class Message(val stanzaId: String, val created: Date, val sender: String, val body: String)
