/*
 * Loads mention suggestions for one chat from the backend in pages of PAGE_SIZE, for the current
 * query. onQueryChanged restarts at the first page and loadMore asks for the next. Each answer
 * replaces or extends the list in viewState, while a failure clears the loading flags and emits a
 * LoadingFailedEvent. initialize must run before a query arrives, since load reads chatId.
 */
package ch.beekeeper.features.chat.ui.mentions.viewmodels

import android.net.Uri
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.network.objects
import ch.beekeeper.sdk.core.utils.Optional
import ch.beekeeper.sdk.core.utils.destroyer.Destroyer
import ch.beekeeper.sdk.core.utils.extensions.ownedBy
import ch.beekeeper.sdk.ui.viewmodels.WithPagination
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import org.json.JSONObject

/**
 * The people of the chat who match the mention query, loaded page by page.
 */
class MentionSuggestionsChildViewModel(private val apiClient: ApiClient, private val destroyer: Destroyer) : WithPagination {

    data class MentionSuggestion(val profileId: String, val displayName: String)

    data class ViewState(
        val suggestions: List<MentionSuggestion> = emptyList(),
        val isLoadingItems: Boolean = false,
        val isLoadingMoreItems: Boolean = false,
    )

    data class LoadingFailedEvent(val error: Throwable)

    private val viewStates = BehaviorSubject.createDefault(ViewState())
    private val eventSubject = PublishSubject.create<LoadingFailedEvent>()
    private lateinit var chatId: ChatId
    private var query: String? = null
    /**
     * Taken from the last answer; loadMore does nothing until a page says more exist.
     */
    private var hasMore = false

    val viewState: Observable<ViewState> = viewStates

    val events: Observable<LoadingFailedEvent> = eventSubject

    fun initialize(chatId: ChatId) {
        this.chatId = chatId
    }

    fun onQueryChanged(query: Optional<String>) {
        // A repeated query, including null twice, changes nothing.
        if (query.value == this.query) return
        this.query = query.value
        // A null query clears the list; any other query starts again at offset 0.
        if (query.value == null) viewStates.onNext(ViewState()) else load(offset = 0)
    }

    override fun loadMore() {
        val state = viewStates.value!!
        // The offset is the number already shown, so with 20 suggestions the next request asks for
        // offset=20. A load in flight blocks another.
        if (hasMore && !state.isLoadingItems && !state.isLoadingMoreItems) load(offset = state.suggestions.size)
    }

    private fun load(offset: Int) {
        val query = query ?: return
        // Exactly one flag is set: isLoadingItems for the first page, isLoadingMoreItems for later
        // pages.
        viewStates.onNext(viewStates.value!!.copy(isLoadingItems = offset == 0, isLoadingMoreItems = offset > 0))
        // The request runs on the io scheduler, and its subscription is owned by destroyer, so it
        // ends with the screen. An answer for a query that has since changed is dropped, so a slow
        // earlier request cannot overwrite newer results.
        Single.fromCallable {
            // Uri.encode escapes the query, so a b is sent as a%20b.
            JSONObject(apiClient.get("/api/chats/$chatId/mention_suggestions?query=${Uri.encode(query)}&offset=$offset&limit=$PAGE_SIZE"))
        }.subscribeOn(Schedulers.io()).subscribe({ answer ->
            if (query != this.query) return@subscribe
            hasMore = answer.getBoolean("has_more")
            val page = answer.getJSONArray("profiles").objects().map { MentionSuggestion(it.getString("id"), it.getString("display_name")) }
            // A fresh ViewState clears both loading flags; page 0 replaces the list and later
            // pages are appended to it.
            viewStates.onNext(ViewState(if (offset == 0) page else viewStates.value!!.suggestions + page))
        }, { error ->
            viewStates.onNext(viewStates.value!!.copy(isLoadingItems = false, isLoadingMoreItems = false))
            eventSubject.onNext(LoadingFailedEvent(error))
        }).ownedBy(destroyer)
    }

    class Provider @Inject constructor(private val apiClient: ApiClient) {
        fun get(destroyer: Destroyer) = MentionSuggestionsChildViewModel(apiClient, destroyer)
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
