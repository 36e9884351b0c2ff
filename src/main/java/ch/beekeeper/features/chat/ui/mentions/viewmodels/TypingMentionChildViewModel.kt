/*
 * Tracks the message text and the cursor, and after every text or selection change recomputes
 * whether an @mention is being typed. When a suggestion is chosen, the typed mention is replaced
 * with a linked one. Text changes and selection changes both go through update, which reads the
 * stored selection, so the latest of each is combined.
 */
package ch.beekeeper.features.chat.ui.mentions.viewmodels

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.URLSpan
import ch.beekeeper.sdk.core.utils.destroyer.Destroyer
import ch.beekeeper.sdk.ui.utils.html.asRichText
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

/**
 * The message text and the mention being typed in it: an "@query" that ends at the cursor.
 */
class TypingMentionChildViewModel(private val destroyer: Destroyer) {

    data class TypingMention(val query: String, val range: IntRange)

    data class ViewState(val messageText: Spanned, val typingMention: TypingMention?)

    sealed class Event {
        data class SetMessageText(val text: Spanned) : Event()
    }

    private val viewStates = BehaviorSubject.createDefault(ViewState("".asRichText(), null))
    private val eventSubject = PublishSubject.create<Event>()
    /**
     * Inclusive range from selection start to selection end; equal ends mean a plain cursor.
     */
    private var selection = 0..0

    val viewState: Observable<ViewState> = viewStates

    val events: Observable<Event> = eventSubject

    fun initialize() {
        // Completes both subjects when the destroyer runs, ending every subscriber's stream.
        destroyer.own {
            viewStates.onComplete()
            eventSubject.onComplete()
        }
    }

    /**
     * Copied into an immutable SpannedString, so later edits to the caller's text do not change
     * the stored state.
     */
    fun onMessageTextChanged(text: Spanned) = update(SpannedString(text))

    fun onSelectionRangeChanged(range: IntRange) {
        selection = range
        update(viewStates.value!!.messageText)
    }

    /**
     * Replaces the typed "@query" with a mention of the profile, as a link to it.
     */
    fun onMentionSuggestionSelected(profileId: String, displayName: String) {
        val mention = viewStates.value!!.typingMention ?: return
        val mentionText = "@$displayName"
        // With the text hi @an and a mention range of 3..5, choosing Anna replaces 3 until 6 with
        // @Anna and a space, giving hi @Anna followed by a space.
        val text = SpannableStringBuilder(viewStates.value!!.messageText).replace(mention.range.first, mention.range.last + 1, "$mentionText ")
        // The link covers 3 until 8 and points to mention: plus the profile id; exclusive ends
        // keep text typed at either edge out of the link.
        text.setSpan(URLSpan(MENTION_SCHEME + profileId), mention.range.first, mention.range.first + mentionText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The cursor goes to 3 + 5 + 1 = 9, just after the added space.
        val cursor = mention.range.first + mentionText.length + 1
        selection = cursor..cursor
        update(SpannedString(text))
        // update finds a space between the @ and the new cursor, so no mention stays open. The
        // event hands the new text to the view for display.
        eventSubject.onNext(Event.SetMessageText(viewStates.value!!.messageText))
    }

    private fun update(text: Spanned) {
        // Only a plain cursor inside the text can end a mention; a range selection gives none.
        val cursor = selection.first.takeIf { it == selection.last && it <= text.length }
        // For hi @an with the cursor at 6, the last @ before it is at 3, the query is an and the
        // range is 3 until 6. A cursor at 0, no earlier @, or whitespace after the @, as in @an x,
        // gives no mention.
        val start = cursor?.let { text.lastIndexOf('@', it - 1) }?.takeIf { it >= 0 }
        val query = start?.let { text.substring(it + 1, cursor) }?.takeIf { query -> query.none { it.isWhitespace() } }
        viewStates.onNext(ViewState(text, query?.let { TypingMention(it, start until cursor!!) }))
    }

    class Provider @Inject constructor() {
        fun get(destroyer: Destroyer) = TypingMentionChildViewModel(destroyer)
    }

    companion object {
        const val MENTION_SCHEME = "mention:"
    }
}
