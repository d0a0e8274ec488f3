/*
 * Wraps a payment entity flow so its collectors receive payment model lists, converting lazily
 * during collection.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.PaymentEntity
import com.torvotor.ujkhataapp.data.model.Payment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PaymentListFlow(private val source: Flow<List<PaymentEntity>>) : Flow<List<Payment>> {
    /**
     * Each call collects the source again through a new PaymentListCollector; emissions pass
     * through one list at a time.
     */
    override suspend fun collect(collector: FlowCollector<List<Payment>>) {
        source.collect(PaymentListCollector(collector))
    }
}
