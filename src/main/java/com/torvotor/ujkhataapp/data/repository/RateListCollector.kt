/*
 * Adapts a downstream collector of metal rate models so it can receive rate entity lists,
 * converting each list on arrival.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.RateEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.MetalRate
import kotlinx.coroutines.flow.FlowCollector

class RateListCollector(private val collector: FlowCollector<List<MetalRate>>) :
    FlowCollector<List<RateEntity>> {
    override suspend fun emit(value: List<RateEntity>) {
        // Order and size are kept, so an empty entity list is forwarded as an empty model list.
        collector.emit(value.map { it.toModel() })
    }
}
