/*
 * Dagger component for the whole app, held by ChatApplication: it is scoped both as Singleton and
 * UIScope, serves the chat feature's injections through ChatFeatureComponent, and exposes the UI
 * subcomponent plus app-wide observers and use cases. Its factory must receive the Application and
 * the Context, which then become injectable.
 */
package ch.beekeeper.app

import android.app.Application
import android.content.Context
import ch.beekeeper.features.chat.ui.dagger.ChatFeatureComponent
import ch.beekeeper.features.chat.workers.sync.ActiveChatMonitor
import ch.beekeeper.features.chat.workers.sync.usecases.SyncChatsUseCase
import ch.beekeeper.sdk.core.utils.lifecycle.AppLifecycleObserver
import ch.beekeeper.sdk.ui.dagger.UIServiceSubcomponent
import ch.beekeeper.sdk.ui.dagger.scopes.UIScope
import ch.beekeeper.sdk.ui.services.upload.GlobalUploadObserver
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@UIScope
@Component
internal interface AppComponent : ChatFeatureComponent {

    fun uiServiceSubcomponent(): UIServiceSubcomponent

    fun globalUploadObserver(): GlobalUploadObserver

    fun appLifecycleObserver(): AppLifecycleObserver

    fun activeChatMonitor(): ActiveChatMonitor

    fun syncChatsUseCase(): SyncChatsUseCase

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application, @BindsInstance context: Context): AppComponent
    }
}
