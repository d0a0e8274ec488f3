/*
 * Renders the order at index as an OrderRow and wires two callbacks. Tapping the row puts that
 * order into editingState, and the ready action passes context and the order to sendReadyMessage.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.torvotor.ujkhataapp.data.model.ShopOrder

// Row content for one order, with the assigned karigar looked up by id.
@Composable
fun LazyItemScope.OrdersItemsContent(
    items: List<ShopOrder>,
    now: Long,
    context: Context,
    uiState: State<ShopUiState>,
    editingState: MutableState<ShopOrder?>,
    index: Int,
) {
        // index must lie within items, or this throws.
        val o = items[index]
        // When no karigar's id matches, firstOrNull gives null to OrderRow.
        OrderRow(o, uiState.value.karigars.firstOrNull { it.id == o.karigarId },
            now,
            onReady = { sendReadyMessage(context, o) },
            onClick = { editingState.value = o },
        )
}
