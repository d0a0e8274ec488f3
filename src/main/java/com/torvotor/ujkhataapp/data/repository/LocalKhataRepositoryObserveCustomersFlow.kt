/*
 * Presents a Flow of CustomerEntity lists as a Flow of Customer lists. Every collect subscribes to
 * the source through the mapping collector, so each source emission yields one converted list.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.CustomerEntity
import com.torvotor.ujkhataapp.data.model.Customer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalKhataRepositoryObserveCustomersFlow(
    private val source: Flow<List<CustomerEntity>>,
) : Flow<List<Customer>> {
    override suspend fun collect(collector: FlowCollector<List<Customer>>) {
        source.collect(LocalKhataRepositoryObserveCustomersCollector(collector))
    }
}
