package ch.beekeeper.sdk.ui.adapters

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Message
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.MessageWrapper
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import ch.beekeeper.sdk.ui.R
import ch.beekeeper.sdk.ui.adapters.messages.MessagesAdapter
import ch.beekeeper.sdk.ui.adapters.scrolllisteners.MessageReadObserver
import ch.beekeeper.sdk.ui.domains.legacy_chats.dto.MessageRange
import ch.beekeeper.sdk.ui.services.MessageSendingService
import ch.beekeeper.testing.runNextStartedService
import ch.beekeeper.testing.startBackend
import io.realm.Realm
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = MessagesAdapter()
    private val layoutManager = LinearLayoutManager(activity)
    /**
     * Set as the activity's content view so it gets a size and lays out rows.
     */
    private val recyclerView = RecyclerView(activity).also {
        it.layoutManager = layoutManager
        it.adapter = adapter
        activity.setContentView(it)
    }
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * The default uuid "s<id>" keeps saved messages apart from pending uuids unless a test passes
     * one.
     */
    private fun saved(id: Long, uuid: String = "s$id") = MessageWrapper(message = Message(id = id, uuid = uuid))

    /**
     * Fixed created date and sequence, so the pending item id asserted below is the same on every
     * run.
     */
    private fun pending(uuid: String) = MessageWrapper(pendingMessage = PendingMessage(uuid, created = Date(1234567890123), sequence = 5))

    private fun viewAt(position: Int, id: Int): View {
        mainLooper.idle()
        // Throws if the position has no bound view holder, for example when it is off screen or
        // the list is empty.
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    @Test
    fun savedMessagesUseTheirIdAndPendingOnesKeepTheirNegativeId() {
        adapter.items = listOf(pending("p1"), saved(7))
        assertEquals(listOf(-67890123000008, 7L), listOf(adapter.getItemId(0), adapter.getItemId(1)))

        // A saved message now carries the pending one's uuid "p1", and its item id still comes out
        // as the pending id, not 8.
        adapter.items = listOf(saved(8, uuid = "p1"))
        assertEquals(-67890123000008, adapter.getItemId(0))
    }

    @Test
    fun aChangedDisplayFlagRedrawsTheList() {
        adapter.items = listOf(saved(7))
        assertEquals(View.GONE, viewAt(0, R.id.message_created).visibility)
        var redraws = 0
        // Registered after the first items are set, so only changes made from here on are counted.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                redraws++
            }
        })

        adapter.showTimestamps = true
        // Setting the same value again must not notify: one redraw for two assignments.
        adapter.showTimestamps = true

        assertEquals(1, redraws)
        assertEquals(View.VISIBLE, viewAt(0, R.id.message_created).visibility)
    }

    @Test
    fun retryResendsAFailedPendingMessageButNotADeletedOne() {
        val backend = startBackend()
        val realm = Realm.getDefaultInstance()
        val failed = PendingMessage("p1", conversationId = 3, text = "hi", failed = true)
        val deleted = PendingMessage("p2", conversationId = 3, failed = true)
        realm.executeTransaction {
            it.copyToRealmOrUpdate(failed)
            // copyToRealmOrUpdate returns the stored instance, so the object the wrapper holds is
            // the one marked deleted.
            it.copyToRealmOrUpdate(deleted).deleteFromRealm()
        }
        adapter.items = listOf(MessageWrapper(pendingMessage = deleted), MessageWrapper(pendingMessage = failed))

        viewAt(0, R.id.message_retry).performClick()
        // Clicking retry on the deleted message queues no service start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        viewAt(1, R.id.message_retry).performClick()
        runNextStartedService(MessageSendingService::class.java)

        // After the sending service ran, a saved Message exists under the same uuid and the
        // backend received exactly one post.
        assertNotNull(realm.where(Message::class.java).equalTo("uuid", "p1").findFirst())
        assertEquals("hi", backend.messages.single().getString("text"))
        backend.stop()
    }

    @Test
    fun readRangesAreEmittedOnceAfterScrollingIsIdle() {
        adapter.items = listOf(saved(1), saved(2), saved(3))
        mainLooper.idle()
        val observer = MessageReadObserver(adapter, layoutManager)
        val ranges = observer.getReadMessages().test()

        observer.checkNow()
        // One millisecond short of 400: nothing may be emitted yet.
        mainLooper.idleFor(Duration.ofMillis(399))
        ranges.assertNoValues()
        mainLooper.idleFor(Duration.ofMillis(1))
        // A second check over the same visible rows must add no new range.
        observer.checkNow()
        mainLooper.idleFor(Duration.ofMillis(400))
        // The list now starts with a pending message; the check after it must not add a range
        // either.
        adapter.items = listOf(pending("p1"), saved(2))
        mainLooper.idle()
        observer.checkNow()
        mainLooper.idleFor(Duration.ofMillis(400))

        // Exactly one range overall, built from the saved ids 3 and 1 of the first list.
        ranges.assertValues(MessageRange(3, 1))
    }
}
