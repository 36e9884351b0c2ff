/*
 * First and last visible adapter positions of a linear layout manager, with null in place of
 * NO_POSITION, as when no item is visible.
 */
package ch.beekeeper.sdk.ui.utils.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun getFirstVisiblePosition(layoutManager: LinearLayoutManager): Int? =
    layoutManager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }

fun getLastVisiblePosition(layoutManager: LinearLayoutManager): Int? =
    layoutManager.findLastVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
