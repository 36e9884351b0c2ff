/*
 * Stored post draft for a stream. Its media are wrapper objects, each pointing to a
 * FileUploadRealmModel, so queries reach uploads through paths like mediumWrappers.fileUpload.id.
 */
package ch.beekeeper.sdk.core.domains.streams.dbmodels

import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PostDraftRealmModel(
    @PrimaryKey
    var id: String = "",
    var streamId: Int = 0,
    var mediumWrappers: RealmList<MediumWrapperRealmModel> = RealmList(),
) : RealmObject()

open class MediumWrapperRealmModel(var fileUpload: FileUploadRealmModel? = null) : RealmObject()
