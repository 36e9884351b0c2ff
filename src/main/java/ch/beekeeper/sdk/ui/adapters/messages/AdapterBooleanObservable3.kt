/*
 * Holds a Boolean for delegated properties and redraws the full messages adapter after each write
 * that flips the value; identical writes do nothing.
 */
package ch.beekeeper.sdk.ui.adapters.messages

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdapterBooleanObservable3(initialValue: Boolean, private val adapter: MessagesAdapter) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) adapter.notifyDataSetChanged()
    }
}
