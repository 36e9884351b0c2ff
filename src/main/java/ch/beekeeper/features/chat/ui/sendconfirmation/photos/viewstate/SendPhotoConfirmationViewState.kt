/*
 * Holds the screen state as one immutable object with ten slots, each covering one widget or area.
 * Producers emit single PartialSendPhotoConfirmationViewState values. The reducer copies each one
 * into its matching slot and leaves every other slot unchanged. Adding a screen element needs a
 * new partial subclass, a new field here and a new reducer branch.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.viewstate

import android.net.Uri
import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.ui.chat.models.MessageBarState
import ch.beekeeper.features.chat.ui.chat.models.SendButtonState
import ch.beekeeper.features.chat.ui.mentions.viewmodels.MentionSuggestionsChildViewModel.MentionSuggestion
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.models.PhotoPreviewData
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import ch.beekeeper.sdk.ui.viewmodels.BaseActivityViewModel

/**
 * Each field's type is the partial subclass that replaces it, so a partial carries the slot's
 * whole value rather than a diff.
 */
data class SendPhotoConfirmationViewState(
    val toolbarViewState: PartialSendPhotoConfirmationViewState.Toolbar,
    val sendButtonViewState: PartialSendPhotoConfirmationViewState.SendButton,
    val removePhotoButtonViewState: PartialSendPhotoConfirmationViewState.RemovePhotoButton,
    val photoListErrorViewState: PartialSendPhotoConfirmationViewState.PhotoListErrorState,
    val activePreviewViewState: PartialSendPhotoConfirmationViewState.ActivePreview,
    val photoPreviews: PartialSendPhotoConfirmationViewState.PhotoPreviews,
    val messageLengthErrorViewState: PartialSendPhotoConfirmationViewState.MessageErrorState,
    val messageBarState: PartialSendPhotoConfirmationViewState.MessageBarViewState,
    val replyingState: PartialSendPhotoConfirmationViewState.Replying,
    val mentionsSuggestionsState: PartialSendPhotoConfirmationViewState.MentionsSuggestions,
)

/**
 * Sealed, so the reducer's when covers every subclass without an else. A subclass added without a
 * branch fails to compile.
 */
sealed class PartialSendPhotoConfirmationViewState {
    data class Toolbar(val title: Localizable?) : PartialSendPhotoConfirmationViewState()

    data class SendButton(val state: SendButtonState) : PartialSendPhotoConfirmationViewState()

    data class RemovePhotoButton(val isHidden: Boolean) : PartialSendPhotoConfirmationViewState()

    data class PhotoListErrorState(val error: Localizable?) : PartialSendPhotoConfirmationViewState()

    /**
     * Matches UpdateActivePreviewUseCase.OutputParams field for field: uri, loading flag and
     * error.
     */
    data class ActivePreview(val photoUri: Uri?, val isLoading: Boolean, val photoError: Localizable?) : PartialSendPhotoConfirmationViewState()

    /**
     * Matches the list part of UpdatePhotosListUseCase's output: visibility, and previews with
     * their selection flags.
     */
    data class PhotoPreviews(val isVisible: Boolean, val data: List<PhotoPreviewData>) : PartialSendPhotoConfirmationViewState()

    /**
     * Lands in the field named messageLengthErrorViewState.
     */
    data class MessageErrorState(val error: Localizable?) : PartialSendPhotoConfirmationViewState()

    data class MessageBarViewState(val state: MessageBarState) : PartialSendPhotoConfirmationViewState()

    data class Replying(val replyTo: ChatMessageRealmModel?) : PartialSendPhotoConfirmationViewState()

    /**
     * Suggestions and both loading flags are replaced together as one slot.
     */
    data class MentionsSuggestions(
        val suggestions: List<MentionSuggestion>,
        val isLoadingItems: Boolean,
        val isLoadingMoreItems: Boolean,
    ) : PartialSendPhotoConfirmationViewState()
}

/**
 * A stateless object, so a single instance serves every screen.
 */
object SendPhotoConfirmationViewStateReducer :
    BaseActivityViewModel.ViewStateReducer<SendPhotoConfirmationViewState, PartialSendPhotoConfirmationViewState> {

    /**
     * A pure function that returns a copy of viewState with only the slot matching the partial's
     * class replaced. For example, a SendButton partial changes sendButtonViewState and nothing
     * else. Applying the same partial twice gives an equal state.
     */
    override fun reduce(viewState: SendPhotoConfirmationViewState, partialViewState: PartialSendPhotoConfirmationViewState) =
        when (partialViewState) {
            is PartialSendPhotoConfirmationViewState.Toolbar -> viewState.copy(toolbarViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.SendButton -> viewState.copy(sendButtonViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.RemovePhotoButton -> viewState.copy(removePhotoButtonViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.PhotoListErrorState -> viewState.copy(photoListErrorViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.ActivePreview -> viewState.copy(activePreviewViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.PhotoPreviews -> viewState.copy(photoPreviews = partialViewState)
            is PartialSendPhotoConfirmationViewState.MessageErrorState -> viewState.copy(messageLengthErrorViewState = partialViewState)
            is PartialSendPhotoConfirmationViewState.MessageBarViewState -> viewState.copy(messageBarState = partialViewState)
            is PartialSendPhotoConfirmationViewState.Replying -> viewState.copy(replyingState = partialViewState)
            is PartialSendPhotoConfirmationViewState.MentionsSuggestions -> viewState.copy(mentionsSuggestionsState = partialViewState)
        }
}
