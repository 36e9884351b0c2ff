/*
 * Patches one stored file upload record. On subscribe it opens the default Realm on the
 * subscribing thread and, in a single transaction, sets only the fields whose params are non-null.
 */
package ch.beekeeper.sdk.ui.domains.files.usecases

import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import io.reactivex.Completable
import io.realm.Realm
import java.io.File
import javax.inject.Inject

/**
 * Writes the non-null fields of the params to the file upload record.
 */
class UpdateFileUploadUseCase @Inject constructor() {

    data class Params(
        val fileUploadId: String,
        val status: Int? = null,
        val progressPercentage: Int? = null,
        val processedFilePath: String? = null,
        val key: String? = null,
    )

    operator fun invoke(params: Params): Completable = Completable.fromAction {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // An unknown id matches nothing and the completable still completes. For example,
                // Params("f1", progressPercentage = 40) changes only progress.
                it.where(FileUploadRealmModel::class.java).equalTo("id", params.fileUploadId).findFirst()?.apply {
                    params.status?.let { status = it }
                    params.progressPercentage?.let { progress = it }
                    params.processedFilePath?.let { processedFile = File(it) }
                    params.key?.let { key = it }
                }
            }
        }
    }
}
