/*
 * A local broadcast receiver listens for both the upload completed and the upload failed actions.
 * Each broadcast, plus one first tick, re-reads the upload's status from Realm and maps it to a
 * uri, a loading flag and an error. Outputs equal to the previous one are dropped. The stream
 * completes after the first output that is not loading, and that disposal runs the cancellable,
 * which unregisters the receiver.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.usecases

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ch.beekeeper.features.chat.R
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.services.upload.FileUploadService
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import ch.beekeeper.sdk.ui.utils.localization.StringResLocalizable
import io.reactivex.Observable
import io.realm.Realm
import javax.inject.Inject

/**
 * The selected photo, loading until its upload is registered or has failed: rechecked whenever
 * an upload ends.
 */
class UpdateActivePreviewUseCase @Inject constructor(private val context: Context) {

    data class Params(val uri: Uri?, val fileUploadId: String?)

    data class OutputParams(val uri: Uri?, val isLoading: Boolean, val photoError: Localizable?)

    operator fun invoke(params: Params): Observable<OutputParams> = Observable.create<Unit> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = emitter.onNext(Unit)
        }
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.registerReceiver(receiver, IntentFilter(FileUploadService.BROADCAST_ACTION_UPLOAD_COMPLETED).apply {
            addAction(FileUploadService.BROADCAST_ACTION_UPLOAD_FAILED)
        })
        emitter.setCancellable { broadcastManager.unregisterReceiver(receiver) }
        /**
         * The first tick is emitted right after registering, so the current status shows without
         * waiting for a broadcast.
         */
        emitter.onNext(Unit)
    }.map { getOutput(params) }.distinctUntilChanged().takeUntil { !it.isLoading }

    private fun getOutput(params: Params): OutputParams {
        val status = params.fileUploadId?.let { id ->
            Realm.getDefaultInstance().use { it.where(FileUploadRealmModel::class.java).equalTo("id", id).findFirst()?.status }
        }
        return when (status) {
            // No upload id, no stored row, or status 6 (registered) all count as finished without
            // error.
            null, 6 -> OutputParams(params.uri, false, null)
            // Statuses 3 and 4 are failures. Any other status, e.g. 0 queued, keeps loading.
            3, 4 -> OutputParams(params.uri, false, StringResLocalizable(R.string.error_photo_upload_failed))
            else -> OutputParams(params.uri, true, null)
        }
    }
}
