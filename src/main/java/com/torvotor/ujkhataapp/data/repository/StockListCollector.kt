/*
 * Adapts a downstream collector of stock item models so it can receive stock entity lists,
 * converting each list on arrival.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.StockEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.StockItem
import kotlinx.coroutines.flow.FlowCollector

class StockListCollector(private val collector: FlowCollector<List<StockItem>>) :
    FlowCollector<List<StockEntity>> {
    override suspend fun emit(value: List<StockEntity>) {
        // Order and size are kept, so an empty entity list is forwarded as an empty model list.
        collector.emit(value.map { it.toModel() })
    }
}
