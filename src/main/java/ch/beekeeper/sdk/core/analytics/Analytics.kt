package ch.beekeeper.sdk.core.analytics

import javax.inject.Inject
import ly.iterative.itly.Event
import ly.iterative.itly.Itly

/**
 * Sends string-keyed events through the same Itly pipeline as the typed events.
 */
class Analytics @Inject constructor() {

    fun trackLegacyEvent(name: String, properties: Map<String, Any?>) {
        Itly.track(Event(name, properties))
    }
}
