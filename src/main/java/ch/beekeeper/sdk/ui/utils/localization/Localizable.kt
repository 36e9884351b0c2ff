/*
 * Deferred text: a string resource formatted with its arguments once a context exists.
 */
package ch.beekeeper.sdk.ui.utils.localization

import android.content.Context
import androidx.annotation.StringRes

interface Localizable {
    fun localize(context: Context): String
}

data class StringResLocalizable(@StringRes val resId: Int, val args: List<Any?>) : Localizable {

    /**
     * The varargs go into a list so that equals compares the arguments by value, not by array
     * identity.
     */
    constructor(@StringRes resId: Int, vararg args: Any?) : this(resId, args.toList())

    override fun localize(context: Context): String = context.getString(resId, *args.toTypedArray())
}
