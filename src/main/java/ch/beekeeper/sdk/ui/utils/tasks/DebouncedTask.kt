package ch.beekeeper.sdk.ui.utils.tasks

import android.os.Handler
import android.os.Looper
import ch.beekeeper.sdk.core.utils.destroyer.Destroyable
import kotlin.time.Duration

/**
 * Runs the action on the main thread once the timeout has passed since the last invocation.
 */
class DebouncedTask(private val action: () -> Unit, private val timeout: Duration) : Destroyable {

    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { action() }

    operator fun invoke() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, timeout.inWholeMilliseconds)
    }

    override fun destroy() {
        handler.removeCallbacks(runnable)
    }
}
