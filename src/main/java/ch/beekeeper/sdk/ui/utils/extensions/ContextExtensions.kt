/*
 * Context shortcuts: the UI service subcomponent from the application, and a theme-aware color
 * lookup.
 */
package ch.beekeeper.sdk.ui.utils.extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import ch.beekeeper.sdk.ui.dagger.UIServiceSubcomponent

/**
 * Throws ClassCastException unless the application implements UIServiceSubcomponent.Provider.
 */
fun Context.provideUIServiceSubcomponent(): UIServiceSubcomponent =
    (applicationContext as UIServiceSubcomponent.Provider).provideUIServiceSubcomponent()

fun Context.color(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)
