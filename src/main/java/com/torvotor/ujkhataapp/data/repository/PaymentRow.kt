/*
 * Holds a payment together with its customer and entry ids.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.Payment

 data class PaymentRow(
    val customerId: String,
    val entryId: String,
    val payment: Payment
)
