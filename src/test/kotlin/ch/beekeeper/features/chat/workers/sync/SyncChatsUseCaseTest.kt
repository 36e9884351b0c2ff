/*
 * Tests the chat sync against the backend from startBackend: what one sync stores, where message
 * paging stops, and which stored chats survive. Each test seeds the backend, sometimes stores
 * messages first, runs one blocking sync, then checks Realm together with the backend's request
 * log.
 */
package ch.beekeeper.features.chat.workers.sync

import ch.beekeeper.app.ChatApplication
import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.data.dbmodels.GroupChatRealmModel
import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.domains.profiles.dbmodels.SimpleProfileRealmModel
import ch.beekeeper.testing.startBackend
import io.realm.Realm
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncChatsUseCaseTest {

    private val app = RuntimeEnvironment.getApplication() as ChatApplication
    private val backend = startBackend()
    private val realm = Realm.getDefaultInstance()

    @After
    fun stopBackend() = backend.stop()

    private fun sync() = app.component.syncChatsUseCase()().blockingAwait()

    private fun storeMessage(chatId: String, number: Int) =
        realm.executeTransaction { it.copyToRealmOrUpdate(ChatMessageRealmModel("$chatId-$number", chatId, "u1", "", Date(number * 1000L))) }

    private fun storedStanzaIds(chatId: String) = realm.where(ChatMessageRealmModel::class.java).equalTo("chatId", chatId).findAll().map { it.stanzaId }

    /**
     * Filters the request log, one string per request, by a path substring.
     */
    private fun requestsFor(path: String) = backend.requests.filter { it.contains(path) }

    @Test
    fun syncStoresInboxArchiveMessagesProfilesAndGroupChatsThenSkipsWhatIsFresh() {
        backend.addChat("a", count = 5, sender = "u1")
        backend.addChat("b", count = 3, sender = "u2", archived = true, groupChatId = "g1")
        backend.profiles += mapOf("u1" to "Anna", "u2" to "Ben")
        backend.groupChats["g1"] = "Team"

        sync()

        val items = realm.where(InboxItemRealmModel::class.java).findAll()
        assertEquals(listOf("a" to false, "b" to true), items.map { it.id to it.archived })
        assertEquals(listOf("a-1", "a-2", "a-3", "a-4", "a-5"), storedStanzaIds("a"))
        assertEquals(3, storedStanzaIds("b").size)
        // With nothing stored, each chat takes one request for 30 messages, which holds all of
        // them.
        assertEquals(listOf("GET /api/chats/a/messages?limit=30", "GET /api/chats/b/messages?limit=30"), requestsFor("/api/chats"))
        assertEquals(setOf("Anna", "Ben"), realm.where(SimpleProfileRealmModel::class.java).findAll().map { it.displayName }.toSet())
        assertEquals("Team", realm.where(GroupChatRealmModel::class.java).findFirst()!!.name)

        backend.requests.clear()
        // A second sync with nothing new sends neither inbox nor chat requests.
        sync()
        assertEquals(emptyList<String>(), requestsFor("/api/inbox") + requestsFor("/api/chats"))
    }

    @Test
    fun pagesStopAtOverlapAtTheLastPageAndAtThePageLimitOldestFirst() {
        backend.addChat("overlap", count = 60, sender = "u1")
        backend.addChat("last", count = 15, sender = "u1")
        backend.addChat("limit", count = 100, sender = "u1")
        storeMessage("overlap", 45)
        storeMessage("last", 1)
        storeMessage("limit", 1)

        sync()

        // Two pages reach back to the stored 45th message.
        assertEquals(2, requestsFor("/api/chats/overlap").size)
        // The first page of 10 covers last-6 to last-15. The next request asks for 20 before
        // last-6 and gets the remaining 5, including the stored last-1.
        assertEquals(listOf("GET /api/chats/last/messages?limit=10", "GET /api/chats/last/messages?limit=20&before=last-6"), requestsFor("/api/chats/last"))
        // Besides the stored limit-1, only the newest 50, numbers 51 to 100, are fetched, so 2 to
        // 50 stay missing. Ids come back oldest first.
        assertEquals(listOf("limit-1") + (51..100).map { "limit-$it" }, storedStanzaIds("limit"))
    }

    @Test
    fun activeChatIsSyncedAndKeptWhileOtherChatsAreCleared() {
        backend.addChat("active", count = 2, sender = "u1")
        storeMessage("gone", 1)
        // Marks "active" as the open chat before syncing.
        app.component.activeChatMonitor().onChatOpened(ChatId("active"))

        sync()

        assertEquals(listOf("active-1", "active-2"), storedStanzaIds("active"))
        // "gone" does not exist on the backend, so its stored message is removed.
        assertEquals(emptyList<String>(), storedStanzaIds("gone"))
        assertEquals(1, requestsFor("/api/chats/active").size)
    }
}
