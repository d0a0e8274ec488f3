/*
 * Converts a collector of Customer lists into one that accepts CustomerEntity lists. Each incoming
 * list is mapped element by element with toModel, keeping its order, and emitted downstream once.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.CustomerEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Customer

import kotlinx.coroutines.flow.FlowCollector

class LocalKhataRepositoryObserveCustomersCollector(
    private val collector: FlowCollector<List<Customer>>,
) : FlowCollector<List<CustomerEntity>> {
    override suspend fun emit(value: List<CustomerEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
