package ch.beekeeper.features.chat.workers.sync.usecases

import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import io.reactivex.Single
import io.realm.Realm
import javax.inject.Inject

/**
 * The number of inbox items to sync: all the app holds, at least one first page.
 */
class DetermineInboxLimitUseCase @Inject constructor() {

    operator fun invoke(): Single<Int> = Single.fromCallable {
        Realm.getDefaultInstance().use { realm ->
            maxOf(FIRST_PAGE_SIZE, realm.where(InboxItemRealmModel::class.java).equalTo("archived", false).findAll().size)
        }
    }

    companion object {
        private const val FIRST_PAGE_SIZE = 20
    }
}
