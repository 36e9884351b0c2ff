/*
 * Publishes the set of chats with a load in flight. A Single wrapped by singleLoadingTransformer
 * adds its chat on subscribe and removes it when it succeeds, fails or is disposed.
 */
package ch.beekeeper.features.chat.workers.sync

import ch.beekeeper.features.chat.xmpp.dto.ChatId
import io.reactivex.Observable
import io.reactivex.SingleTransformer
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The chats whose messages are loading.
 */
@Singleton
class LoadingChatMonitor @Inject constructor() {

    private val loadingChats = BehaviorSubject.createDefault(emptySet<ChatId>())

    fun getLoadingChats(): Observable<Set<ChatId>> = loadingChats

    fun <T : Any> singleLoadingTransformer(chatId: ChatId) = SingleTransformer<T, T> { single ->
        single
            .doOnSubscribe { update { it + chatId } }
            .doFinally { update { it - chatId } }
    }

    /**
     * Synchronized, so concurrent subscribe and finally callbacks don't overwrite each other's
     * change. value is non-null because the subject starts with an empty set.
     */
    @Synchronized
    private fun update(change: (Set<ChatId>) -> Set<ChatId>) = loadingChats.onNext(change(loadingChats.value!!))
}
