/*
 * Backs a Boolean delegated property and refreshes the whole messages adapter, but only when a
 * write really changes the value.
 */
package ch.beekeeper.sdk.ui.adapters.messages

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdapterBooleanObservable1(initialValue: Boolean, private val adapter: MessagesAdapter) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) adapter.notifyDataSetChanged()
    }
}
