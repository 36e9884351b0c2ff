/*
 * Moves chat messages between the backend and the local database. One method reads the newest
 * stored message of a chat, one fetches a page of messages older than a given one, one writes
 * fetched messages keyed by stanza id, and one deletes messages of chats outside a kept set. Every
 * operation is deferred until subscription and opens its own Realm.
 */
package ch.beekeeper.features.chat.data.repositories

import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.features.chat.xmpp.dto.Message
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.network.objects
import ch.beekeeper.sdk.core.utils.Page
import io.reactivex.Completable
import io.reactivex.Single
import io.realm.Realm
import io.realm.Sort
import java.util.Date
import javax.inject.Inject
import org.json.JSONObject

class MessageRepository @Inject constructor(private val apiClient: ApiClient) {

    /**
     * The newest stored message of the chat; NoSuchElementException when none is stored.
     */
    fun getNewestMessage(chatId: ChatId): Single<ChatMessageRealmModel> = Single.fromCallable {
        Realm.getDefaultInstance().use { realm ->
            realm.where(ChatMessageRealmModel::class.java)
                .equalTo("chatId", chatId.value)
                .sort("created", Sort.DESCENDING)
                .findFirst()
                ?: throw NoSuchElementException("No messages stored in chat $chatId")
        }
    }

    /**
     * Up to limit messages before the given one (the newest without it), oldest first.
     */
    fun fetchMessagesBefore(chatId: ChatId, limit: Int, beforeStanzaId: String?): Single<Page<Message>> = Single.fromCallable {
        // A null beforeStanzaId omits the before parameter: a limit of 20 with before s1 gives
        // ?limit=20&before=s1, and without it gives ?limit=20.
        val answer = JSONObject(apiClient.get("/api/chats/$chatId/messages?limit=$limit" + beforeStanzaId?.let { "&before=$it" }.orEmpty()))
        val messages = answer.getJSONArray("messages").objects().map {
            // created is read as milliseconds and passed to Date.
            Message(it.getString("stanza_id"), Date(it.getLong("created")), it.getString("sender"), it.getString("body"))
        }
        // The Page's second value is null when the answer has no has_more, and otherwise true or
        // false.
        Page(messages, if (answer.has("has_more")) answer.getBoolean("has_more") else null)
    }

    /**
     * Stores the messages, replacing the stored ones with the same stanza id.
     */
    fun mergeOrReplaceMessages(chatId: ChatId, messages: List<Message>): Single<List<ChatMessageRealmModel>> = Single.fromCallable {
        Realm.getDefaultInstance().use { realm ->
            val stored = mutableListOf<ChatMessageRealmModel>()
            // All messages are written in one transaction; an empty list stores nothing and
            // returns an empty list.
            realm.executeTransaction {
                // copyToRealmOrUpdate returns the stored objects, which are collected in input
                // order.
                messages.forEach { message ->
                    stored += it.copyToRealmOrUpdate(
                        ChatMessageRealmModel(message.stanzaId, chatId.value, message.sender, message.body, message.created)
                    )
                }
            }
            stored
        }
    }

    fun clearMessagesNotIn(chatIds: Set<ChatId>): Completable = Completable.fromAction {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Every message whose chat is not in chatIds is deleted in one transaction, so an
                // empty set deletes all stored messages.
                it.where(ChatMessageRealmModel::class.java).findAll()
                    .filter { message -> ChatId(message.chatId) !in chatIds }
                    .forEach { message -> message.deleteFromRealm() }
            }
        }
    }
}
