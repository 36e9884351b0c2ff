/*
 * A stored chat message, keyed by stanza id, so storing another with the same stanza id replaces
 * it.
 */
package ch.beekeeper.features.chat.data.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class ChatMessageRealmModel(
    @PrimaryKey
    var stanzaId: String = "",
    var chatId: String = "",
    var sender: String = "",
    var body: String = "",
    var created: Date = Date(),
) : RealmObject()
