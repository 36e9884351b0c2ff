package ch.beekeeper.sdk.core.utils

/**
 * One page of a list; hasMore is null when the source does not tell.
 */
class Page<T>(items: List<T>, val hasMore: Boolean?) : List<T> by items
