package ch.beekeeper.sdk.core.utils.destroyer

interface Destroyable {
    fun destroy()
}
