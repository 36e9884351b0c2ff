/*
 * A stored group chat name, keyed by id so a lookup by id finds one.
 */
package ch.beekeeper.features.chat.data.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GroupChatRealmModel(
    @PrimaryKey
    var id: String = "",
    var name: String = "",
) : RealmObject()
