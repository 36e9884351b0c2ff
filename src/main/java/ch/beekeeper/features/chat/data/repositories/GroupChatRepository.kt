/*
 * Keeps a local copy of group chat names. The method checks which requested ids are not stored,
 * fetches only those in one request and writes them in one transaction. The work runs when the
 * Completable is subscribed, on the subscriber's thread.
 */
package ch.beekeeper.features.chat.data.repositories

import ch.beekeeper.features.chat.data.dbmodels.GroupChatRealmModel
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.network.objects
import io.reactivex.Completable
import io.realm.Realm
import javax.inject.Inject
import org.json.JSONArray

class GroupChatRepository @Inject constructor(private val apiClient: ApiClient) {

    /**
     * Fetches and stores the group chats that are not stored yet.
     */
    fun fetchAndStoreGroupChatsIfNeeded(groupChatIds: Set<String>): Completable = Completable.fromAction {
        Realm.getDefaultInstance().use { realm ->
            val missing = groupChatIds.filter { realm.where(GroupChatRealmModel::class.java).equalTo("id", it).findFirst() == null }
            // When nothing is missing, no request is made.
            if (missing.isEmpty()) return@fromAction
            // Ids are joined by commas, so the missing ids a and b give ids=a,b.
            val groupChats = JSONArray(apiClient.get("/api/group_chats?ids=${missing.joinToString(",")}")).objects()
            realm.executeTransaction {
                // copyToRealmOrUpdate overwrites a row with the same id if one was stored in the
                // meantime.
                groupChats.forEach { groupChat -> it.copyToRealmOrUpdate(GroupChatRealmModel(groupChat.getString("id"), groupChat.getString("name"))) }
            }
        }
    }
}
