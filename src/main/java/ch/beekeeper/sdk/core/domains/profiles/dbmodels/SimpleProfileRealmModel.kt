/*
 * Cached display name; fetchedAt in epoch millis drives ProfileRepository's one-hour expiry.
 */
package ch.beekeeper.sdk.core.domains.profiles.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SimpleProfileRealmModel(
    @PrimaryKey
    var id: String = "",
    var displayName: String = "",
    var fetchedAt: Long = 0,
) : RealmObject()
