/*
 * Adds a pinned header to a lazy list with a search field and a horizontal row of order filter
 * chips. The caller's states are read and written through delegates, so typing writes queryState
 * and tapping a chip writes filterState. The caller's list reacts to those writes. Chip counts are
 * recomputed from the orders in uiState whenever the header recomposes.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.customers.SearchBar

/**
 * Sticky header of the orders list: search bar plus a row of filter chips,
 * where the "in progress" and "ready" chips show how many orders they match.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.ordersStickyHeader(
    queryState: MutableState<String>,
    uiState: State<ShopUiState>,
    filterState: MutableState<OrderFilter>
) {
    stickyHeader {
        // Delegated access means assigning query in the search bar callback writes straight back
        // into the caller's queryState.
        var query by queryState
        val ui by uiState
        var filter by filterState
        // The opaque background stops list rows scrolling beneath the pinned header from showing
        // through it.
        Column(
            modifier = Modifier.background(MaterialTheme.colorScheme.background)
        ) {
            Spacer(Modifier.height(10.dp))
            SearchBar(
                query,
                { query = it },
                t(
                    "Search name, phone, order no…",
                    "नाम, फ़ोन, ऑर्डर नं. खोजें…",
                    "Naam, phone, order no. khojein…"
                )
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per OrderFilter entry, in declaration order.
                items(OrderFilter.entries) { f ->
                    val count = when (f) {
                        // Open orders already at "READY" are left out here so they are counted
                        // only under READY. Example: three open orders, one of them "READY", give
                        // "In progress (2)" and "Ready (1)".
                        OrderFilter.OPEN -> ui.orders.count { it.isOpen && it.status != "READY" }
                        // This count ignores isOpen, so any order whose status is "READY" is
                        // included.
                        OrderFilter.READY -> ui.orders.count { it.status == "READY" }
                        else -> null
                    }
                    // A null count leaves the label bare, as in "Delivered", while a number is
                    // appended, as in "Ready (1)".
                    FilterChip(
                        selected = filter == f,
                        onClick = { filter = f },
                        label = {
                            val txt = when (f) {
                                OrderFilter.OPEN -> t("In progress", "चालू", "Chalu")
                                OrderFilter.READY -> t("Ready", "तैयार", "Taiyaar")
                                OrderFilter.DONE -> t("Delivered", "दे दिए", "De diye")
                                OrderFilter.ALL -> t("All", "सभी", "Sab")
                            }
                            Text(txt + (count?.let { " ($it)" } ?: ""))
                        },
                        colors = shopChipColors()
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
