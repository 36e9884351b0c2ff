/*
 * Checks that LegacyChatAnalytics turns pending messages, conversations and voice-recording
 * playback into Itly events with the expected names and property maps. Each test loads Itly with
 * its own RecordingPlugin and calls two tracking methods in a row. It then destructures the
 * recorded events in call order, so the first call's event is checked first.
 * ConversationTypes.convert is tested on its own, without tracking.
 */
package ch.beekeeper.sdk.core.analytics.domains

import ch.beekeeper.sdk.core.analytics.Analytics
import ch.beekeeper.sdk.core.domains.files.FileUsageType
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Conversation
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import io.realm.RealmList
import kotlin.time.Duration.Companion.milliseconds
import ly.iterative.itly.Event
import ly.iterative.itly.Itly
import ly.iterative.itly.Options
import ly.iterative.itly.Plugin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class LegacyChatAnalyticsTest {

    /** The analytics destination's stand-in: keeps every event the pipeline delivers. */
    private class RecordingPlugin : Plugin("recording") {
        /**
         * Appended to on each track call, in delivery order; destructuring it needs at least two
         * events.
         */
        val events = mutableListOf<Event>()
        override fun track(userId: String?, event: Event) {
            events += event
        }
    }

    private val plugin = RecordingPlugin()
    /**
     * The plugin is never handed to this object: the tests rely on its events reaching the plugin
     * that loadItly loads into Itly.
     */
    private val analytics = LegacyChatAnalytics(Analytics())
    /**
     * Shared conversation: its id 7 shows up in the session event, while the message-sent event
     * takes conversationId 42 from the message instead.
     */
    private val conversation = Conversation(id = 7, conversationType = "group", isAdmin = true, isMuted = true, isUnread = true, folder = "inbox")

    /**
     * JUnit makes a new instance per test, so each test loads Itly with a plugin whose list starts
     * empty.
     */
    @Before
    fun loadItly() = Itly.load(Options(plugins = listOf(plugin)))

    @Test
    fun chatMessageSentPutsEachPositionalValueInItsOwnProperty() {
        val message = PendingMessage(uuid = "u", conversationId = 42, text = "hello", fileUsageType = FileUsageType.IMAGE,
            mentions = RealmList("p1"), linkCount = 3)
        analytics.trackChatMessageSent(message, conversation)
        // A message with only a conversation id, so the second event shows the zero and false
        // defaults.
        analytics.trackChatMessageSent(PendingMessage(conversationId = 42), conversation)

        val (sent, empty) = plugin.events
        assertEquals("Chat Message Sent", sent.name)
        // characterCount 5 is the length of "hello"; IMAGE sets containsImages alone; the one
        // mention "p1" sets both mention flags; "group" becomes "Group"; muted and isAdmin come
        // from the conversation.
        assertEquals(mapOf("isAdmin" to true, "characterCount" to 5, "chatsFormattingAdded" to "Plain", "chatsFormattingTypes" to emptyList<String>(),
            "chatVersion" to "Legacy", "containsEmojis" to false, "containsGif" to false, "containsFiles" to false, "containsImages" to true,
            "containsMentions" to true, "containsUserMentions" to true, "containsVoiceRecording" to false, "conversationType" to "Group",
            "isReply" to false, "linkCount" to 3, "muted" to true, "conversationId" to 42), sent.properties)
        assertEquals(0, empty.properties["characterCount"])
        assertEquals(listOf(false, false, false), listOf("containsFiles", "containsImages", "containsVoiceRecording").map { empty.properties[it] })
    }

    @Test
    fun legacyEventsCarryConversationPropertiesOnlyWhenGiven() {
        analytics.trackChatSessionCompletedWithConversation(conversation)
        analytics.trackChatSessionCompletedWithConversation(null)

        val (withConversation, without) = plugin.events
        assertEquals("Chat Session", withConversation.name)
        assertEquals(mapOf("Content Type" to "Conversation", "Conversation ID" to 7, "Conversation Type" to "Group", "Muted" to true,
            "Folder" to "inbox", "Admin" to true, "Has Unread Messages" to true, "Action" to "Ended"), withConversation.properties)
        // With null, the six conversation properties are left out rather than sent as nulls.
        assertEquals(mapOf("Content Type" to "Conversation", "Action" to "Ended"), without.properties)
    }

    @Test
    fun voiceRecordingEventsDefaultTheOffsetAndTruncateTheLength() {
        analytics.trackVoiceRecordingPlaybackComplete(90_900.milliseconds, messageUUID = "m1")
        analytics.trackVoiceRecordingPlaybackStarted(null, null)

        val (complete, started) = plugin.events
        // 90,900 ms becomes Length 90, so the fraction of a second is dropped; the omitted offset
        // is sent as 0.
        assertEquals(mapOf("Action" to "Ended", "Content Type" to "Message", "Length" to 90L, "Offset Percentage" to 0, "Message ID" to "m1"),
            complete.properties)
        // With both arguments null, neither adds a property.
        assertEquals(mapOf("Action" to "Play", "Content Type" to "Message"), started.properties)
    }

    @Test
    fun conversationTypesMatchExactly() {
        assertEquals("Group", LegacyChatAnalytics.ConversationTypes.convert("group"))
        // Matching is case-sensitive: "Group" and the empty string both fall through to "Unknown".
        assertEquals("Unknown", LegacyChatAnalytics.ConversationTypes.convert("Group"))
        assertEquals("Unknown", LegacyChatAnalytics.ConversationTypes.convert(""))
    }
}
