package ch.beekeeper.features.chat.data.dbmodels

import ch.beekeeper.features.chat.xmpp.dto.ChatId
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A chat in the inbox or the archive: its newest message, its users or its group chat, its place
 * in the list and when it was fetched.
 */
open class InboxItemRealmModel(
    @PrimaryKey
    var id: String = "",
    var messageStanzaId: String? = null,
    var archived: Boolean = false,
    var order: Int = 0,
    var userIds: RealmList<String> = RealmList(),
    var groupChatId: String? = null,
    var fetchedAt: Long = 0,
) : RealmObject() {

    val chatId: ChatId get() = ChatId(id)
}
