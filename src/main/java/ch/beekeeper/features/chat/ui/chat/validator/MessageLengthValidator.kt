package ch.beekeeper.features.chat.ui.chat.validator

import ch.beekeeper.features.chat.R
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import ch.beekeeper.sdk.ui.utils.localization.StringResLocalizable
import javax.inject.Inject

class MessageLengthValidator @Inject constructor() {

    /**
     * The error to show for a text over the limit, else null.
     */
    fun validateWithMessage(text: String): Localizable? =
        if (text.length > MAX_LENGTH) StringResLocalizable(R.string.error_message_too_long, MAX_LENGTH) else null

    companion object {
        const val MAX_LENGTH = 5000
    }
}
