/*
 * Shows the photos, caption, reply and mention suggestions of a photo message, and forwards every
 * user action to SendPhotoConfirmationViewModel. The view model's viewState and events are
 * observed on the main thread: render redraws all views from each state and keeps it for the click
 * and selection handlers, while handle finishes the screen, opens the gallery or replaces the
 * input text. A span watcher on the input reports cursor moves, so link previews and mentions
 * follow the cursor. The screen is started with createIntent, and ResultIntentBuilder defines its
 * result extras.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.NoCopySpan
import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.URLSpan
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import ch.beekeeper.features.chat.R
import ch.beekeeper.features.chat.ui.chat.models.HyperlinkState
import ch.beekeeper.features.chat.ui.chat.models.MessageBarState
import ch.beekeeper.features.chat.ui.chat.models.SendButtonState
import ch.beekeeper.features.chat.ui.dagger.ChatFeatureComponent
import ch.beekeeper.features.chat.ui.mentions.viewmodels.MentionSuggestionsChildViewModel
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.events.SendPhotoConfirmationEvent
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewmodels.SendPhotoConfirmationViewModel
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewstate.SendPhotoConfirmationViewState
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.ui.activities.BaseActivityEvent
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Confirms the photos, caption and reply before they are sent to a chat.
 */
class SendPhotoConfirmationActivity : Activity() {

    /**
     * Injected in onCreate through the application's ChatFeatureComponent, before any listener can
     * use it.
     */
    @Inject
    lateinit var viewModel: SendPhotoConfirmationViewModel

    /**
     * Holds the state and event subscriptions, which are disposed in onDestroy.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Runs each task by posting it to the main looper, so observeOn(mainThread) delivers states
     * and events on the UI thread.
     */
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }
    /**
     * Looked up lazily because views exist only after setContentView.
     */
    private val input by lazy { findViewById<EditText>(R.id.message_input) }
    /**
     * Display names of the current suggestions, in the same order as the state's list, so a tapped
     * position maps back to that list.
     */
    private val suggestions by lazy { ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) }
    /**
     * The last rendered state, read by the suggestion click handler and the selection watcher; it
     * is null until the first render.
     */
    private var state: SendPhotoConfirmationViewState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ChatFeatureComponent.Provider).provideChatFeatureComponent().inject(this)
        setContentView(R.layout.activity_send_photo_confirmation)
        // Views and subscriptions are set up before initialize, so states emitted while it runs
        // are already rendered.
        routeViews()
        subscriptions.add(viewModel.viewState.observeOn(mainThread).subscribe(::render))
        subscriptions.add(viewModel.events.observeOn(mainThread).subscribe(::handle))
        // The chat id extra is required, and the !! throws if it is absent. Missing photos become
        // an empty list, and the caption and reply stanza id may be null.
        @Suppress("DEPRECATION")
        viewModel.initialize(
            ChatId(intent.getStringExtra(EXTRA_CHAT_ID)!!),
            intent.getParcelableArrayListExtra<Uri>(EXTRA_PHOTO_URIS).orEmpty(),
            intent.getStringExtra(EXTRA_CAPTION),
            intent.getStringExtra(EXTRA_REPLY_STANZA_ID)
        )
    }

    /**
     * Wires every button, the suggestion list and the input to the view model; setContentView must
     * already have run.
     */
    private fun routeViews() {
        click(R.id.add_photo) { viewModel.onSelectAttachmentButtonClicked() }
        click(R.id.remove_photo) { viewModel.onDeleteButtonClicked() }
        // An empty href is passed, with the current selection as the link's text range.
        click(R.id.add_link) { viewModel.onAddHyperlink("", input.selectionStart..input.selectionEnd) }
        click(R.id.discard_link) { viewModel.discardLinkEdit() }
        click(R.id.dismiss_reply) { viewModel.onReplyDismissed() }
        click(R.id.send) { viewModel.onSendButtonClicked() }
        val suggestionList = findViewById<ListView>(R.id.mention_suggestions)
        suggestionList.adapter = suggestions
        // Uses the last rendered state. The position indexes its suggestions because render fills
        // the adapter from that list in the same order.
        suggestionList.setOnItemClickListener { _, _, position, _ ->
            state!!.mentionsSuggestionsState.suggestions[position].let { viewModel.onMentionSuggestionSelected(it.profileId, it.displayName) }
        }
        suggestionList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit

            override fun onScroll(view: AbsListView, first: Int, visibleCount: Int, totalCount: Int) {
                // Asks for more once the last item is visible, for example first 10 with 5 visible
                // of 15. totalCount > 0 keeps an empty list from triggering it, since 0 + 0 >= 0.
                if (totalCount > 0 && first + visibleCount >= totalCount) viewModel.mentionSuggestionPaginationListener.loadMore()
            }
        })
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit

            // Every edit reports the whole current text.
            override fun afterTextChanged(text: Editable) = viewModel.onMessageTextChanged(text)
        })
        // Every new text of the input gets the watcher of its selection.
        input.setEditableFactory(object : Editable.Factory() {
            // The watcher spans the whole text and is inclusive at both ends, so it keeps covering
            // text typed at either edge.
            override fun newEditable(source: CharSequence): Editable = super.newEditable(source).apply {
                setSpan(SelectionWatcher(), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        })
        // This text goes through the factory above, so the initial text carries the watcher too.
        input.setText("")
    }

    /**
     * NoCopySpan keeps the watcher out of copies made of the text, so only the input's own text
     * reports selection changes.
     */
    private inner class SelectionWatcher : SpanWatcher, NoCopySpan {
        /**
         * Selection markers are spans, so setting or moving the cursor arrives here as an added or
         * changed span.
         */
        override fun onSpanAdded(text: Spannable, what: Any, start: Int, end: Int) = onSelectionChanged(text, what)

        override fun onSpanRemoved(text: Spannable, what: Any, start: Int, end: Int) = Unit

        override fun onSpanChanged(text: Spannable, what: Any, oldStart: Int, oldEnd: Int, start: Int, end: Int) = onSelectionChanged(text, what)

        /**
         * A cursor on a link previews it; leaving it hides the preview.
         */
        private fun onSelectionChanged(text: Spannable, what: Any) {
            // Only the selection end marker counts; every other span event, including the start
            // marker's, is ignored.
            if (what !== Selection.SELECTION_END) return
            val (start, end) = Selection.getSelectionStart(text) to Selection.getSelectionEnd(text)
            // The range runs from selection start to selection end, with equal ends for a plain
            // cursor.
            viewModel.onSelectionRangeChanged(start..end)
            // With a plain cursor, getSpans returns links that contain or touch that position, and
            // the first one found is used.
            val link = text.getSpans(start, end, URLSpan::class.java).firstOrNull()
            // Without a link, only a showing preview is discarded; an edit in progress stays open.
            if (link != null) {
                viewModel.onPreviewLink(link.url, text.getSpanStart(link)..text.getSpanEnd(link))
            } else if ((state?.messageBarState?.state as? MessageBarState.FullWithFormatting)?.hyperlinkState is HyperlinkState.Preview) {
                viewModel.discardLinkEdit()
            }
        }
    }

    /**
     * Redraws the whole screen from one state and keeps that state for the handlers above.
     */
    private fun render(state: SendPhotoConfirmationViewState) {
        this.state = state
        title = state.toolbarViewState.title?.localize(this)
        findViewById<Button>(R.id.send).isEnabled = state.sendButtonViewState.state == SendButtonState.SEND_ENABLED
        show(R.id.remove_photo, !state.removePhotoButtonViewState.isHidden)
        showText(R.id.photo_list_error, state.photoListErrorViewState.error)
        // A null photo uri clears the active preview.
        findViewById<ImageView>(R.id.active_preview).setImageBitmap(state.activePreviewViewState.photoUri?.let(::decodePhoto))
        show(R.id.preview_loading, state.activePreviewViewState.isLoading)
        showText(R.id.preview_error, state.activePreviewViewState.photoError)
        val photoList = findViewById<LinearLayout>(R.id.photo_list)
        // The thumbnail row is cleared and rebuilt on every render, decoding each photo again.
        photoList.removeAllViews()
        state.photoPreviews.data.forEach { preview ->
            photoList.addView(ImageView(this).apply {
                setImageBitmap(decodePhoto(preview.uri))
                isSelected = preview.isSelected
                // Unselected thumbnails are drawn at half opacity.
                alpha = if (preview.isSelected) 1f else UNSELECTED_ALPHA
                setOnClickListener { viewModel.onAdapterPhotoClicked(preview.uri) }
            }, LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.photo_preview_size), LinearLayout.LayoutParams.MATCH_PARENT))
        }
        show(R.id.photo_list_scroll, state.photoPreviews.isVisible)
        showText(R.id.message_error, state.messageLengthErrorViewState.error)
        // The cast expects the FullWithFormatting state; any other MessageBarState would throw
        // ClassCastException.
        val hyperlinkState = (state.messageBarState.state as MessageBarState.FullWithFormatting).hyperlinkState
        findViewById<TextView>(R.id.hyperlink_state).text = when (hyperlinkState) {
            HyperlinkState.Hidden -> null
            is HyperlinkState.Preview -> getString(R.string.link_preview, hyperlinkState.linkHref)
            is HyperlinkState.Edit -> getString(R.string.link_edit, hyperlinkState.linkHref)
        }
        // The link bar shows for a preview or an edit and hides for Hidden.
        show(R.id.hyperlink_bar, hyperlinkState != HyperlinkState.Hidden)
        val replyTo = state.replyingState.replyTo
        findViewById<TextView>(R.id.reply_preview).text = replyTo?.let { getString(R.string.replying_to, it.sender, it.body) }
        show(R.id.reply_bar, replyTo != null)
        // Clearing before adding keeps the adapter in the order of the state's suggestions, which
        // the click handler relies on.
        suggestions.clear()
        suggestions.addAll(state.mentionsSuggestionsState.suggestions.map { it.displayName })
        show(R.id.mention_suggestions, state.mentionsSuggestionsState.suggestions.isNotEmpty())
        show(R.id.suggestions_loading, state.mentionsSuggestionsState.isLoadingItems || state.mentionsSuggestionsState.isLoadingMoreItems)
    }

    /**
     * Events arrive as plain objects; any type not listed is ignored.
     */
    private fun handle(event: Any) {
        when (event) {
            is BaseActivityEvent.FinishWithResult -> {
                // The result data is returned only together with RESULT_OK.
                setResult(RESULT_OK, event.data)
                finish()
            }
            BaseActivityEvent.HideWindow -> finish()
            SendPhotoConfirmationEvent.OpenImageGallery -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                REQUEST_PICK_IMAGES
            )
            is SendPhotoConfirmationEvent.SetMessageText -> {
                // Setting the text also runs the text watcher and the editable factory; the cursor
                // is then moved to the end.
                input.setText(event.text)
                input.setSelection(input.length())
            }
            is MentionSuggestionsChildViewModel.LoadingFailedEvent -> Toast.makeText(this, R.string.error_loading_suggestions, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful gallery pick that carries data is handled.
        if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK && data != null) {
            val clipData = data.clipData
            // Several picked images arrive as clip data and a single one as data.data; no uri at
            // all gives an empty list.
            viewModel.onImagesPicked(clipData?.let { List(it.itemCount) { index -> it.getItemAt(index).uri } } ?: listOfNotNull(data.data))
        }
    }

    /**
     * Subscriptions are disposed before the view model is destroyed, so nothing it emits while
     * closing reaches render or handle.
     */
    override fun onDestroy() {
        subscriptions.dispose()
        viewModel.destroy()
        super.onDestroy()
    }

    /**
     * Opens the uri through the content resolver and closes the stream after decoding.
     */
    private fun decodePhoto(uri: Uri) = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

    private fun click(viewId: Int, action: () -> Unit) = findViewById<View>(viewId).setOnClickListener { action() }

    private fun show(viewId: Int, visible: Boolean) {
        findViewById<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Null text hides the view.
     */
    private fun showText(viewId: Int, text: Localizable?) {
        findViewById<TextView>(viewId).text = text?.localize(this)
        show(viewId, text != null)
    }

    /**
     * The result of a confirmed send: the photos' upload ids, the caption as HTML and whether the
     * message replies to another.
     */
    class ResultIntentBuilder(private val photoFileUploadIds: List<String>, private val messageText: String, private val hasReply: Boolean) {
        /**
         * The upload ids are copied into an ArrayList because the extra requires one; the extras
         * use the RESULT_ keys below.
         */
        fun build(): Intent = Intent()
            .putStringArrayListExtra(RESULT_FILE_UPLOAD_IDS, ArrayList(photoFileUploadIds))
            .putExtra(RESULT_MESSAGE_TEXT, messageText)
            .putExtra(RESULT_HAS_REPLY, hasReply)
    }

    /**
     * The RESULT_ keys are public so the starting screen can read the result. The EXTRA_ keys are
     * private, so createIntent is how they get filled.
     */
    companion object {
        const val RESULT_FILE_UPLOAD_IDS = "fileUploadIds"
        const val RESULT_MESSAGE_TEXT = "messageText"
        const val RESULT_HAS_REPLY = "hasReply"
        private const val EXTRA_CHAT_ID = "chatId"
        private const val EXTRA_PHOTO_URIS = "photoUris"
        private const val EXTRA_CAPTION = "caption"
        private const val EXTRA_REPLY_STANZA_ID = "replyStanzaId"
        /**
         * Matches the gallery request to its result in onActivityResult.
         */
        private const val REQUEST_PICK_IMAGES = 1
        private const val UNSELECTED_ALPHA = 0.5f

        /**
         * Builds the intent that onCreate reads; only the chat id is required there.
         */
        fun createIntent(context: Context, chatId: ChatId, photoUris: List<Uri>, caption: String?, replyStanzaId: String?): Intent =
            Intent(context, SendPhotoConfirmationActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId.value)
                .putParcelableArrayListExtra(EXTRA_PHOTO_URIS, ArrayList(photoUris))
                .putExtra(EXTRA_CAPTION, caption)
                .putExtra(EXTRA_REPLY_STANZA_ID, replyStanzaId)
    }
}
