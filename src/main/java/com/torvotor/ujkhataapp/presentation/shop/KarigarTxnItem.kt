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
    index: Int,
) {
        val txn = items[index]
        // Read during composition, so the row follows changes to the orders list. It is null when
        // no order's id matches orderId.
        val linkedOrder = state.value.orders.firstOrNull { it.id == txn.orderId }
        // Keyed on txn so the same action is reused across recompositions until the row's
        // transaction changes.
        val onEdit = remember(txn) { KarigarEditTxnAction(txn, editTxn) }
        TxnRow(txn = txn, order = linkedOrder, onClick = onEdit)
}
