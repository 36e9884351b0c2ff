/*
 * Something that can be destroyed; a lambda can implement it.
 */
package ch.beekeeper.sdk.core.utils.destroyer

fun interface Destroyable {
    fun destroy()
}
