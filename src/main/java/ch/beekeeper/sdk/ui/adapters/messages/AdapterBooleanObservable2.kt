/*
 * Acts as a Boolean property delegate that calls notifyDataSetChanged on the messages adapter only
 * when an assignment changes the stored value.
 */
package ch.beekeeper.sdk.ui.adapters.messages

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AdapterBooleanObservable2(initialValue: Boolean, private val adapter: MessagesAdapter) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue) adapter.notifyDataSetChanged()
    }
}
