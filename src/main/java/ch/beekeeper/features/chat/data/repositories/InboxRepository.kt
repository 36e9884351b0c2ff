/*
 * Reads and fetches the chat inbox and the archive. shouldUpdateInbox decides from stored fetch
 * times whether to refresh. fetchInbox turns the backend list into unsaved items whose order
 * follows the response, and getInboxItems reads stored items back in that order. Each call is
 * deferred until subscription and opens and closes its own Realm.
 */
package ch.beekeeper.features.chat.data.repositories

import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.network.objects
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import javax.inject.Inject
import kotlin.time.Duration
import org.json.JSONArray

class InboxRepository @Inject constructor(private val apiClient: ApiClient) {

    /**
     * True when no items of the inbox (or archive) are stored, or they are older than maxAge.
     */
    fun shouldUpdateInbox(archive: Boolean, maxAge: Duration): Single<Boolean> = Single.fromCallable {
        Realm.getDefaultInstance().use { realm ->
            val fetchedAt = realm.where(InboxItemRealmModel::class.java).equalTo("archived", archive).findAll().minOfOrNull { it.fetchedAt }
            // The oldest fetch time decides: with items fetched at 1,000 and 400,000 ms, a current
            // time of 700,000 and a maxAge of 300,000 ms, 699,000 > 300,000 gives true, even
            // though one item is fresh.
            fetchedAt == null || System.currentTimeMillis() - fetchedAt > maxAge.inWholeMilliseconds
        }
    }

    /**
     * The first items of the inbox (or archive) from the backend, not stored yet.
     */
    fun fetchInbox(archive: Boolean, limit: Int): Single<List<InboxItemRealmModel>> = Single.fromCallable {
        // order is the index in the response, so the ascending sort in getInboxItems restores the
        // backend's order.
        JSONArray(apiClient.get("/api/inbox?archive=$archive&limit=$limit")).objects().mapIndexed { index, item ->
            val userIds = item.getJSONArray("user_ids")
            InboxItemRealmModel(
                id = item.getString("chat_id"),
                messageStanzaId = item.optString("message_stanza_id", null),
                archived = archive,
                order = index,
                userIds = RealmList(*Array(userIds.length()) { userIds.getString(it) }),
                groupChatId = item.optString("group_chat_id", null),
            )
        }
    }

    fun getInboxItems(archive: Boolean, limit: Int): Single<List<InboxItemRealmModel>> = Single.fromCallable {
        Realm.getDefaultInstance().use { realm ->
            realm.where(InboxItemRealmModel::class.java).equalTo("archived", archive).sort("order", Sort.ASCENDING).findAll().take(limit)
        }
    }
}
