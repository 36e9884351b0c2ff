/*
 * Builds the new photo strip in memory from the kept photos plus the accepted new uris. It then
 * marks the removed photos' upload rows with status 5 (cancel asked) in one Realm transaction.
 * Next it writes a queued upload row for every photo that still has no upload id. The output sets
 * the selection flag on the photo matching the chosen uri, disables sending when the list is
 * empty, and carries a limit error when some additions were dropped.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.usecases

import android.content.Context
import android.net.Uri
import ch.beekeeper.features.chat.R
import ch.beekeeper.features.chat.ui.chat.models.SendButtonState
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.models.PhotoPreviewData
import ch.beekeeper.sdk.core.domains.files.FileUsageType
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.services.upload.FileUploadService
import ch.beekeeper.sdk.ui.utils.localization.Localizable
import ch.beekeeper.sdk.ui.utils.localization.StringResLocalizable
import io.reactivex.Single
import io.realm.Realm
import javax.inject.Inject

/**
 * Adds and removes photos: each added photo is queued for upload, a removed one has its upload
 * cancelled. The selection stays, or moves to the first photo.
 */
class UpdatePhotosListUseCase @Inject constructor(private val context: Context) {

    data class Params(
        val photoPreviews: List<PhotoPreviewData>,
        val selectedPhotoUri: Uri?,
        val itemsToAdd: List<Uri>?,
        val itemsToRemove: List<Uri>?,
    )

    data class OutputParams(
        val photoListVisible: Boolean,
        val photoList: List<PhotoPreviewData>,
        val sendButtonState: SendButtonState,
        val photoListErrorLabel: Localizable?,
    )

    operator fun invoke(params: Params): Single<OutputParams> = Single.fromCallable {
        /**
         * Photos are removed by uri; a null remove list removes nothing.
         */
        val removed = params.photoPreviews.filter { it.uri in params.itemsToRemove.orEmpty() }
        val kept = params.photoPreviews - removed.toSet()
        /**
         * Uris already in the strip and duplicates within one request are dropped, so re-adding a
         * photo changes nothing.
         */
        val newUris = params.itemsToAdd.orEmpty().filter { uri -> kept.none { it.uri == uri } }.distinct()
        /**
         * Only the free slots are filled: with 8 photos kept and 5 new ones, 2 are accepted and 3
         * dropped.
         */
        val accepted = newUris.take(MAX_PHOTOS - kept.size)
        val photos = kept + accepted.map { PhotoPreviewData(it, null, false) }
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { transactionRealm ->
                removed.mapNotNull { it.fileUploadId }.forEach { id ->
                    transactionRealm.where(FileUploadRealmModel::class.java).equalTo("id", id).findFirst()?.status = 5
                }
            }
        }
        /**
         * Only photos without an upload id are queued, so kept photos keep their existing upload.
         */
        val queued = photos.map { if (it.fileUploadId == null) it.copy(fileUploadId = queueUpload(it.uri)) else it }
        /**
         * The upload service is started only when something was removed or accepted.
         */
        if (removed.isNotEmpty() || accepted.isNotEmpty()) FileUploadService.start(context)
        /**
         * A stored selection counts only if its photo is still in the list. With an empty list the
         * selection is null and no item is flagged.
         */
        val selected = params.selectedPhotoUri?.takeIf { uri -> queued.any { it.uri == uri } } ?: queued.firstOrNull()?.uri
        /**
         * The limit error is set only when new uris were dropped, e.g. 2 of 5 accepted; duplicates
         * filtered out earlier do not count.
         */
        OutputParams(
            photoListVisible = queued.isNotEmpty(),
            photoList = queued.map { it.copy(isSelected = it.uri == selected) },
            sendButtonState = if (queued.isEmpty()) SendButtonState.SEND_DISABLED else SendButtonState.SEND_ENABLED,
            photoListErrorLabel = if (accepted.size < newUris.size) StringResLocalizable(R.string.error_too_many_photos, MAX_PHOTOS) else null,
        )
    }

    /**
     * Writes one queued upload row for the uri and returns its id. The MIME type falls back to
     * JPEG when the resolver reports none, and MAX_PIXEL_SIZE is stored as the row's pixel limit.
     */
    private fun queueUpload(uri: Uri): String = Realm.getDefaultInstance().use { realm ->
        val fileUpload = FileUploadRealmModel(
            sequence = System.currentTimeMillis(),
            mimeType = context.contentResolver.getType(uri) ?: "image/jpeg",
            fileName = uri.lastPathSegment,
            usageType = FileUsageType.IMAGE,
            maxPixelSize = MAX_PIXEL_SIZE,
        ).apply { originalUri = uri }
        realm.executeTransaction { it.copyToRealmOrUpdate(fileUpload) }
        // The id is read from the unmanaged object; it holds the UUID generated when the object
        // was constructed.
        fileUpload.id
    }

    companion object {
        /**
         * Strip capacity, also passed into the too-many-photos error text.
         */
        private const val MAX_PHOTOS = 10
        private const val MAX_PIXEL_SIZE = 2048
    }
}
