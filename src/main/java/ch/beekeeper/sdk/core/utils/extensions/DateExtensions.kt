/*
 * Elapsed duration between dates; negative when to precedes from, e.g. 4000 ms to 1000 ms gives
 * minus 3 seconds.
 */
package ch.beekeeper.sdk.core.utils.extensions

import java.util.Date
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

fun until(from: Date, to: Date): Duration = (to.time - from.time).milliseconds
