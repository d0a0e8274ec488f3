package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.runtime.MutableState

import com.torvotor.ujkhataapp.data.model.KarigarTxn

/** Marks a row's transaction as the one being edited. */
internal class KarigarEditTxnAction(
    private val txn: KarigarTxn,
    private val editTxn: MutableState<KarigarTxn?>,
) : () -> Unit {
    /**
     * Replaces any transaction already being edited; this never sets editTxn back to null.
     */
    override fun invoke() { editTxn.value = txn }
}
