/*
 * Delegates a Boolean property and asks the messages adapter to rebind everything whenever the new
 * value differs from the old one.
 */
package ch.beekeeper.sdk.ui.adapters.messages

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdapterBooleanObservable4(initialValue: Boolean, private val adapter: MessagesAdapter) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) adapter.notifyDataSetChanged()
    }
}
