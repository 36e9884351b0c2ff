/*
 * Reads the chat's stored inbox item, makes sure its group chat and user profiles are stored, then
 * reads the names back from the database. The whole chain is subscribed on the io scheduler, so
 * the Realm reads and the network calls run off the caller's thread.
 */
package ch.beekeeper.features.chat.ui.chat.usecases

import ch.beekeeper.features.chat.data.dbmodels.GroupChatRealmModel
import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import ch.beekeeper.features.chat.data.repositories.GroupChatRepository
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.domains.profiles.ProfileRepository
import ch.beekeeper.sdk.core.domains.profiles.dbmodels.SimpleProfileRealmModel
import ch.beekeeper.sdk.core.utils.destroyer.Destroyer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import javax.inject.Inject

/**
 * The title of a chat in the inbox: its group chat's name, else its users' names.
 */
class ChatMetaLookupUseCase(private val groupChatRepository: GroupChatRepository, private val profileRepository: ProfileRepository) {

    data class Params(val chatId: ChatId)

    data class ChatMeta(val title: String)

    operator fun invoke(params: Params): Single<ChatMeta> = Single.fromCallable {
        /**
         * A chat missing from the inbox fails the Single with NoSuchElementException before
         * anything is fetched.
         */
        Realm.getDefaultInstance().use { realm ->
            realm.where(InboxItemRealmModel::class.java).equalTo("id", params.chatId.value).findFirst()
                ?: throw NoSuchElementException("No chat ${params.chatId} in the inbox")
        }
    }.flatMap { item ->
        groupChatRepository.fetchAndStoreGroupChatsIfNeeded(setOfNotNull(item.groupChatId))
            .andThen(profileRepository.fetchAndStoreSimpleProfilesIfNeeded(item.userIds.toSet(), updateExpiredCache = false))
            .andThen(Single.fromCallable { ChatMeta(title(item)) })
    }.subscribeOn(Schedulers.io())

    /**
     * The group chat's name wins. Without a group chat id or a stored group chat, the stored
     * users' display names are joined with a comma and a space, as in Ann, Ben. Users without a
     * stored profile are skipped, and if none are stored the title is empty.
     */
    private fun title(item: InboxItemRealmModel): String = Realm.getDefaultInstance().use { realm ->
        item.groupChatId?.let { realm.where(GroupChatRealmModel::class.java).equalTo("id", it).findFirst()?.name }
            ?: item.userIds.mapNotNull { realm.where(SimpleProfileRealmModel::class.java).equalTo("id", it).findFirst()?.displayName }.joinToString()
    }

    /**
     * The use case owns no subscription, so the screen's destroyer has nothing to hold for it.
     */
    class Provider @Inject constructor(private val groupChatRepository: GroupChatRepository, private val profileRepository: ProfileRepository) {
        fun get(destroyer: Destroyer) = ChatMetaLookupUseCase(groupChatRepository, profileRepository)
    }
}
