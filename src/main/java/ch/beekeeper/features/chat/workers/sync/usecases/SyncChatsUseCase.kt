/*
 * Synchronizes local chat data in one Completable. It first refetches messages for every chat the
 * active-chat monitor reports. It then refreshes the first page of the inbox and the archive, plus
 * messages for their most recent items, skipping chats the first step already covered. Chat ids,
 * user ids and group chat ids touched along the way are merged through ChatSyncMetaData.plus and
 * carried down the chain. Finally, cached messages of chats that were neither updated nor active
 * are cleared, while profiles and group chats named in the collected metadata are fetched at the
 * same time.
 */
package ch.beekeeper.features.chat.workers.sync.usecases

import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import ch.beekeeper.features.chat.data.getUserIds
import ch.beekeeper.features.chat.data.getGroupChatIds
import ch.beekeeper.features.chat.data.getUserIdsFromMessages
import ch.beekeeper.features.chat.data.repositories.GroupChatRepository
import ch.beekeeper.features.chat.data.repositories.InboxRepository
import ch.beekeeper.features.chat.data.repositories.MessageRepository
import ch.beekeeper.features.chat.usecases.inbox.SaveInboxUseCase
import ch.beekeeper.features.chat.workers.sync.ActiveChatMonitor
import ch.beekeeper.features.chat.workers.sync.LoadingChatMonitor
import ch.beekeeper.features.chat.workers.sync.LoadingInboxMonitor
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.features.chat.xmpp.dto.Message
import ch.beekeeper.sdk.core.domains.profiles.ProfileRepository
import ch.beekeeper.sdk.core.utils.Page
import ch.beekeeper.sdk.core.utils.extensions.logDebug
import ch.beekeeper.sdk.core.utils.extensions.onTrue
import ch.beekeeper.sdk.ui.viewmodels.usecases.CompletableUseCase

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Suppress("CyclomaticComplexMethod", "TooManyFunctions")
class SyncChatsUseCase @Inject constructor(
    private val messageRepository: MessageRepository,
    private val inboxRepository: InboxRepository,
    private val groupChatRepository: GroupChatRepository,
    private val profileRepository: ProfileRepository,
    private val activeChatMonitor: ActiveChatMonitor,
    private val determineInboxLimitUseCase: DetermineInboxLimitUseCase,
    private val saveInboxUseCase: SaveInboxUseCase,
    private val loadingChatMonitor: LoadingChatMonitor,
    private val loadingInboxMonitor: LoadingInboxMonitor
) : CompletableUseCase() {

    /**
     * Accumulates what a sync step touched; every field is a set, so merging results from several
     * chats collapses duplicates.
     */
    data class ChatSyncMetaData(
        val updatedChatIds: Set<ChatId> = emptySet(),
        val userIds: Set<String> = emptySet(),
        val groupChatIds: Set<String> = emptySet(),
    ) {
        /**
         * Field-wise set union that builds a new instance, e.g. userIds {a,b} plus {b,c} gives
         * {a,b,c} and leaves both operands unchanged.
         */
        operator fun plus(other: ChatSyncMetaData): ChatSyncMetaData {
            return ChatSyncMetaData(
                updatedChatIds = updatedChatIds + other.updatedChatIds,
                userIds = userIds + other.userIds,
                groupChatIds = groupChatIds + other.groupChatIds,
            )
        }
    }

    companion object {
        /**
         * Messages are synced only for the first 15 inbox items and the first 10 archive items,
         * even when more items were loaded.
         */
        private const val INBOX_FETCH_MESSAGES_LIMIT = 15
        private const val ARCHIVE_FETCH_MESSAGES_LIMIT = 10
        /**
         * The inbox or archive is refetched only when shouldUpdateInbox judges the cached items
         * against this 10-second age.
         */
        private val MAX_INBOX_ITEM_CACHE_AGE = 10.toDuration(DurationUnit.SECONDS)
        /**
         * Single page size used when a chat has no cached messages at all, so no overlap search is
         * possible.
         */
        private const val EMPTY_CHAT_MESSAGES_FETCH_LIMIT = 30
        /**
         * Paging for chats with a cache: page 0 fetches 10 and later pages fetch 20, capped at 2
         * extra pages, so one chat gets at most 10+20+20=50 messages.
         */
        private const val MESSAGES_INITIAL_FETCH_LIMIT = 10
        private const val MESSAGES_ADDITIONAL_FETCH_LIMIT = 20
        private const val MAX_FETCH_ADDITIONAL_MESSAGE_PAGES = 2
        private const val ARCHIVE_FETCH_LIMIT = 10
    }

    /**
     * Active chats go first so their ids can be excluded from the inbox pass. mergeWith subscribes
     * to the clearing and the metadata refresh together, and the whole sync completes only when
     * both do.
     */
    override fun buildUseCase(): Completable {
        return updateActiveChats()
            .flatMap { chatSyncReq -> updateInboxAndArchiveWithMessages(chatSyncReq.updatedChatIds).map { chatSyncReq + it } }
            .flatMapCompletable { chatSyncReq ->
                clearMessagesFromInactiveChats(chatSyncReq.updatedChatIds)
                    .mergeWith(updateRequiredMetaData(chatSyncReq))
            }
            .doOnComplete { logDebug(this, "Process complete!") }
    }

    /**
     * Updates the first page of inbox and archive items, along with messages and meta data of the most recent items.
     */
    private fun updateInboxAndArchiveWithMessages(excludedChats: Set<ChatId>): Single<ChatSyncMetaData> {
        // The archive pass subscribes only after the inbox pass succeeds, and its metadata is
        // added to the inbox's. An error in either pass fails the sync.
        return determineInboxLimitUseCase()
                .flatMap { inboxLimit ->
                    updateInboxAndMessages(
                        archive = false,
                        excludedChats = excludedChats,
                        inboxLimit = inboxLimit,
                        messageLimit = INBOX_FETCH_MESSAGES_LIMIT
                    ).flatMap { inboxRequiredMetaData ->
                        updateInboxAndMessages(
                            archive = true,
                            excludedChats = excludedChats,
                            inboxLimit = ARCHIVE_FETCH_LIMIT,
                            messageLimit = ARCHIVE_FETCH_MESSAGES_LIMIT
                        ).map { inboxRequiredMetaData + it }
                    }
                }
    }

    private fun updateInboxAndMessages(
        archive: Boolean,
        excludedChats: Set<ChatId>,
        inboxLimit: Int,
        messageLimit: Int,
    ): Single<ChatSyncMetaData> {
        // andThen makes the local inbox read in updateMessages wait until the fetch-and-save step
        // has finished, so it sees freshly saved items.
        return updateInbox(archive, inboxLimit)
            .andThen(updateMessages(archive, excludedChats, inboxLimit, messageLimit))
    }

    private fun updateInbox(archive: Boolean, limit: Int): Completable {
        return inboxRepository.shouldUpdateInbox(
            archive = archive,
            maxAge = MAX_INBOX_ITEM_CACHE_AGE,
        ).onTrue {
            logDebug(this, "Fetching inbox (archive = $archive, limit = $limit)")
            // The fetch-and-save Completable is composed with the inbox loading transformer, so
            // loadingInboxMonitor can track this network step.
            return@onTrue inboxRepository.fetchInbox(
                archive = archive,
                limit = limit,
            ).flatMapCompletable { inboxItems ->
                saveInboxUseCase.invoke(
                    SaveInboxUseCase.Params(
                        inboxItems = inboxItems,
                        archive = archive,
                    )
                )
            }.compose(loadingInboxMonitor.loadingTransformer())
        }
    }

    private fun updateMessages(
        archive: Boolean,
        excludedChats: Set<ChatId>,
        inboxLimit: Int,
        messageLimit: Int,
    ): Single<ChatSyncMetaData> {
        // Up to inboxLimit locally stored items are read and excluded chats are dropped. Only the
        // first messageLimit of the rest get message sync, but all of them contribute user and
        // group chat ids. For example, 25 items with 3 excluded leave 22, of which 15 sync
        // messages and all 22 feed metadata.
        return inboxRepository.getInboxItems(
            archive = archive,
            limit = inboxLimit,
        ).map { inboxItems ->
            inboxItems
                .filter { inboxItem -> !excludedChats.contains(inboxItem.chatId) }
        }.flatMap { inboxItems ->
            updateMessagesForChats(inboxItems = inboxItems.take(messageLimit))
                .map { requiredMetaDataForFetchedMessages ->
                    requiredMetaDataForFetchedMessages + ChatSyncMetaData(
                        userIds = inboxItems.getUserIds(),
                        groupChatIds = inboxItems.getGroupChatIds(),
                    )
                }
        }
    }

    private fun updateMessagesForChats(inboxItems: List<InboxItemRealmModel>): Single<ChatSyncMetaData> {
        // Every taken chat is recorded as updated even if its fetch is later skipped as
        // up-to-date, so the final clearing keeps its messages.
        val initialResult: Single<ChatSyncMetaData> = Single.just(
            ChatSyncMetaData(updatedChatIds = inboxItems.map { inboxItem -> inboxItem.chatId }.toSet())
        )
        // Folding flatMaps into one chain fetches chats strictly one after another; a failure in
        // any chat fails the whole Single.
        return inboxItems.fold(initialResult) { aggregatedResultSingle, inboxItem ->
            aggregatedResultSingle.flatMap { previousRequiredMetaData ->
                updateMessagesForChat(
                    chatId = inboxItem.chatId,
                    latestMessageStanzaId = inboxItem.messageStanzaId,
                ).map { newRequiredMetaData -> previousRequiredMetaData + newRequiredMetaData }
            }
        }
    }

    private fun updateMessagesForChat(chatId: ChatId, latestMessageStanzaId: String?): Single<ChatSyncMetaData> {
        // The locally newest message is compared with the inbox item's stanza id. Active chats
        // pass null here, so they are refetched unless the cached message's stanza id is also
        // null.
        return messageRepository.getNewestMessage(chatId)
            .flatMap { newestMessage ->
                if (newestMessage.stanzaId == latestMessageStanzaId) {
                    // If the server still returns the same message then there is no new message to be fetched from the server
                    logDebug(this, "Chat $chatId is already up-to-date, skipping message fetching")
                    return@flatMap Single.just(emptyList())
                }
                // Otherwise pages backwards from the newest server messages until the cached
                // newest message shows up.
                fetchMessagesUntilOverlapOrThreshold(
                    chatId = chatId,
                    newestMessage = newestMessage,
                    maxPages = MAX_FETCH_ADDITIONAL_MESSAGE_PAGES,
                )
            }
            .onErrorResumeNext { throwable ->
                if (throwable is NoSuchElementException) {
                    // getNewestMessage signals an empty cache as NoSuchElementException. In that
                    // case one page of 30 is fetched without any overlap search.
                    logDebug(this, "No cached messages found in chat $chatId, only fetching one page")
                    fetchMessages(
                        chatId = chatId,
                        beforeMessageId = null,
                        limit = EMPTY_CHAT_MESSAGES_FETCH_LIMIT,
                    )
                } else {
                    // Any other error is passed through unchanged and fails this chat's sync.
                    Single.error(throwable)
                }
            }.flatMap { fetchedMessages ->
                when (fetchedMessages.isEmpty()) {
                    // Fetched messages are written through mergeOrReplaceMessages, and the user
                    // ids are read from the returned stored models.
                    false -> messageRepository
                        .mergeOrReplaceMessages(
                            chatId = chatId,
                            messages = fetchedMessages,
                        )
                        .map { messageRealmModels -> messageRealmModels.getUserIdsFromMessages() }
                    // An empty fetch writes nothing and reports no user ids.
                    true -> Single.just(emptyList())
                }
            }
            .compose(loadingChatMonitor.singleLoadingTransformer(chatId))
            .map { userIds -> ChatSyncMetaData(userIds = userIds.toSet()) }
    }

    /**
     * Recursive paging; pageNumber starts at 0, and each level fetches the page just older than
     * the oldest message of the previous one.
     */
    private fun fetchMessagesUntilOverlapOrThreshold(
        chatId: ChatId,
        newestMessage: ChatMessageRealmModel,
        beforeMessageId: String? = null,
        pageNumber: Int = 0,
        maxPages: Int,
    ): Single<List<Message>> {
        return fetchMessages(
            chatId = chatId,
            beforeMessageId = beforeMessageId,
            limit = getMessagesPageSize(pageNumber),
        ).flatMap { fetchedMessages ->
            when {
                // Checks run in order: server reports no more pages, page cap reached, overlap
                // found. hasMore is compared with false, so a null value counts as more pages.
                fetchedMessages.hasMore == false -> Single.just(fetchedMessages).also {
                    logDebug(this, "Last page reached, not fetching additional messages for $chatId")
                }

                pageNumber >= maxPages -> Single.just(fetchedMessages).also {
                    logDebug(this, "Page limit reached, not fetching additional messages for $chatId")
                }

                // The page holds the cached newest message, so every message newer than the cache
                // has now been fetched.
                fetchedMessages.any { it.stanzaId == newestMessage.stanzaId } -> Single
                    .just(fetchedMessages)
                    .also { logDebug(this, "Message overlap detected, not fetching additional messages for $chatId") }

                else -> {
                    logDebug(this, "No message overlap detected, fetching additional messages for $chatId")
                    // The next page is fetched before the oldest message of this page by created
                    // time. Results from deeper, older pages come first in the combined list.
                    fetchMessagesUntilOverlapOrThreshold(
                        chatId = chatId,
                        newestMessage = newestMessage,
                        beforeMessageId = fetchedMessages.minByOrNull { it.created }?.stanzaId,
                        pageNumber = pageNumber + 1,
                        maxPages = maxPages,
                    ).map { moreFetchedMessages -> moreFetchedMessages + fetchedMessages }
                }
            }
        }
    }

    private fun fetchMessages(
        chatId: ChatId,
        beforeMessageId: String?,
        limit: Int
    ): Single<Page<Message>> {
        logDebug(this, "Fetching next $limit messages from $chatId, before message $beforeMessageId")
        return messageRepository.fetchMessagesBefore(
            chatId = chatId,
            limit = limit,
            beforeStanzaId = beforeMessageId,
        )
    }

    /**
     * Each active chat is synced in sequence. Their ids seed updatedChatIds, which later excludes
     * them from the inbox pass and keeps their cached messages.
     */
    private fun updateActiveChats(): Single<ChatSyncMetaData> {
        return activeChatMonitor.getActiveChats()
            .flatMap { activeChatIds ->
                activeChatIds.fold(Single.just(ChatSyncMetaData(updatedChatIds = activeChatIds))) { aggregatedChatSyncReqSingle, chatId ->
                    aggregatedChatSyncReqSingle.flatMap { aggregatedChatSyncReq ->
                        updateMessagesForChat(chatId = chatId, latestMessageStanzaId = null)
                            .map { newChatSyncReq -> aggregatedChatSyncReq + newChatSyncReq }
                    }
                }
            }
    }

    private fun clearMessagesFromInactiveChats(updatedChats: Set<ChatId>): Completable {
        // Active chats are queried again rather than reused, so the kept set reflects the monitor
        // at clearing time. For example, updated {A,B} and active {B,C} keep {A,B,C}.
        return activeChatMonitor.getActiveChats().flatMapCompletable { activeChatIds ->
            val chatIdsToKeep = updatedChats + activeChatIds
            logDebug(this, "Clearing messages from ${chatIdsToKeep.size} chats...")
            return@flatMapCompletable messageRepository.clearMessagesNotIn(
                chatIds = chatIdsToKeep
            )
        }
    }

    private fun updateRequiredMetaData(chatSyncMetaData: ChatSyncMetaData): Completable = chatSyncMetaData.let {
        logDebug(this, "Updating metadata for ${it.groupChatIds.size} group chats and ${it.userIds.size} users...")
        // Profiles and group chats are requested concurrently through mergeWith; either failing
        // fails the Completable.
        return@let updateProfiles(it.userIds).mergeWith(updateGroupChats(it.groupChatIds))
    }

    /**
     * updateExpiredCache is true, so profiles whose cached copy is judged expired are requested
     * again alongside missing ones.
     */
    private fun updateProfiles(userIds: Set<String>): Completable = profileRepository
        .fetchAndStoreSimpleProfilesIfNeeded(userIds = userIds, updateExpiredCache = true)

    private fun updateGroupChats(groupChatIds: Set<String>): Completable = groupChatRepository
        .fetchAndStoreGroupChatsIfNeeded(groupChatIds)

    /**
     * Only the first page uses the smaller size; every later page uses the larger one.
     */
    private fun getMessagesPageSize(pageNumber: Int): Int = if (pageNumber == 0) {
        MESSAGES_INITIAL_FETCH_LIMIT
    } else {
        MESSAGES_ADDITIONAL_FETCH_LIMIT
    }
}
