package ch.beekeeper.sdk.ui.adapters.messages

/**
 * Retries sending the holder's pending message if it is still valid.
 */
internal class SentMessageViewHolderRetryAction(private val holder: MessagesAdapter.SentMessageViewHolder) : () -> Unit {
    override fun invoke() {
        // Only a pending message that is still valid is retried. Otherwise the tap does nothing.
        if (holder.messageWrapper.pendingMessage?.isValid == true) {
            holder.retrySending(holder.messageWrapper.pendingMessage!!.uuid)
        }
    }
}
