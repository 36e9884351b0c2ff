/*
 * For view models that load the next page on request.
 */
package ch.beekeeper.sdk.ui.viewmodels

interface WithPagination {
    fun loadMore()
}
