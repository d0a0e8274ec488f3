package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.CustomerEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Customer

import kotlinx.coroutines.flow.FlowCollector

class LocalKhataRepositoryObserveCustomersCollector(
    private val thisUnsafeFlow: FlowCollector<List<Customer>>,
) : FlowCollector<List<CustomerEntity>> {
    /**
     * Each upstream list is mapped to models and forwarded once, in order. An empty list forwards
     * an empty list.
     */
    override suspend fun emit(value: List<CustomerEntity>) {
        val transform = value.map { it.toModel() }
        thisUnsafeFlow.emit(transform)
    }
}
