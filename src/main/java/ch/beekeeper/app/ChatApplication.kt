/*
 * Starts app-wide services in a fixed order when the process starts, and hands the Dagger
 * component to screens through two provider interfaces.
 */
package ch.beekeeper.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ch.beekeeper.features.chat.ui.dagger.ChatFeatureComponent
import ch.beekeeper.sdk.ui.R
import ch.beekeeper.sdk.ui.dagger.UIServiceSubcomponent
import io.realm.Realm
import ly.iterative.itly.Itly
import net.gotev.uploadservice.observer.request.GlobalRequestObserver

/**
 * The app's start: the database, analytics, the Dagger component and the observer of all uploads.
 */
class ChatApplication : Application(), UIServiceSubcomponent.Provider, ChatFeatureComponent.Provider {

    /**
     * Set in onCreate; the provider methods below throw UninitializedPropertyAccessException if
     * called before that.
     */
    internal lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        // Realm.init runs first, before the component or anything it builds can open a Realm.
        Realm.init(this)
        Itly.load()
        // The application is bound as both the Application and the Context.
        component = DaggerAppComponent.factory().create(this, this)
        registerActivityLifecycleCallbacks(component.appLifecycleObserver())
        // Forwards the upload library's request events to the component's GlobalUploadObserver.
        GlobalRequestObserver(this, component.globalUploadObserver())
        // Upload notifications are posted to this channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("system", getString(R.string.notification_channel_system), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun provideUIServiceSubcomponent(): UIServiceSubcomponent = component.uiServiceSubcomponent()

    override fun provideChatFeatureComponent(): ChatFeatureComponent = component
}
