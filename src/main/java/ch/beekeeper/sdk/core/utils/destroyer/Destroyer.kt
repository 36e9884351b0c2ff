package ch.beekeeper.sdk.core.utils.destroyer

/**
 * Destroys everything it owns when it is destroyed, e.g. with the screen that holds it.
 */
class Destroyer : Destroyable {

    private val owned = mutableListOf<Destroyable>()

    @Synchronized
    fun own(destroyable: Destroyable) {
        owned += destroyable
    }

    @Synchronized
    override fun destroy() {
        owned.forEach { it.destroy() }
        owned.clear()
    }
}
