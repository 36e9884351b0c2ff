/*
 * Stored media item with url and optional size and duration. Open with defaults, as Realm needs.
 */
package ch.beekeeper.sdk.core.domains.files.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MediumRealmModel(
    @PrimaryKey
    var id: Long = 0,
    var url: String = "",
    var mimeType: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var duration: Int? = null,
) : RealmObject()
