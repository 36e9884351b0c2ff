/*
 * Logs exceptions to Android's error log with message and stack trace.
 */
package ch.beekeeper.sdk.core.logging

import android.util.Log

object Logging {

    fun exception(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }
}
