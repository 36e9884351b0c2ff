package ch.beekeeper.testing

import android.app.Activity
import android.app.Service
import android.content.Context
import android.os.Looper
import backend.BackendServer
import ch.beekeeper.sdk.core.network.ApiClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and points the app's base-URL setting at it. */
fun startBackend(): BackendServer = BackendServer().also {
    RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.SETTINGS, Context.MODE_PRIVATE)
        .edit().putString(ApiClient.BASE_URL, it.baseUrl).commit()
}

/** Starts an activity, which brings the app to the foreground. */
fun bringAppToForeground() {
    Robolectric.buildActivity(Activity::class.java).setup()
}

/** Runs the main looper until the condition holds, while the background threads go on. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs the service that the app asked to start next, as the system would, until it stops itself. */
fun runNextStartedService(expected: Class<out Service>): Service {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    check(intent?.component?.className == expected.name) { "Started: $intent" }
    val service = Robolectric.buildService(expected, intent).create().startCommand(0, 1).get()
    awaitUntil { shadowOf(service).isStoppedBySelf }
    return service
}
