/*
 * Turns scrolling of a message list into a stream of visible message ID ranges. Scroll callbacks
 * and checkNow both go through one DebouncedTask built with a 400 ms timeout, and that task runs
 * the check. The check takes the first and last visible adapter positions, resolves their messages
 * and publishes the range on a subject, unless an equal range is among the recently sent ones.
 */
package ch.beekeeper.sdk.ui.adapters.scrolllisteners

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ch.beekeeper.sdk.core.utils.destroyer.Destroyable
import ch.beekeeper.sdk.ui.adapters.messages.MessagesAdapter
import ch.beekeeper.sdk.ui.domains.legacy_chats.dto.MessageRange
import ch.beekeeper.sdk.ui.utils.extensions.getFirstVisiblePosition
import ch.beekeeper.sdk.ui.utils.extensions.getLastVisiblePosition
import ch.beekeeper.sdk.ui.utils.tasks.DebouncedTask

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import kotlin.time.Duration.Companion.milliseconds

/**
 * Emits ranges of messages that became visible while scrolling
 */
class MessageReadObserver(
    private val adapter: MessagesAdapter,
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener(), Destroyable {

    private val checkScrollPositionTask = DebouncedTask({ checkScrollPosition() }, SCROLL_IDLE_TIMEOUT)
    private val readMessagesSubject: PublishSubject<MessageRange> = PublishSubject.create<MessageRange>()

    fun getReadMessages(): Observable<MessageRange> = readMessagesSubject
    private val recentMessageRanges: MutableList<MessageRange> = mutableListOf()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        checkScrollPositionTask()
    }

    fun checkNow() {
        // Starts the same debounced check that a scroll would, without needing any scroll
        // movement.
        checkScrollPositionTask()
    }

    private fun checkScrollPosition() {
        getFirstVisiblePosition(layoutManager)?.let { firstVisible ->
            getLastVisiblePosition(layoutManager)?.let { lastVisible ->
                val firstVisibleMessage = adapter.getItem(firstVisible)?.message ?: return
                // If either end has no item or no message, the check stops without emitting.
                val lastVisibleMessage = adapter.getItem(lastVisible)?.message ?: return
                // Range runs from the last visible message to the first visible one
                markRangeAsReadIfNeeded(MessageRange(lastVisibleMessage.id, firstVisibleMessage.id))
            }
        }
    }

    private fun markRangeAsReadIfNeeded(messageRange: MessageRange) {
        // A range equal to one already in the cache is not published again.
        if (recentMessageRanges.contains(messageRange)) return
        // Trims only when more than 30 ranges are held, so after adding the cache holds up to 31.
        if (recentMessageRanges.count() > MESSAGE_RANGE_CACHE_MAX_SIZE) recentMessageRanges.removeAt(0)
        recentMessageRanges.add(messageRange)
        readMessagesSubject.onNext(messageRange)
    }

    override fun destroy() {
        checkScrollPositionTask.destroy()
    }

    companion object {
        private val SCROLL_IDLE_TIMEOUT = 400.milliseconds
        private const val MESSAGE_RANGE_CACHE_MAX_SIZE = 30
    }
}
