package ch.beekeeper.sdk.ui.adapters.messages

import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.MessageWrapper
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage

/**
 * Assign stable ID per MessageWrapper. Saved messages use their message ID, pending messages
 * get a negative ID that is cached by the wrapper's UUID.
 */
class MessageWrapperIdGenerator {

    private val itemIdCache = mutableMapOf<String, Long>()

    fun getId(messageWrapper: MessageWrapper): Long {
        val cacheKey = messageWrapper.uuid
        val longId = itemIdCache[cacheKey]
        if (longId != null) return longId

        val itemId: Long
        if (messageWrapper.isSavedMessage) {
            itemId = messageWrapper.message!!.id
        } else {
            itemId = calculateUniqueItemId(messageWrapper.pendingMessage!!)
            // Only pending IDs are cached. Once cached, that ID is kept for the UUID even after
            // the wrapper becomes saved.
            itemIdCache[cacheKey] = itemId
        }
        return itemId
    }

    private fun calculateUniqueItemId(pendingMessage: PendingMessage): Long {
        val created = pendingMessage.created
        // Worked example: time 1234567890123 keeps 67890123, times 1000000 gives 67890123000000,
        // and sequence 5 adds 8, giving -67890123000008. The result is always negative, apart from
        // saved message IDs.
        return -(created.time % 100000000 * 1000000 + pendingMessage.sequence + 3)
    }
}
