/*
 * Builds the implicit intent that opens the post composer. setPackage limits it to the calling
 * app's own activities, and it carries the stream id and draft id under the extra keys below.
 */
package ch.beekeeper.sdk.ui.utils

import android.content.Context
import android.content.Intent

object IntentUtils {

    const val ACTION_OPEN_COMPOSER = "ch.beekeeper.sdk.ui.OPEN_COMPOSER"
    const val EXTRA_STREAM_ID = "streamId"
    const val EXTRA_DRAFT_ID = "draftId"

    /**
     * The activity intent that opens the post composer on that draft.
     */
    fun createComposerIntent(context: Context, streamId: Int, draftId: String): Intent = Intent(ACTION_OPEN_COMPOSER)
        .setPackage(context.packageName)
        .putExtra(EXTRA_STREAM_ID, streamId)
        .putExtra(EXTRA_DRAFT_ID, draftId)
}
