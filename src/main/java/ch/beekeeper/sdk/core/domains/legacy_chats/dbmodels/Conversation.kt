/*
 * Stored legacy conversation keyed by an integer id. It holds its type, the user's admin flag, and
 * the archive, mute, unread and folder state.
 */
package ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Conversation(
    @PrimaryKey
    var id: Int = 0,
    var conversationType: String = "",
    var isAdmin: Boolean = false,
    var isArchived: Boolean = false,
    var isMuted: Boolean = false,
    var isUnread: Boolean = false,
    var folder: String? = null,
) : RealmObject()
