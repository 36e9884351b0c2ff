package ch.beekeeper.sdk.core.utils.extensions

import io.realm.Realm

/**
 * Joins the transaction that is open on this thread, else runs in a new one.
 */
fun Realm.executeSafeTransaction(transaction: (Realm) -> Unit) {
    if (isInTransaction) {
        transaction(this)
    } else {
        executeTransaction(transaction)
    }
}
