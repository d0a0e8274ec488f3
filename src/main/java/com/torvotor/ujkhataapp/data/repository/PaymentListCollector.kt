/*
 * Adapts a downstream collector of payment models so it can receive lists of payment entities,
 * converting each list on arrival.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.PaymentEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Payment
import kotlinx.coroutines.flow.FlowCollector

class PaymentListCollector(private val collector: FlowCollector<List<Payment>>) :
    FlowCollector<List<PaymentEntity>> {
    override suspend fun emit(value: List<PaymentEntity>) {
        // Order and size are kept, so an empty entity list is forwarded as an empty model list.
        collector.emit(value.map { it.toModel() })
    }
}
