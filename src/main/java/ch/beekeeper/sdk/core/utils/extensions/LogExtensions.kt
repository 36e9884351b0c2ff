/*
 * Logcat helpers that tag each line with the source object's simple class name. logDebugFrom lets
 * Java callers pass the source, and exceptions go to Logging.
 */
package ch.beekeeper.sdk.core.utils.extensions

import android.util.Log
import ch.beekeeper.sdk.core.logging.Logging

@JvmName("logDebugFrom")
fun logDebug(source: Any, message: String) {
    Log.d(source.javaClass.simpleName, message)
}

fun Any.logDebug(message: String) = logDebug(this, message)

fun Any.logInfo(message: String) {
    Log.i(javaClass.simpleName, message)
}

fun Any.logWarn(message: String) {
    Log.w(javaClass.simpleName, message)
}

fun Any.logException(throwable: Throwable) = Logging.exception(javaClass.simpleName, throwable)
