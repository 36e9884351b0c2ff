/*
 * Events the photo send-confirmation screen emits, plus a mapping from the mention typing child's
 * events onto them.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.events

import android.text.Spanned
import ch.beekeeper.features.chat.ui.mentions.viewmodels.TypingMentionChildViewModel

sealed class SendPhotoConfirmationEvent {
    data class SetMessageText(val text: Spanned) : SendPhotoConfirmationEvent()

    object OpenImageGallery : SendPhotoConfirmationEvent()
}

/**
 * This when has no else, so every new child event needs a branch here before it compiles.
 */
fun TypingMentionChildViewModel.Event.toSendPhotoConfirmationEvent(): SendPhotoConfirmationEvent = when (this) {
    is TypingMentionChildViewModel.Event.SetMessageText -> SendPhotoConfirmationEvent.SetMessageText(text)
}
