/*
 * Sends pending chat messages through the background queue. The oldest message that has not
 * failed, and whose upload is missing or not at status 0, 1, 2 or 5, is posted with its attachment
 * id. The pending record is then swapped for the saved Message in one transaction. Any exception
 * marks the message failed.
 */
package ch.beekeeper.sdk.ui.services

import android.content.Context
import android.content.Intent
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Message
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import ch.beekeeper.sdk.core.network.ApiClient
import ch.beekeeper.sdk.core.utils.extensions.executeSafeTransaction
import ch.beekeeper.sdk.core.utils.extensions.logException
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import java.util.Date
import org.json.JSONObject

/**
 * Sends the queued pending messages to the backend, oldest first, once their upload is registered.
 */
class MessageSendingService : BackgroundRealmService<PendingMessage>(name = MessageSendingService::class.java.simpleName) {

    override fun inject() = Unit

    override fun createProcessor(context: Context): BackgroundProcessor<PendingMessage> = MessageSendingProcessor(ApiClient(context))

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, MessageSendingService::class.java))
        }
    }

    /**
     * A message without an upload has a null status, which is not in the list, so it is sent at
     * once. An upload at status 3 is picked too, and then fails the check in process.
     */
    private class MessageSendingProcessor(private val apiClient: ApiClient) : BackgroundProcessor<PendingMessage> {

        /**
         * Messages whose upload is still queued, running or uploaded but not registered wait.
         */
        override fun getNextItemToProcess(realm: Realm): PendingMessage? = realm.where(PendingMessage::class.java)
            .equalTo("failed", false)
            .sort("sequence", Sort.ASCENDING)
            .findAll()
            .firstOrNull { it.fileUpload?.status !in listOf(0, 1, 2, 5) }

        /**
         * The saved message replaces the pending one. A failed upload or send marks it failed.
         */
        override fun process(realm: Realm, item: PendingMessage): ProcessorResult {
            try {
                val fileUpload = item.fileUpload
                // Only a missing upload or status 6 passes. Otherwise check throws
                // IllegalStateException, which the catch below handles as a failure.
                check(fileUpload == null || fileUpload.status == 6) { "Upload of message ${item.uuid} failed" }
                // The medium id wins over the file id. When both are null, put with null removes
                // attachment_id from the body.
                val answer = apiClient.post(
                    "/api/conversations/${item.conversationId}/messages",
                    JSONObject()
                        .put("uuid", item.uuid)
                        .put("text", item.text)
                        .put("attachment_id", fileUpload?.medium?.id ?: fileUpload?.file?.id)
                )
                // A missing or mistyped field makes these getters throw JSONException, which takes
                // the failure path.
                val mentions = answer.getJSONArray("mentions")
                val message = Message(
                    id = answer.getLong("id"),
                    uuid = item.uuid,
                    conversationId = answer.getInt("conversation_id"),
                    text = item.text,
                    created = Date(answer.getLong("created")),
                    containsFiles = answer.getBoolean("contains_files"),
                    containsPhotos = answer.getBoolean("contains_photos"),
                    containsVoiceRecordings = answer.getBoolean("contains_voice_recordings"),
                    mentions = RealmList(*Array(mentions.length()) { mentions.getString(it) }),
                    linkCount = answer.getInt("link_count"),
                )
                // Saving the message and deleting the pending one in one transaction keeps them
                // consistent. executeSafeTransaction joins a transaction already open on this
                // thread.
                realm.executeSafeTransaction {
                    it.copyToRealmOrUpdate(message)
                    item.deleteFromRealm()
                }
                return ProcessorResult.SUCCESS
            } catch (e: Exception) {
                logException(e)
                // The failed flag keeps the message out of getNextItemToProcess, so the loop moves
                // on instead of picking it again.
                realm.executeSafeTransaction { item.failed = true }
                return ProcessorResult.FAILURE
            }
        }
    }
}
