/*
 * Converts a collector of Entry lists into one that accepts EntryEntity lists. Each incoming list
 * is mapped with toModel, keeping its order, and forwarded downstream as a single emission.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.EntryEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Entry

import kotlinx.coroutines.flow.FlowCollector

class LocalKhataRepositoryObserveEntriesCollector(
    private val collector: FlowCollector<List<Entry>>,
) : FlowCollector<List<EntryEntity>> {
    override suspend fun emit(value: List<EntryEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
