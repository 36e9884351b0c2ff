/*
 * Tracks whether any activity is started by counting onActivityStarted minus onActivityStopped in
 * an atomic counter. It counts only after it is registered as the application's activity lifecycle
 * callbacks, and it ignores every other callback.
 */
package ch.beekeeper.sdk.core.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Counts the started activities: the app is in the foreground while one is started.
 */
@Singleton
class AppLifecycleObserver @Inject constructor() : Application.ActivityLifecycleCallbacks {

    private val startedActivities = AtomicInteger()

    /**
     * When the app switches activities, the new one starts before the old one stops, so the count
     * goes 1, 2, 1 and never reads 0.
     */
    fun isAppInForeground(): Boolean = startedActivities.get() > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.decrementAndGet()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
