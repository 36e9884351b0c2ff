/*
 * Binds each message wrapper to one item layout, with a timestamp that can be hidden and a retry
 * button for failed pending messages. Assigning items rebinds every row, while ids come from
 * MessageWrapperIdGenerator. Retry clears the pending message's failed flag in Realm and starts
 * MessageSendingService, whose processor then picks the message up again.
 */
package ch.beekeeper.sdk.ui.adapters.messages

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.MessageWrapper
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import ch.beekeeper.sdk.ui.R
import ch.beekeeper.sdk.ui.services.MessageSendingService
import io.realm.Realm

/**
 * The messages of a legacy chat, saved and pending, with stable ids.
 */
class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.SentMessageViewHolder>() {

    private val idGenerator = MessageWrapperIdGenerator()

    var items: List<MessageWrapper> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var showTimestamps by AdapterBooleanObservable1(false, this)

    init {
        setHasStableIds(true)
    }

    /**
     * Returns null out of range, where getItemId and onBindViewHolder would throw.
     */
    fun getItem(position: Int): MessageWrapper? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = idGenerator.getId(items[position])

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SentMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sent_message, parent, false))

    override fun onBindViewHolder(holder: SentMessageViewHolder, position: Int) = holder.bind(items[position])

    inner class SentMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        lateinit var messageWrapper: MessageWrapper

        private val text: TextView = view.findViewById(R.id.message_text)
        private val created: TextView = view.findViewById(R.id.message_created)
        private val retry: View = view.findViewById(R.id.message_retry)

        init {
            retry.setOnClickListener { SentMessageViewHolderRetryAction(this).invoke() }
        }

        fun bind(messageWrapper: MessageWrapper) {
            this.messageWrapper = messageWrapper
            text.text = messageWrapper.text
            created.text = DateFormat.getTimeFormat(itemView.context).format(messageWrapper.created)
            created.visibility = if (showTimestamps) View.VISIBLE else View.GONE
            // The button shows only when failed is exactly true, so a wrapper with no pending
            // message, or one still queued, hides it.
            retry.visibility = if (messageWrapper.pendingMessage?.failed == true) View.VISIBLE else View.GONE
        }

        /**
         * Queues the failed pending message again and starts sending.
         */
        fun retrySending(uuid: String) {
            // Opens and closes its own default Realm on the calling thread. When no pending
            // message has that uuid, nothing changes, but the service still starts.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    it.where(PendingMessage::class.java).equalTo("uuid", uuid).findFirst()?.failed = false
                }
            }
            MessageSendingService.start(itemView.context)
        }
    }
}
