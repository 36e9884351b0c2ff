package ch.beekeeper.features.chat.ui.dagger

import ch.beekeeper.features.chat.ui.sendconfirmation.photos.SendPhotoConfirmationActivity

interface ChatFeatureComponent {

    fun inject(activity: SendPhotoConfirmationActivity)

    /**
     * Implemented by the application, which holds the component.
     */
    interface Provider {
        fun provideChatFeatureComponent(): ChatFeatureComponent
    }
}
