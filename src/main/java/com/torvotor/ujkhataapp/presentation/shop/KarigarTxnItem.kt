package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.torvotor.ujkhataapp.data.model.KarigarTxn

/** Looks up the linked order each row needs straight from the live detail. */
@Composable
internal fun LazyItemScope.KarigarTxnItem(
    items: List<KarigarTxn>,
    state: State<ShopUiState>,
    editTxn: MutableState<KarigarTxn?>,
    p2: Int,
) {
        val t = items[p2]
        // Read during composition, so the row follows changes to the orders list. It is null when
        // no order's id matches orderId.
        val linkedOrder = state.value.orders.firstOrNull { it.id == t.orderId }
        // Keyed on t so the same action is reused across recompositions until the row's
        // transaction changes.
        val onEdit = remember(t) { KarigarEditTxnAction(t, editTxn) }
        TxnRow(txn = t, order = linkedOrder, onClick = onEdit)
}
