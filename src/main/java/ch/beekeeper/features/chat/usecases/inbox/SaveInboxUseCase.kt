/*
 * Deletion and insertion run in one Realm transaction, so the inbox is never read half replaced.
 * Items with the other archive flag are left untouched.
 */
package ch.beekeeper.features.chat.usecases.inbox

import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import io.reactivex.Completable
import io.realm.Realm
import javax.inject.Inject

/**
 * Replaces the stored inbox (or archive) with the fetched items and the time they were fetched.
 */
class SaveInboxUseCase @Inject constructor() {

    data class Params(val inboxItems: List<InboxItemRealmModel>, val archive: Boolean)

    operator fun invoke(params: Params): Completable = Completable.fromAction {
        /**
         * One timestamp, taken before the transaction, stamps every item of the batch alike.
         */
        val fetchedAt = System.currentTimeMillis()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Deleting first drops stored items the fetch no longer returns.
                it.where(InboxItemRealmModel::class.java).equalTo("archived", params.archive).findAll().forEach { item -> item.deleteFromRealm() }
                params.inboxItems.forEach { item -> it.copyToRealmOrUpdate(item.apply { this.fetchedAt = fetchedAt }) }
            }
        }
    }
}
