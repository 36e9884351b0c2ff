package ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels

import ch.beekeeper.sdk.core.domains.files.FileUsageType
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * A message that is not saved by the server yet. It is sent once its file upload, if any, is
 * registered; failed is set when the send or the upload failed.
 */
open class PendingMessage(
    @PrimaryKey
    var uuid: String = "",
    var conversationId: Int = 0,
    var text: String? = null,
    var created: Date = Date(),
    var sequence: Long = 0,
    var fileUsageType: FileUsageType? = null,
    var mentions: RealmList<String> = RealmList(),
    var linkCount: Int = 0,
    var fileUpload: FileUploadRealmModel? = null,
    var failed: Boolean = false,
) : RealmObject()
