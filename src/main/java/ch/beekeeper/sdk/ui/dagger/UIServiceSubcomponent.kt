package ch.beekeeper.sdk.ui.dagger

import ch.beekeeper.sdk.ui.services.upload.FileUploadService
import dagger.Subcomponent

@Subcomponent
interface UIServiceSubcomponent {

    fun inject(service: FileUploadService)

    /**
     * Implemented by the application, which holds the component.
     */
    interface Provider {
        fun provideUIServiceSubcomponent(): UIServiceSubcomponent
    }
}
