/*
 * Keeps a thread-safe set of ids for chats whose screens are open, changed by the open and close
 * callbacks.
 */
package ch.beekeeper.features.chat.workers.sync

import ch.beekeeper.features.chat.xmpp.dto.ChatId
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The chats that are open on screen.
 */
@Singleton
class ActiveChatMonitor @Inject constructor() {

    private val activeChats = ConcurrentHashMap.newKeySet<ChatId>()

    fun onChatOpened(chatId: ChatId) {
        activeChats += chatId
    }

    fun onChatClosed(chatId: ChatId) {
        activeChats -= chatId
    }

    /**
     * Returns a copy, so later opens or closes don't alter a set already emitted.
     */
    fun getActiveChats(): Single<Set<ChatId>> = Single.fromCallable { activeChats.toSet() }
}
