/*
 * Stored file metadata keyed by numeric id. The class is open and every parameter has a default,
 * so Realm can subclass and construct it.
 */
package ch.beekeeper.sdk.core.domains.files.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FileAttachmentRealmModel(
    @PrimaryKey
    var id: Long = 0,
    var url: String = "",
    var name: String? = null,
    var mimeType: String? = null,
    var size: Long = 0,
) : RealmObject()
