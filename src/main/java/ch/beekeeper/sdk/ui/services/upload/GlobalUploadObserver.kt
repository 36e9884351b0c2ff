/*
 * Turns the upload library's callbacks into stored file-upload updates through
 * UpdateFileUploadUseCase. Progress events write the percentage. Errors write status 5 for a user
 * cancel and 4 for anything else. Success parses a key from the response body, writes it with
 * status 2, and starts the upload service through the starter once that update finishes. Every
 * path goes through updateFileUpload, which builds one Params object, subscribes to the use case
 * and logs any error.
 */
package ch.beekeeper.sdk.ui.services.upload

import android.content.Context
import ch.beekeeper.sdk.core.utils.extensions.logException
import ch.beekeeper.sdk.core.utils.extensions.subscribeForever
import ch.beekeeper.sdk.ui.dagger.scopes.UIScope
import ch.beekeeper.sdk.ui.domains.files.usecases.UpdateFileUploadUseCase
import javax.inject.Inject
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.exceptions.UserCancelledUploadException
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate

@UIScope
internal class GlobalUploadObserver @Inject constructor(
    private val updateFileUploadUseCase: UpdateFileUploadUseCase,
    private val fileUploadStarter: FileUploadService.Starter
) : RequestObserverDelegate {

    override fun onProgress(context: Context, uploadInfo: UploadInfo) {
        // Only the percentage is set here; status and key stay null in the params.
        updateFileUpload(fileUploadId = uploadInfo.uploadId, progressPercentage = uploadInfo.progressPercent)
    }

    override fun onCompleted(context: Context, uploadInfo: UploadInfo) {
        // no op, see onSuccess
    }

    override fun onCompletedWhileNotObserving() {
        // no op, see onSuccess
    }

    /**
     * takeIf yields null for any other exception; updateFileUpload returns Unit and never null, so
     * the run branch fires only when the exception is not a cancel.
     */
    override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
        // Status codes: 5 = cancelled by the user, 4 = failed
        exception
            .takeIf { it is UserCancelledUploadException }
            ?.let {
                updateFileUpload(fileUploadId = uploadInfo.uploadId, status = 5)
            }
            ?: run {
                updateFileUpload(fileUploadId = uploadInfo.uploadId, status = 4)
            }
    }

    override fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
        try {
            // The parser may throw on an unexpected body; the catch below then records the upload
            // as failed instead.
            val key = S3ResponseParser.getKeyFromResponse(serverResponse.bodyString)
            updateFileUpload(fileUploadId = uploadInfo.uploadId, status = 2, key = key) {
                // This runs from doOnTerminate, so the service starts after the update completes
                // or errors; it does not start on the parse-failure path.
                fileUploadStarter.startService()
            }
        } catch (e: Exception) {
            logException(e)
            updateFileUpload(fileUploadId = uploadInfo.uploadId, status = 4)
        }
    }

    /**
     * Only the arguments a caller passes are set; every other Params field is null.
     */
    private fun updateFileUpload(
        fileUploadId: String,
        status: Int? = null,
        progressPercentage: Int? = null,
        processedFilePath: String? = null,
        key: String? = null,
        onTerminate: (() -> Unit)? = null
    ) {
        updateFileUploadUseCase(
            UpdateFileUploadUseCase.Params(
                fileUploadId = fileUploadId,
                status = status,
                progressPercentage = progressPercentage,
                processedFilePath = processedFilePath,
                key = key
            )
        )
            .doOnTerminate { onTerminate?.invoke() }
            .subscribeForever(
                onComplete = {},
                onError = this::logException
            )
    }
}
