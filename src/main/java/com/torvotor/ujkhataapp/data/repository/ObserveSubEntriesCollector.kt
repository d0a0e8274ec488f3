/*
 * Converts each list of sub-entry entities it receives into models and passes it on to the wrapped
 * collector, one output per input, in order.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.SubEntryEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.SubEntry

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSubEntriesCollector(
    private val collector: FlowCollector<List<SubEntry>>
) : FlowCollector<List<SubEntryEntity>> {

    override suspend fun emit(value: List<SubEntryEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
