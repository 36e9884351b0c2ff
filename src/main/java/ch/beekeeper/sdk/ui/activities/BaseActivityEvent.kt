/*
 * One-time activity events: finish with a result intent, or hide the window.
 */
package ch.beekeeper.sdk.ui.activities

import android.content.Intent

sealed class BaseActivityEvent {
    data class FinishWithResult(val data: Intent) : BaseActivityEvent()

    object HideWindow : BaseActivityEvent()
}
