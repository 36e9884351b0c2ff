/*
 * Collect ids from stored inbox items and messages. The two Set results drop duplicates and null
 * group chat ids, while sender ids keep duplicates and message order.
 */
package ch.beekeeper.features.chat.data

import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel

fun List<InboxItemRealmModel>.getUserIds(): Set<String> = flatMap { it.userIds }.toSet()

fun List<InboxItemRealmModel>.getGroupChatIds(): Set<String> = mapNotNull { it.groupChatId }.toSet()

fun List<ChatMessageRealmModel>.getUserIdsFromMessages(): List<String> = map { it.sender }
