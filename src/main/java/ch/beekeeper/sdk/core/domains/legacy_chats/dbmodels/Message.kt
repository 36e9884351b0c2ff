/*
 * A server-saved legacy message, linked to its conversation by conversationId rather than a Realm
 * relation. Its contains flags and mentions are read through MessageWrapper.
 */
package ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Message(
    @PrimaryKey
    var id: Long = 0,
    var uuid: String = "",
    var conversationId: Int = 0,
    var text: String? = null,
    var created: Date = Date(),
    var containsFiles: Boolean = false,
    var containsPhotos: Boolean = false,
    var containsVoiceRecordings: Boolean = false,
    var mentions: RealmList<String> = RealmList(),
    var linkCount: Int = 0,
) : RealmObject()
