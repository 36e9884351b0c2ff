/*
 * The view model behind a screen where picked photos and a caption are confirmed before being sent
 * to a chat. `initialize` seeds it with the chat id, photo URIs, an optional HTML caption and an
 * optional reply. From there `UpdatePhotosListUseCase` recomputes the thumbnail list, send-button
 * state and error label, and each result picks the selected photo, which drives
 * `UpdateActivePreviewUseCase` for the large preview. Caption edits go through the typing-mention
 * child, whose state sets `messageText` (revalidating its length) and forwards the mention query
 * to the suggestions child. Sending packs the previews' upload ids, the HTML caption and the reply
 * flag into a result intent, and every subscription is owned by `destroyer`.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewmodels

import android.app.Application
import android.net.Uri
import android.text.Spanned
import ch.beekeeper.features.chat.R as ChatFeatureR
import ch.beekeeper.features.chat.ui.chat.models.HyperlinkState
import ch.beekeeper.features.chat.ui.chat.models.MessageBarState
import ch.beekeeper.features.chat.ui.chat.models.SendButtonState
import ch.beekeeper.features.chat.ui.chat.usecases.ChatMetaLookupUseCase
import ch.beekeeper.features.chat.ui.chat.utils.ReplyingStateManager
import ch.beekeeper.features.chat.ui.chat.validator.MessageLengthValidator
import ch.beekeeper.features.chat.ui.mentions.viewmodels.MentionSuggestionsChildViewModel
import ch.beekeeper.features.chat.ui.mentions.viewmodels.TypingMentionChildViewModel
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.SendPhotoConfirmationActivity
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.events.SendPhotoConfirmationEvent
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.events.toSendPhotoConfirmationEvent
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.models.PhotoPreviewData
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.usecases.UpdateActivePreviewUseCase
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.usecases.UpdatePhotosListUseCase
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewstate.PartialSendPhotoConfirmationViewState
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewstate.SendPhotoConfirmationViewState
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewstate.SendPhotoConfirmationViewStateReducer
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.utils.Optional
import ch.beekeeper.sdk.core.utils.destroyer.Destroyable
import ch.beekeeper.sdk.core.utils.extensions.logException
import ch.beekeeper.sdk.core.utils.extensions.ownedBy
import ch.beekeeper.sdk.ui.activities.BaseActivityEvent
import ch.beekeeper.sdk.ui.utils.html.asRichText
import ch.beekeeper.sdk.ui.utils.html.htmlSpanned
import ch.beekeeper.sdk.ui.utils.html.toHtmlString
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import ch.beekeeper.sdk.ui.utils.localization.StringResLocalizable
import ch.beekeeper.sdk.ui.viewmodels.BaseActivityViewModel
import ch.beekeeper.sdk.ui.viewmodels.WithPagination
import javax.inject.Inject

/**
 * Every public input from the screen is either delegated to a child view model or turned into a
 * partial view state or a one-time event.
 */
class SendPhotoConfirmationViewModel @Inject constructor(
    application: Application,
    typingMentionChildViewModelProvider: TypingMentionChildViewModel.Provider,
    mentionSuggestionsChildViewModelProvider: MentionSuggestionsChildViewModel.Provider,
    chatMetaLookupUseCaseProvider: ChatMetaLookupUseCase.Provider,
    private val updatePhotosListUseCase: UpdatePhotosListUseCase,
    private val updateActivePreviewUseCase: UpdateActivePreviewUseCase,
    private val messageLengthValidator: MessageLengthValidator,
    private val replyingStateManager: ReplyingStateManager,
) : BaseActivityViewModel<SendPhotoConfirmationViewState, PartialSendPhotoConfirmationViewState>(
    application
) {

    override fun getViewStateReducer() = SendPhotoConfirmationViewStateReducer
    /**
     * A getter rather than a stored value, so it reads the suggestions child only when accessed,
     * after construction has finished.
     */
    val mentionSuggestionPaginationListener: WithPagination get() = mentionSuggestionsChildViewModel

    /**
     * The children and the lookup use case are built with this view model's `destroyer`, so their
     * lifetime ends with it.
     */
    private val typingMentionChildViewModel = typingMentionChildViewModelProvider.get(destroyer)
    private val mentionSuggestionsChildViewModel = mentionSuggestionsChildViewModelProvider.get(destroyer)
    private val chatMetaLookupUseCase = chatMetaLookupUseCaseProvider.get(destroyer)

    private var chatId: ChatId? = null
    /**
     * Each holds the latest in-flight subscription, so a new request destroys the old one first
     * and a stale result cannot overwrite newer state.
     */
    private var updateActivePreviewDestroyable: Destroyable? = null
    private var updatePhotoListDestroyable: Destroyable? = null
    private var selectedPhotoUri: Uri? = null
    /**
     * The setter revalidates only when the text really changes, and `messageLengthError`'s own
     * setter pushes a state only when the error changes, so identical text emitted again causes no
     * view update.
     */
    private var messageText = "".asRichText()
        set(value) {
            if (field != value) {
                field = value
                messageLengthError = messageLengthValidator.validateWithMessage(value.toString())
            }
        }
    /**
     * Null means the caption length is acceptable, and the matching `MessageErrorState` is then
     * cleared.
     */
    private var messageLengthError: Localizable? = null
        set(value) {
            if (field != value) {
                field = value
                updatePartialViewState(PartialSendPhotoConfirmationViewState.MessageErrorState(value))
            }
        }

    /**
     * Set when a reply stanza id was given and cleared by `onReplyDismissed`; the send result
     * carries its value at that moment.
     */
    private var hasReply = false

    /**
     * Starting state before any use case answers: no toolbar title, send disabled, main preview
     * loading, no thumbnails and the link editor hidden.
     */
    override fun initNewViewState() = SendPhotoConfirmationViewState(
        toolbarViewState = PartialSendPhotoConfirmationViewState.Toolbar(null),
        sendButtonViewState = PartialSendPhotoConfirmationViewState.SendButton(SendButtonState.SEND_DISABLED),
        removePhotoButtonViewState = PartialSendPhotoConfirmationViewState.RemovePhotoButton(false),
        photoListErrorViewState = PartialSendPhotoConfirmationViewState.PhotoListErrorState(null),
        activePreviewViewState = PartialSendPhotoConfirmationViewState.ActivePreview(
            photoUri = null,
            isLoading = true,
            photoError = null
        ),
        photoPreviews = PartialSendPhotoConfirmationViewState.PhotoPreviews(
            isVisible = false,
            data = emptyList()
        ),
        messageLengthErrorViewState = PartialSendPhotoConfirmationViewState.MessageErrorState(null),
        messageBarState = PartialSendPhotoConfirmationViewState.MessageBarViewState(
            MessageBarState.FullWithFormatting(HyperlinkState.Hidden)
        ),
        replyingState = PartialSendPhotoConfirmationViewState.Replying(null),
        mentionsSuggestionsState = PartialSendPhotoConfirmationViewState.MentionsSuggestions(
            suggestions = emptyList(),
            isLoadingItems = false,
            isLoadingMoreItems = false,
        ),
    )

    /**
     * A second call with the same chat id returns without doing anything, while a different chat
     * id fails `check` with an IllegalStateException.
     */
    fun initialize(chatId: ChatId, photoUrls: List<Uri>, caption: String?, replyStanzaId: String?) {
        this.chatId?.let {
            check(it == chatId) { "Already initialized" }
            return
        }

        // `chatId` must be set before `initializeMentionSuggestion`, which reads it with `!!`.
        this.chatId = chatId
        hasReply = replyStanzaId != null

        fetchChatMetaInformation(chatId)
        // Called with no adds or removes, `photoUrls` is never passed in, so the first list comes
        // only from `UpdatePhotosListUseCase` working on the still-empty previews.
        updatePhotoList(photoUrls)

        // The reply observer is subscribed before `applyReply` is called, and each value it gets
        // replaces the Replying state.
        if (hasReply) {
            replyingStateManager.observe(chatId).subscribe {
                updatePartialViewState(PartialSendPhotoConfirmationViewState.Replying(it.value))
            }.ownedBy(destroyer)
            replyingStateManager.applyReply(replyStanzaId)
        }

        // Mention observation is set up before the caption is applied, so the caption passes
        // through the typing child and reaches `messageText`.
        observeTypingMentions()
        initializeMentionSuggestion()

        // The caption is parsed from HTML once and used twice: given to the typing child as if
        // typed, and emitted so the input field shows the same text.
        caption?.let {
            val caption = it.htmlSpanned()
            onMessageTextChanged(caption)
            emitEvent(SendPhotoConfirmationEvent.SetMessageText(caption))
        }
    }

    private fun observeTypingMentions() {
        typingMentionChildViewModel.initialize()

        // Observe text and mention queries state and update view accordingly
        typingMentionChildViewModel.viewState.subscribe { state ->
            messageText = state.messageText
            // A null query, when no mention is being typed, is still passed on, wrapped in an
            // empty `Optional`.
            mentionSuggestionsChildViewModel.onQueryChanged(Optional(state.typingMention?.query))
        }.ownedBy(destroyer)

        // Pipe any one time events fired by the child view model so they can be handled in any component
        typingMentionChildViewModel.events
            .map { it.toSendPhotoConfirmationEvent() }
            .subscribe { emitEvent(it) }
            .ownedBy(destroyer)
    }

    /**
     * Selection is updated first so the following list recomputation, with nothing added or
     * removed, receives the new `selectedPhotoUri`.
     */
    fun onAdapterPhotoClicked(uri: Uri) {
        updateSelectedPhoto(uri)
        updatePhotoList()
    }

    fun onSendButtonClicked() {
        // Previews whose `fileUploadId` is null are left out of the result, and the caption is
        // converted back to HTML.
        val photoFileUploadIds = getCurrentViewState().photoPreviews.data.mapNotNull { it.fileUploadId }
        val messageText = messageText.toHtmlString()

        val intent = SendPhotoConfirmationActivity.ResultIntentBuilder(photoFileUploadIds, messageText, hasReply).build()
        emitEvent(BaseActivityEvent.FinishWithResult(data = intent))
    }

    fun onMessageTextChanged(text: Spanned) {
        typingMentionChildViewModel.onMessageTextChanged(text)
    }

    fun onSelectionRangeChanged(range: IntRange) {
        typingMentionChildViewModel.onSelectionRangeChanged(range)
    }

    fun onMentionSuggestionSelected(profileId: String, displayName: String) {
        typingMentionChildViewModel.onMentionSuggestionSelected(profileId, displayName)
    }

    fun onDeleteButtonClicked() {
        // Does nothing when no photo is selected.
        selectedPhotoUri?.let {
            updatePhotoList(itemsToRemove = listOf(it))
        }
    }

    fun onSelectAttachmentButtonClicked() {
        emitEvent(SendPhotoConfirmationEvent.OpenImageGallery)
    }

    fun onImagesPicked(files: List<Uri>) {
        updatePhotoList(itemsToAdd = files)
    }

    /**
     * The toolbar title is a localized template filled with the chat's title; a failed lookup is
     * only logged and the title stays null.
     */
    private fun fetchChatMetaInformation(chatId: ChatId) {
        chatMetaLookupUseCase(ChatMetaLookupUseCase.Params(chatId))
            .subscribe({
                updatePartialViewState(
                    PartialSendPhotoConfirmationViewState.Toolbar(
                        title = StringResLocalizable(
                            ChatFeatureR.string.title_send_attachment_confirmation_screen,
                            it.title
                        )
                    )
                )
            }, ::logException)
            .ownedBy(destroyer)
    }

    private fun initializeMentionSuggestion() {
        // Relies on `initialize` having set `chatId` first; called earlier, the `!!` throws.
        mentionSuggestionsChildViewModel.initialize(chatId!!)

        mentionSuggestionsChildViewModel.viewState.subscribe { state ->
            updatePartialViewState(
                PartialSendPhotoConfirmationViewState.MentionsSuggestions(
                    suggestions = state.suggestions,
                    isLoadingItems = state.isLoadingItems,
                    isLoadingMoreItems = state.isLoadingMoreItems,
                )
            )
        }.ownedBy(destroyer)

        // Pipe one time events fired by the child view model
        mentionSuggestionsChildViewModel.events.subscribe(this::emitEvent).ownedBy(destroyer)
    }

    /**
     * Null `itemsToAdd` and `itemsToRemove` mean a plain recomputation from the current previews
     * and selection, as used after a thumbnail tap.
     */
    private fun updatePhotoList(itemsToAdd: List<Uri>? = null, itemsToRemove: List<Uri>? = null) {
        updatePhotoListDestroyable?.destroy()

        val param = UpdatePhotosListUseCase.Params(
            photoPreviews = getCurrentViewState().photoPreviews.data,
            selectedPhotoUri = selectedPhotoUri,
            itemsToAdd = itemsToAdd,
            itemsToRemove = itemsToRemove
        )

        updatePhotoListDestroyable = updatePhotosListUseCase(param).subscribe({
            updatePhotosPreviews(it.photoListVisible, it.photoList)
            updateSendButton(it.sendButtonState)
            updatePhotoListErrorLabel(it.photoListErrorLabel)
        }, ::logException).ownedBy(destroyer)
    }

    private fun updatePhotosPreviews(visible: Boolean, data: List<PhotoPreviewData>) {
        updatePartialViewState(PartialSendPhotoConfirmationViewState.PhotoPreviews(visible, data))

        // The selection follows the use case's `isSelected` flag; if no preview is flagged it
        // becomes null, which starts an active-preview update for a null URI.
        val selectedPreview = data.firstOrNull { it.isSelected }
        updateSelectedPhoto(selectedPreview?.uri)

        // An empty result, for example after the last photo is deleted, emits `HideWindow`.
        if (data.isEmpty()) {
            emitEvent(BaseActivityEvent.HideWindow)
        }
    }

    private fun updateSendButton(sendButtonState: SendButtonState) {
        updatePartialViewState(PartialSendPhotoConfirmationViewState.SendButton(sendButtonState))
    }

    private fun updatePhotoListErrorLabel(errorLabel: Localizable?) {
        updatePartialViewState(PartialSendPhotoConfirmationViewState.PhotoListErrorState(errorLabel))
    }

    private fun updateSelectedPhoto(uri: Uri?) {
        // Returning early for an unchanged URI keeps a running preview request from being
        // restarted for the same photo.
        if (selectedPhotoUri == uri) {
            return
        }

        selectedPhotoUri = uri
        // The previews are already updated when this runs from `updatePhotosPreviews`, so a photo
        // that was just added is found here.
        val fileUploadId = getCurrentViewState().photoPreviews.data.firstOrNull { it.uri == uri }?.fileUploadId
        updateActivePreviewDestroyable?.destroy()

        updateActivePreviewDestroyable = updateActivePreviewUseCase(
            UpdateActivePreviewUseCase.Params(uri, fileUploadId)
        ).subscribe({
            updateActivePreview(it)
        }, ::logException).ownedBy(destroyer)
    }

    private fun updateActivePreview(activePreviewOutputParams: UpdateActivePreviewUseCase.OutputParams) {
        updatePartialViewState(
            PartialSendPhotoConfirmationViewState.ActivePreview(
                photoUri = activePreviewOutputParams.uri,
                isLoading = activePreviewOutputParams.isLoading,
                photoError = activePreviewOutputParams.photoError
            )
        )
    }

    fun onPreviewLink(link: String, range: IntRange) = onHyperlinkFormatting(true, link, range)

    fun onAddHyperlink(link: String, range: IntRange) = onHyperlinkFormatting(false, link, range)

    /**
     * `isPreview` chooses between showing an existing link and editing it, and both keep the full
     * formatting bar.
     */
    private fun onHyperlinkFormatting(isPreview: Boolean, link: String, range: IntRange) {
        val linkState = if (isPreview) {
            HyperlinkState.Preview(linkHref = link, linkRange = range)
        } else {
            HyperlinkState.Edit(linkHref = link, linkRange = range)
        }

        updatePartialViewState(
            PartialSendPhotoConfirmationViewState.MessageBarViewState(MessageBarState.FullWithFormatting(linkState))
        )
    }

    /**
     * Puts the link state back to `Hidden`, the same value the screen starts with.
     */
    fun discardLinkEdit() {
        updatePartialViewState(
            PartialSendPhotoConfirmationViewState.MessageBarViewState(
                MessageBarState.FullWithFormatting(HyperlinkState.Hidden)
            )
        )
    }

    /**
     * After this the send result carries false for the reply. The reply observer from `initialize`
     * stays subscribed and reflects whatever `applyReply(null)` produces.
     */
    fun onReplyDismissed() {
        hasReply = false
        replyingStateManager.applyReply(null)
    }
}
