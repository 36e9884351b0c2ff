/*
 * Holds the stanza id of the message being replied to and, for each observer, looks it up among
 * the stored messages of one chat.
 */
package ch.beekeeper.features.chat.ui.chat.utils

import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.utils.Optional
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import javax.inject.Inject

/**
 * The stored message of the observed chat that the message being written replies to.
 */
class ReplyingStateManager @Inject constructor() {

    /**
     * Starts with no reply, and BehaviorSubject replays the latest id, so each new observer at
     * once gets the current reply or an empty Optional.
     */
    private val replyStanzaId = BehaviorSubject.createDefault(Optional<String>(null))

    fun observe(chatId: ChatId): Observable<Optional<ChatMessageRealmModel>> = replyStanzaId.map { stanzaId ->
        Optional(stanzaId.value?.let {
            Realm.getDefaultInstance().use { realm ->
                realm.where(ChatMessageRealmModel::class.java).equalTo("chatId", chatId.value).equalTo("stanzaId", it).findFirst()
            }
        })
    }

    fun applyReply(stanzaId: String?) = replyStanzaId.onNext(Optional(stanzaId))
}
